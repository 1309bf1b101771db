/*
 * Tests SyronorAuthActivity, which picks the next screen and the market recorded in
 * SyronorContainer from the package name. Renamed lets a test run the launcher under any package
 * name by setting a static before setup. nextStarted polls through TestSupport.waitFor because the
 * next screen starts later, and tearDown closes SyronorContainer so each test starts from a closed
 * container.
 */
package syronor.valroren.dragonsinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.syronor.activation.CActivation;
import jp.syronor.activation.GActivation;
import jp.syronor.activation.SyronorContainer;
import jp.syronor.activation.Utility;

@RunWith(AppTestRunner.class)
public class LaunchTest {

	/** The launcher as installed under another package name. */
	public static class Renamed extends SyronorAuthActivity {
		/**
		 * Static because it must be set before Robolectric creates the activity; each test using
		 * Renamed sets it first.
		 */
		static String packageName;

		@Override
		public String getPackageName() {
			return packageName;
		}
	}

	@After
	public void tearDown() {
		SyronorContainer.close();
	}

	private static Intent nextStarted(SyronorAuthActivity a) throws InterruptedException {
		// A one-element array lets the lambda keep the intent it found.
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void disabledMarketOpensTheGameAfterOneSecond() throws Exception {
		// Kept so finally can restore it, since the launcher replaces the default handler.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] ended = new Throwable[1];
		// A recording handler set before launch; the launcher's own handler must pass crashes on
		// to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended[0] = e);
		try {
			SyronorAuthActivity a = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
			Intent next = nextStarted(a);
			// Under the default package name the market is Disabled and the game opens directly.
			assertEquals(BillingUnityActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(SyronorContainer.Market.Disabled, SyronorContainer.getMarketType());
			// A crash still reaches the handler that was there before, which ends the app.
			RuntimeException crash = new RuntimeException();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, ended[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}

	@Test
	public void backKeyCancelsTheTimer() throws Exception {
		SyronorAuthActivity a = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
		// Back finishes the launcher. Nothing has started 1.5 s later, past the one-second delay,
		// so the timer was cancelled.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		Thread.sleep(1500);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void leavingTheScreenCancelsTheTimer() throws Exception {
		ActivityController<SyronorAuthActivity> c = Robolectric.buildActivity(SyronorAuthActivity.class).setup();
		// Pausing finishes the launcher and cancels the timer, just as the back key does.
		c.pause();
		assertTrue(c.get().isFinishing());
		Thread.sleep(1500);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void premiumPackageStartsGoogleAuthorization() throws Exception {
		Renamed.packageName = "syronor.valroren.dragonsinker.premium";
		Context app = RuntimeEnvironment.getApplication();
		// A result saved as GActivation's allow() saves it.
		app.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).edit()
				.putString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("TRUE"))
				.putString("GOOGLE_EXPIRES", Utility.encode(String.valueOf(System.currentTimeMillis() + 60000)))
				.putString("GOOGLE_IMEI", Utility.encode(Utility.getIMEI(app)))
				.putString("GOOGLE_IMSI", Utility.encode(Utility.getIMSI(app))).commit();
		// Even with that saved result, the premium name opens GActivation, not the game, and
		// records the Android market.
		Renamed a = Robolectric.buildActivity(Renamed.class).setup().get();
		Intent next = nextStarted(a);
		assertEquals(GActivation.class.getName(), next.getComponent().getClassName());
		assertEquals(SyronorContainer.Market.Android, SyronorContainer.getMarketType());
		// Google Play refuses: the next launch asks it again rather than opening the game.
		Robolectric.buildActivity(GActivation.class, next).setup();
		a = Robolectric.buildActivity(Renamed.class).setup().get();
		assertEquals(GActivation.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void teikokuPackageStartsSyronorAuthorization() throws Exception {
		// A teikoku ending after premium selects CActivation, which is told to start through the
		// ACTIVATION extra GO.
		Renamed.packageName = "syronor.valroren.dragonsinker.premium.teikoku";
		Renamed a = Robolectric.buildActivity(Renamed.class).setup().get();
		Intent next = nextStarted(a);
		assertEquals(CActivation.class.getName(), next.getComponent().getClassName());
		assertEquals("GO", next.getStringExtra("ACTIVATION"));
	}
}
