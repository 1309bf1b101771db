/*
 * Tests the SyronorContainer singleton: which activation screen each Market opens, how saved
 * results authorize, the saved-data dialog, the error list and the support mail. A PublisherServer
 * runs for the whole class. setUp gives the device fixed IMEI and IMSI values, and tearDown closes
 * the container so every test can init again. init attaches a callback that records the activity
 * of the failure dialog and the last reported error.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.syronor.activation.SyronorContainer.Market;
import jp.syronor.stub.PublisherServer;
import syronor.valroren.dragonsinker.AppTestRunner;
import syronor.valroren.dragonsinker.TestSupport;

@RunWith(AppTestRunner.class)
public class SyronorContainerTest {
	/**
	 * home is the context screens are started from. failedAt and reported are written only by the
	 * callback set in init.
	 */
	private Activity home;
	private Activity failedAt;
	private ActivationError reported;

	@BeforeClass
	public static void startServer() throws Exception {
		PublisherServer.start();
	}

	@AfterClass
	public static void stopServer() {
		PublisherServer.stop();
	}

	@Before
	public void setUp() {
		home = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager tm = home.getSystemService(TelephonyManager.class);
		// Fixed IDs make the saved IMEI and IMSI in saveBoth match the device, so a later change
		// of subscriber can be shown to break that match.
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("440101234567890");
	}

	@After
	public void tearDown() {
		// Without close, the next init would be ignored, as
		// bothAlternatesAndSecondInitIsIgnoredUntilClose shows.
		SyronorContainer.close();
	}

	private SyronorContainer init(Context c, Market m) {
		SyronorContainer k = SyronorContainer.getInstance();
		// An inner-class instance bound to k. onFailedDialog still calls super, so the container's
		// own handling runs after recording.
		return k.init(c, m, k.new SyronorCallback() {
			@Override
			protected void onFailedDialog(Activity a) {
				failedAt = a;
				super.onFailedDialog(a);
			}

			@Override
			protected void onError(ActivationError e) {
				reported = e;
			}
		});
	}

	/** Authorizes and returns the intent of the screen it opened. */
	private Intent authorize(SyronorContainer k) {
		k.authorize();
		// Returns null when authorize started nothing, as with Market.Disabled.
		return shadowOf(home).getNextStartedActivity();
	}

	private static String screen(Intent it) {
		return it.getComponent().getClassName();
	}

	private static AlertDialog press(int button) {
		// Idling the main looper after the click lets handlers the click posted run before the
		// caller asserts.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private void saveBoth() {
		// Writes a passing result for both checks, with the Google expiry one minute ahead. The
		// Google values go through Utility.encode, while SYRONOR_ACTIVATION_IS_OK is a plain
		// boolean and SYRONOR_ID a plain string.
		home.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).edit()
				.putString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("TRUE"))
				.putString("GOOGLE_EXPIRES", Utility.encode(String.valueOf(System.currentTimeMillis() + 60000)))
				.putString("GOOGLE_IMEI", Utility.encode(Utility.getIMEI(home)))
				.putString("GOOGLE_IMSI", Utility.encode(Utility.getIMSI(home)))
				.putBoolean("SYRONOR_ACTIVATION_IS_OK", true)
				.putString("SYRONOR_IMEI", Utility.encode(Utility.getIMEI(home)))
				.putString("SYRONOR_IMSI", Utility.encode(Utility.getIMSI(home)))
				.putString("SYRONOR_ID", "S-1").commit();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachMarketOpensItsScreenWhichEndsRefused() throws Exception {
		int quit = AlertDialog.BUTTON_NEGATIVE;
		// Each row holds the market, the screen it must open, the first error code, and the button
		// that ends its failure dialog. null means no press is needed.
		Object[][] cases = {
				{Market.Android, GActivation.class, "GOOGLE_NOT_LICENSED", quit},
				{Market.Syronor, CActivation.class, "SYRONOR_NOT_PURCHASED", quit},
				{Market.Both, GActivation.class, "GOOGLE_NOT_LICENSED", quit},
				{Market.Yahoo, YActivation.class, "YAHOO_NOT_ACTIVATED", null},
				{Market.Tstore, TstoreActivation.class, "TSTORE_NOT_LICENSED", AlertDialog.BUTTON_POSITIVE}};
		for (Object[] c : cases) {
			failedAt = null;
			SyronorContainer k = init(home, (Market) c[0]);
			Intent it = authorize(k);
			assertEquals(((Class<?>) c[1]).getName(), screen(it));
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) c[1], it).setup().get();
			// The error arrives after the screen's own check, so the test polls for it.
			assertTrue(c[2].toString(), TestSupport.waitFor(() -> !SyronorContainer.getError().isEmpty()));
			assertEquals(c[2], SyronorContainer.getError().get(0).code);
			if (c[3] != null) {
				press((Integer) c[3]);
			}
			// The failure dialog must belong to the screen just built, and the container must stay
			// unauthorized.
			assertSame(c[2].toString(), a, failedAt);
			assertFalse(k.isAuthorized());
			// Closed inside the loop, because otherwise the next init would keep this market.
			SyronorContainer.close();
		}
	}

	@Test
	public void bothAlternatesAndSecondInitIsIgnoredUntilClose() {
		SyronorContainer k = init(home, Market.Both);
		// Market.Both alternates between the two screens on each authorize call, starting with
		// GActivation.
		assertEquals(GActivation.class.getName(), screen(authorize(k)));
		assertEquals(CActivation.class.getName(), screen(authorize(k)));
		assertEquals(GActivation.class.getName(), screen(authorize(k)));
		// A second init before close leaves the first market in place.
		init(home, Market.Syronor);
		assertEquals(Market.Both, SyronorContainer.getMarketType());
		SyronorContainer.addError(new ActivationError("X", "y"));
		// close clears both the initialized state and the error list.
		SyronorContainer.close();
		assertFalse(SyronorContainer.isInitialized());
		assertTrue(SyronorContainer.getError().isEmpty());
	}

	@Test
	public void autoFollowsPackageNameDisabledNeedsNoScreenAuspThrows() {
		// The package name gets a ".teikoku" suffix, which makes Auto choose CActivation. The
		// plain name makes it choose GActivation.
		Context teikoku = new ContextWrapper(home) {
			@Override
			public String getPackageName() {
				return "syronor.valroren.dragonsinker.premium.teikoku";
			}
		};
		assertEquals(CActivation.class.getName(), screen(authorize(init(teikoku, Market.Auto))));
		SyronorContainer.close();
		assertEquals(GActivation.class.getName(), screen(authorize(init(home, Market.Auto))));
		SyronorContainer.close();
		SyronorContainer k = init(home, Market.Disabled);
		// Disabled starts no screen and counts as authorized. Ausp throws from authorize.
		assertNull(authorize(k));
		assertTrue(k.isAuthorized());
		SyronorContainer.close();
		try {
			init(home, Market.Ausp).authorize();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void savedResultsAuthorizeUntilRemoved() {
		saveBoth();
		SyronorContainer k = init(home, Market.Android);
		// For Android, saved data counts only after authorize has read it.
		assertFalse(k.isAuthorized());
		k.authorize();
		assertTrue(k.isAuthorized());
		home.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).edit()
				.putString("GOOGLE_EXPIRES", Utility.encode("1")).commit();
		assertFalse(k.isAuthorized());
		saveBoth();
		GActivation.removePreference(home);
		assertFalse(k.isAuthorized());
		SyronorContainer.close();

		k = init(home, Market.Syronor);
		// For Syronor, saved data authorizes without calling authorize. It must match the current
		// IMSI.
		assertTrue(k.isAuthorized());
		TelephonyManager tm = home.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId("440109999999999");
		assertFalse(k.isAuthorized());
		// The matching IMSI is restored first, so the failure that follows comes from
		// removePreference alone.
		shadowOf(tm).setSubscriberId("440101234567890");
		CActivation.removePreference(home);
		assertFalse(k.isAuthorized());
	}

	@Test
	public void savedActivationDialogListsErasesAndReauthorizes() {
		init(home, Market.Syronor);
		SharedPreferences pref = home.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		saveBoth();
		// The dialog is built but not shown; its items list the decoded saved values.
		AlertDialog d = SyronorContainer.showPreference(home, home);
		d.show();
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		assertTrue(items.toString(), items.containsAll(Arrays.asList("Android:TRUE", "SYRONOR:true",
				"IMSI(au/docomo):440101234567890", "SyronorID:S-1")));
		// The negative button erases every saved value. The neutral button at 486 erases them too
		// and then starts CActivation again.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(pref.getAll().isEmpty());

		saveBoth();
		SyronorContainer.showPreference(home, home).show();
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(pref.getAll().isEmpty());
		assertEquals(CActivation.class.getName(), screen(shadowOf(home).getNextStartedActivity()));
	}

	@Test
	public void clearErrorReplacesTheList() {
		init(home, Market.Syronor);
		// clearError swaps in a new list rather than emptying this one, so the old reference keeps
		// its element. addError also passes the error to onError.
		List<ActivationError> before = SyronorContainer.getError();
		ActivationError e = new ActivationError("C", "i");
		SyronorContainer.addError(e);
		assertSame(e, reported);
		assertSame(e, before.get(0));
		SyronorContainer.clearError();
		assertTrue(SyronorContainer.getError().isEmpty());
		assertEquals(1, before.size());
	}

	@Test
	public void mailButtonOpensSupportMailWithDeviceDataAndErrors() throws Exception {
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).signatures =
				new Signature[] {new Signature("00")};
		Intent it = authorize(init(home, Market.Syronor));
		Robolectric.buildActivity(CActivation.class, it).setup();
		assertTrue(TestSupport.waitFor(() -> !SyronorContainer.getError().isEmpty()));
		// Waits for the purchase check to report SYRONOR_NOT_PURCHASED, then presses the positive
		// button of its failure dialog, which starts the support mail.
		AlertDialog d = press(AlertDialog.BUTTON_POSITIVE);

		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(home.getString(R.string.ka_mailtitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body holds the mail template, then lines for the app, the device and each error as
		// code:"message".
		assertTrue(body, body.startsWith(home.getString(R.string.ka_mailbody))
				&& body.contains("App:" + home.getPackageName() + "\n")
				&& body.contains("Device:" + Build.MODEL + "\n")
				&& body.contains("SYRONOR_NOT_PURCHASED:\"NG,NOTPURCHASED\"\n")
				&& !body.contains("Exception"));
		// Shown again so that quitting stays possible.
		assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}
}
