/*
 * Robolectric tests of the calls BillingUnityActivity offers the game: points, point dialog
 * states, billing results, web and mail intents, analytics, device checks and full-screen flags.
 * Static flags outlive each activity, so setUp zeroes them before building a fresh one. Store
 * results are simulated by reading SyronorBilling's static callback by reflection and calling it
 * directly, after codes are planted with appendEntitledItem.
 */
package syronor.valroren.dragonsinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import jp.syronor.billing.SyronorBilling;

@RunWith(AppTestRunner.class)
public class BillingUnityActivityTest {

	private ActivityController<BillingUnityActivity> c;
	private BillingUnityActivity a;

	@Before
	public void setUp() {
		// Zeroed first so every test starts from the same static state, whatever earlier tests
		// left.
		BillingUnityActivity.create_flg = 0;
		BillingUnityActivity.ana_create_flg = 0;
		BillingUnityActivity.syronor_dialog_mode = 0;
		BillingUnityActivity.syronor_kakin_mode = 0;
		BillingUnityActivity.non_use_kakin_item_get = 0;
		c = Robolectric.buildActivity(BillingUnityActivity.class).setup();
		a = c.get();
	}

	/** The callback the store screen reports to (package-private in jp.syronor.billing). */
	private static SyronorBilling.SyronorBillingCallback callback() throws Exception {
		// Read with a null target, which requires the field to be static; a rename fails here with
		// NoSuchFieldException.
		Field f = SyronorBilling.class.getDeclaredField("callback");
		f.setAccessible(true);
		return (SyronorBilling.SyronorBillingCallback) f.get(null);
	}

	private void own(String... codes) {
		SyronorBilling.appendEntitledItem(codes, a);
	}

	@Test
	public void pointBalanceCalls() {
		// A second activity set up while the first exists finishes at once.
		assertTrue(Robolectric.buildActivity(BillingUnityActivity.class).setup().get().isFinishing());
		own("unlock_all");
		// Owned codes count only once syronor_billing_create has run: unlock_all reads false
		// before and true after, and point_100 is never owned.
		assertFalse(a.syronor_buy_item_chk("unlock_all"));
		a.syronor_billing_create();
		assertTrue(a.syronor_buy_item_chk("unlock_all"));
		assertFalse(a.syronor_buy_item_chk("point_100"));
		// Points added before syronor_kakin_init are returned by it (70) and the balance starts at
		// 0, then 0 + 50 − 20 = 30. user_syronor_point_update replaces the balance both upward and
		// downward. user_syronor_point_add_get then reports the 40 just added, not the balance of
		// 50.
		a.syronor_point_add(70);
		assertEquals(70, a.syronor_kakin_init());
		assertEquals(0, a.syronor_point_get());
		a.syronor_point_add(50);
		a.syronor_point_use(20);
		assertEquals(30, a.syronor_point_get());
		a.user_syronor_point_update(80);
		assertEquals(80, a.syronor_point_get());
		a.user_syronor_point_update(10);
		assertEquals(10, a.syronor_point_get());
		a.syronor_point_add(40);
		assertEquals(40, a.user_syronor_point_add_get());
		// A new SyronorBilling reads the maximum back, so it is stored rather than held by the
		// activity.
		a.syronor_point_max_set(9000);
		assertEquals(9000, new SyronorBilling(a).getMaxPoint());
	}

	@Test
	public void pointDialogStatesAreReadOnce() throws Exception {
		a.syronor_kakin_init();
		// The state is −1 before any request. After syronor_point_buy it reads 0 repeatedly. After
		// pause and resume (dialog mode 5), or after a reported failure, it reads 0 once and then
		// −1.
		assertEquals(-1, a.syronor_point_dialog());
		a.syronor_point_buy();
		assertEquals(0, a.syronor_point_dialog());
		assertEquals(0, a.syronor_point_dialog());
		c.pause().resume();
		assertEquals(5, BillingUnityActivity.syronor_dialog_mode);
		assertEquals(0, a.syronor_point_dialog());
		assertEquals(-1, a.syronor_point_dialog());
		a.syronor_point_chk();
		callback().onBillingFailed("");
		assertEquals(0, a.syronor_point_dialog());
		assertEquals(-1, a.syronor_point_dialog());
	}

