/*
 * Tests Utility's device and package helpers under Robolectric: the CRC32 of the file at the app's
 * sourceDir, the debugSIM override of the IMSI, signature and debuggable checks, and two text
 * formats. packageInfo() returns Robolectric's mutable package record, so tests change meta-data,
 * signatures and flags in place for Utility to read.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syronor.valroren.dragonsinker.AppTestRunner;

@RunWith(AppTestRunner.class)
public class UtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private PackageInfo packageInfo() {
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	@Test
	public void crcOfTheApk() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// checkCRCSelf reads whatever file sourceDir names. A temporary file with known bytes lets
		// java.util.zip.CRC32 over the same bytes give the expected value.
		byte[] apk = "not really an apk".getBytes("US-ASCII");
		File f = File.createTempFile("app", ".apk");
		f.deleteOnExit();
		Files.write(f.toPath(), apk);
		a.getApplicationContext().getApplicationInfo().sourceDir = f.getPath();
		CRC32 crc = new CRC32();
		crc.update(apk);
		assertEquals(crc.getValue(), Utility.checkCRCSelf(a));
	}

	@Test
	public void debugSimReplacesTheImsiOnlyWhenPositive() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("440101234567890");
		Bundle meta = new Bundle();
		packageInfo().applicationInfo.metaData = meta;
		// Meta-data without debugSIM leaves the real IMSI.
		assertEquals("440101234567890", Utility.getIMSI(app));
		meta.putString("debugSIM", "123");
		assertEquals("123", Utility.getIMSI(app));
		// "0" and a non-number like "abc" are ignored. Only a positive number such as "123"
		// replaces the IMSI.
		meta.putString("debugSIM", "0");
		assertEquals("440101234567890", Utility.getIMSI(app));
		meta.putString("debugSIM", "abc");
		assertEquals("440101234567890", Utility.getIMSI(app));
	}

	@Test
	public void signatureAndDebugFlag() {
		packageInfo().signatures = new Signature[] {new Signature("00")};
		// A one-byte signature still yields 32 bytes, so getSignature returns a fixed-length value
		// derived from it, not the raw bytes. This signature fails checkSignature.
		assertEquals(32, Utility.getSignature(app).length);
		assertFalse(Utility.checkSignature(app));

		ApplicationInfo ai = packageInfo().applicationInfo;
		// isDebug follows FLAG_DEBUGGABLE both ways.
		ai.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(Utility.isDebug(app));
		ai.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(Utility.isDebug(app));
	}

	@Test
	public void textForms() {
		// Each signed byte is written in decimal with a comma after it, the last one included.
		assertEquals("23,-32,", Utility.byteToString(new byte[] {23, -32}));
		long t = 1700000000000L;
		// A locale long date and a 24-hour HH:mm:ss time joined by one space.
		assertEquals(android.text.format.DateFormat.getLongDateFormat(app).format(t) + " "
				+ new SimpleDateFormat("HH:mm:ss").format(t), Utility.timeToString(app, t));
	}
}
