/*
 * Tests AuspActivation's refusal dialog and its saved authorization with an expiry time. start()
 * builds the activity and drains the main looper, so work it posted, including the dialog, has run
 * before the asserts.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syronor.valroren.dragonsinker.AppTestRunner;

@RunWith(AppTestRunner.class)
public class AuspActivationTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private AuspActivation start() {
		AuspActivation a = Robolectric.buildActivity(AuspActivation.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void refusalShowsItsDialog() {
		AuspActivation a = start();
		// -7 (too many failed attempts) is the stand-in's answer.
		Dialog d = shadowOf(a).getDialogById(-7);
		assertTrue(d != null && d.isShowing());
		assertFalse(a.isFinishing());
		assertFalse(AuspActivation.checkKDDIPref(app));
	}

	@Test
	public void savedResultHoldsForOneMinuteAndSkipsAuthorization() {
		AuspActivation.saveKDDIPref(app);
		assertTrue(AuspActivation.checkKDDIPref(app));
		// After a save, starting the screen shows no refusal dialog, so the saved result skips the
		// check.
		assertNull(shadowOf(start()).getDialogById(-7));

		SharedPreferences pref = app.getSharedPreferences("KDDI_AUTH", Context.MODE_PRIVATE);
		// An expiry one second ago is rejected, and so is one two minutes ahead. Only an expiry in
		// the near future, such as saveKDDIPref writes, passes checkKDDIPref.
		pref.edit().putLong("KDDI_AUTH_EXPIRED", System.currentTimeMillis() - 1000).commit();
		assertFalse(AuspActivation.checkKDDIPref(app));
		pref.edit().putLong("KDDI_AUTH_EXPIRED", System.currentTimeMillis() + 2 * 60 * 1000).commit();
		assertFalse(AuspActivation.checkKDDIPref(app));
	}
}