	@Test
	public void billingSuccessAddsPointsPerOwnedCodeUnlessOneWasOwnedBefore() throws Exception {
		a.syronor_kakin_init();
		a.syronor_point_buy();
		own("point_100", "unlock_all");
		// With point_100 and unlock_all owned, the success adds 200. A repeat success leaves the
		// balance at 200. After syronor_point_chk, a newly owned point_500 adds nothing.
		callback().onBillingSuccess("point_100");
		assertEquals(200, a.user_syronor_point_add_get());
		callback().onBillingSuccess("point_100");
		assertEquals(200, a.syronor_point_get());
		assertEquals(0, a.syronor_point_dialog());
		a.syronor_point_chk();
		own("point_500");
		callback().onBillingSuccess("point_500");
		assertEquals(200, a.syronor_point_get());
	}

	@Test
	public void jumpWebPageFallsBackToTheErrorPage() {
		// With activity checking on, starting an intent nothing resolves throws, so only the
		// registered error address can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent err = new Intent(Intent.ACTION_VIEW, Uri.parse("http://err.example/"));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = a.getPackageManager().resolveActivity(new Intent(a, BillingUnityActivity.class), 0).activityInfo;
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(err, ri);
		// jump_web_page2 opens the first address and falls back to the second when it cannot. An
		// empty fallback starts nothing and does not throw.
		a.jump_web_page2("http://err.example/", "http://none.example/");
		assertEquals(err.getData(), shadowOf(a).getNextStartedActivity().getData());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.jump_web_page2("http://none.example/", "http://err.example/");
		assertEquals(err.getData(), shadowOf(a).getNextStartedActivity().getData());
		a.jump_web_page2("http://none.example/", "");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void sendMailOpensTheMailScreen() {
		a.sendMail("Help");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("mailto:support@mail.example", i.getDataString());
		assertEquals("Help", i.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void analyticsSendsOneHitOnlyWhileCreated() {
		// Only the hit sent between analytics_create and analytics_destroy reaches the GAv4 log,
		// carrying category, action, label and value as given.
		a.analytics_send("c", "a", "l", 1);
		a.analytics_create();
		a.analytics_send("stage", "clear", "boss", 3);
		a.analytics_destroy();
		a.analytics_send("c", "a", "l", 1);
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv4");
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).msg, hits.get(0).msg.contains("tid=UA-00000000-0 {category=stage, action=clear, label=boss, value=3}"));
		// The game relaunched in the same process still sends.
		a.analytics_create();
		// The first activity is destroyed with analytics still created, and the new activity must
		// still send.
		c.pause().stop().destroy();
		BillingUnityActivity b = Robolectric.buildActivity(BillingUnityActivity.class).setup().get();
		b.analytics_create();
		b.analytics_send("stage", "clear", "boss", 4);
		assertEquals(2, ShadowLog.getLogsForTag("GAv4").size());
	}

	@Test
	public void deviceAndAppInfo() {
		// Replaces the package's signatures with one fixed value, for which crack_chk answers 1.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
				new Signature[] {new Signature("30820101")};
		assertEquals(1, a.crack_chk());
		// xplay_chk answers 1 for SO-01D and R800i and 0 for SO-02D.
		ShadowBuild.setModel("SO-01D");
		assertEquals("SO-01D", a.model_name_get());
		assertEquals(1, a.xplay_chk());
		ShadowBuild.setModel("R800i");
		assertEquals(1, a.xplay_chk());
		ShadowBuild.setModel("SO-02D");
		assertEquals(0, a.xplay_chk());
		// Both a Japan locale and plain Japanese count as not English. The old default is restored
		// so later tests are unaffected.
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			assertFalse(a.isEnglishMode());
			Locale.setDefault(Locale.JAPANESE);
			assertFalse(a.isEnglishMode());
			Locale.setDefault(Locale.ENGLISH);
			assertTrue(a.isEnglishMode());
		} finally {
			Locale.setDefault(old);
		}
		// xplay_key_chk reads the live configuration: 1 when navigation is shown, 0 when it is
		// hidden.
		Configuration conf = a.getResources().getConfiguration();
		conf.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
		assertEquals(1, a.xplay_key_chk());
		conf.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
		assertEquals(0, a.xplay_key_chk());
		assertEquals("1.0.0", a.ver_str_get());
		// Robolectric reports a network by default; clearing the active network makes netWorkCheck
		// false.
		assertTrue(a.netWorkCheck());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(a.netWorkCheck());
		a.preference_stat_set("stage", 7);
		assertEquals(7, a.preference_stat_chk("stage"));
		// An unknown key reads as 0.
		assertEquals(0, a.preference_stat_chk("other"));
	}

	@Test
	public void fullScreenHidesTheBarsAgainWhenTheyReturn() {
		// The activity sets all three flags. When the bars return (visibility 0 dispatched), it
		// must set all three again.
		int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decor = a.getWindow().getDecorView();
		assertEquals(flags, decor.getSystemUiVisibility() & flags);
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(flags, decor.getSystemUiVisibility() & flags);
	}
}
