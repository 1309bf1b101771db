/*
 * Robolectric tests for plugin's storage helpers: path endings, the package name, how each
 * external storage state maps to the read and write checks, byte sizes from StatFs figures, the
 * free-space check for each storage, and the length of the heap report. setUp starts a
 * UnityPlayerActivity and makes a fresh plugin for every test.
 */
package com.valroren.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.unity3d.player.UnityPlayerActivity;

import syronor.valroren.dragonsinker.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PluginTest {

	private plugin p;

	@Before
	public void setUp() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		p = new plugin();
	}

	@Test
	public void pathsAndStorageState() {
		assertTrue(p.get_sdcard_path().endsWith("/"));
		assertTrue(p.get_mem_path().endsWith("/"));
		assertEquals("syronor.valroren.dragonsinker", p.get_package_name());
		// Mounted allows both reading and writing. Read-only allows only reading. Removed allows
		// neither.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(p.sdcard_read_chk());
		assertTrue(p.sdcard_write_chk());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertTrue(p.sdcard_read_chk());
		assertFalse(p.sdcard_write_chk());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(p.sdcard_read_chk());
		assertFalse(p.sdcard_write_chk());
	}

	@Test
	public void sizesAndFreeSpace() {
		String mem = p.get_mem_path();
		// 4096-byte blocks: a count past Integer.MAX_VALUE bytes
		ShadowStatFs.registerStats(mem, 1000000, 700000, 600000);
		// Available size is the third registered figure times the block size: 4096 × 600000 =
		// 2,457,600,000. The total uses the first figure.
		assertEquals(4096L * 600000, p.getAvailableSize(mem));
		assertEquals(4096L * 1000000, p.getAllSize(mem));
		// A path with no registered stats gives 0 for both sizes instead of failing.
		assertEquals(0, p.getAvailableSize("/no/such/dir"));
		assertEquals(0, p.getAllSize("/no/such/dir"));

		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 10);
		// Ten available blocks of 4096 bytes make 40960 bytes, so 40960 fits and 40961 does not. A
		// second argument of 0 checks the data directory registered above.
		assertTrue(p.get_empty_mem_chk(40960, 0));
		assertFalse(p.get_empty_mem_chk(40961, 0));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 10);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// With 1 the external directory is checked. Read-only storage still counts its free space,
		// but removed storage fails even for 1 byte.
		assertTrue(p.get_empty_mem_chk(40960, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(p.get_empty_mem_chk(1, 1));
	}

	@Test
	public void usedHeap() {
		long[] heap = p.get_used_heap();
		// Only the length and the second entry are checked.
		assertEquals(5, heap.length);
		assertTrue(heap[1] > 0);
	}
}
