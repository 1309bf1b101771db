/*
 * Robolectric tests of SyronorBilling's stored state: the point balance in the PREFERENCE_NAME
 * preferences, market detection from the package name, entitled codes, the locked orientation, and
 * the monthly point reset driven by handleServerTime, plus the store row layout. The point test
 * reads a fresh instance at the end, so the balance must live in the preferences rather than in
 * the object.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import syronor.valroren.dragonsinker.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SyronorBillingTest {

	private final Context c = RuntimeEnvironment.getApplication();
	/**
	 * The same file the class writes, opened so the test can plant a plain POINT value and inspect
	 * what is stored.
	 */
	private final SharedPreferences pref = c.getSharedPreferences(SyronorBilling.PREFERENCE_NAME, 0);

	@Test
	public void pointsAreEncryptedAndThePlainValueMigrated() {
		SyronorBilling b = new SyronorBilling(c);
		pref.edit().putInt("POINT", 70).commit();
		// While encryption is enforced, the plain POINT entry is ignored (balance 0) and left in
		// place. Once enforcement is off, the 70 is read, the plain key is removed, and no stored
		// value shows the number in the clear. After that, 70 + 50 = 120 and 120 − 20 = 100.
		b.setEnforceEncrypt(true);
		assertEquals(0, b.getPoint());
		assertTrue(pref.contains("POINT"));
		b.setEnforceEncrypt(false);
		assertEquals(70, b.getPoint());
		assertFalse(pref.contains("POINT"));
		assertFalse(pref.getAll().toString().contains("70"));
		assertEquals(120, b.appendPoint(50));
		assertEquals(100, b.usePoint(20));
		assertEquals(100, new SyronorBilling(c).getPoint());
	}

	/**
	 * Wraps the context so getPackageName answers pkg, then lets checkMarket choose under
	 * MARKET_PACKAGE_AUTO.
	 */
	private int market(final String pkg) {
		SyronorBilling b = new SyronorBilling(new ContextWrapper(c) {
			@Override
			public String getPackageName() {
				return pkg;
			}
		});
		b.setMarket(SyronorBilling.MARKET_PACKAGE_AUTO);
		b.checkMarket();
		return b.getMarket();
	}

	@Test
	public void storageRules() {
		assertEquals(13000, new SyronorBilling(c).getMaxPoint());
		// A name with no known ending gives Google Play, a teikoku ending gives Syronor and an
		// amazon ending gives Amazon. A market set explicitly survives checkMarket.
		assertEquals(SyronorBilling.MARKET_GOOGLE_PLAY, market("a.b"));
		assertEquals(SyronorBilling.MARKET_SYRONOR, market("a.b.teikoku"));
		assertEquals(SyronorBilling.MARKET_AMAZON, market("a.b.amazon"));
		SyronorBilling b = new SyronorBilling(c);
		b.setMarket(SyronorBilling.MARKET_AMAZON);
		b.checkMarket();
		assertEquals(SyronorBilling.MARKET_AMAZON, b.getMarket());
		// Overlapping lists are merged, so a, b and c are all held.
		SyronorBilling.appendEntitledItem(new String[] {"a", "b"}, c);
		SyronorBilling.appendEntitledItem(new String[] {"b", "c"}, c);
		assertTrue(SyronorBilling.getEntitledItem(c).containsAll(java.util.Arrays.asList("a", "b", "c")));
		// SENSOR after LANDSCAPE leaves LANDSCAPE in place, while UNSPECIFIED clears it to −1.
		SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, SyronorBilling.getOrientation());
		SyronorBilling.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		assertEquals(-1, SyronorBilling.getOrientation());
		assertThrows(RuntimeException.class, () -> SyronorBilling.clearAllData(c));
	}

	@Test
	public void serverTimeResetsMonthlyPointsWhenTheMonthChanges() {
		// Calendar months count from zero, so 4 and 5 are consecutive months. An earlier day in
		// the same month keeps the 300. The same month a year on resets it to 0, and the next
		// month resets the 200 added after that.
		SyronorBilling.handleServerTime(new GregorianCalendar(2024, 4, 31).getTime(), c);
		SyronorBilling.appendMonthlyPoint(300, c);
		SyronorBilling.handleServerTime(new GregorianCalendar(2024, 4, 1).getTime(), c);
		assertEquals(300, SyronorBilling.getMonthlyPoint(c));
		SyronorBilling.handleServerTime(new GregorianCalendar(2025, 4, 1).getTime(), c);
		assertEquals(0, SyronorBilling.getMonthlyPoint(c));
		SyronorBilling.appendMonthlyPoint(200, c);
		SyronorBilling.handleServerTime(new GregorianCalendar(2025, 5, 1).getTime(), c);
		assertEquals(0, SyronorBilling.getMonthlyPoint(c));
	}

	@Test
	public void skuTitleIsOneScrollingLine() {
		// Inflated with no parent; the title must scroll on one line without taking focus.
		Marquee m = (Marquee) LayoutInflater.from(c).inflate(R.layout.kb_sku_row, null)
				.findViewById(R.id.kb_sku_row_textview1);
		assertTrue(m.isSingleLine());
		assertEquals(TextUtils.TruncateAt.MARQUEE, m.getEllipsize());
		assertFalse(m.isFocused());
	}
}
