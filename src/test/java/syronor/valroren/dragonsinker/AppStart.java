/*
 * Launches the app and prints the result rather than asserting anything. It starts PublisherServer
 * and builds SyronorAuthActivity, then polls up to five seconds for the screen that activity
 * starts. It builds BillingUnityActivity from that intent, runs the main looper for about two
 * seconds and prints the window's view tree. The server is stopped in finally, so an early return
 * or a failure leaves none running.
 */
package syronor.valroren.dragonsinker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import jp.syronor.stub.PublisherServer;

/**
 * The start: launches the app the way Android does, with Robolectric as the host and the
 * publisher servers' stand-in running, and prints which activities started and what the screen
 * holds. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		PublisherServer.start();
		try {
			Activity auth = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
			System.out.println("started " + auth.getClass().getSimpleName());
			Intent next = null;
			// The launcher starts its next screen later, so the shadow is polled in 100 ms steps
			// rather than read once.
			for (int i = 0; i < 50 && next == null; i++) {
				Thread.sleep(100);
				next = shadowOf(auth).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("SyronorAuthActivity opened nothing");
				return;
			}
			// The pattern strips everything up to the last dot, leaving the simple class name.
			System.out.println("SyronorAuthActivity opened " + next.getComponent().getClassName().replaceAll(".*\\.", ""));
			Activity game = Robolectric.buildActivity(BillingUnityActivity.class, next).setup().get();
			System.out.println("started " + game.getClass().getSimpleName());
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				// Idling runs work posted to the main thread between sleeps, so results from other
				// threads reach the screen.
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("the screen holds:");
			print(game.getWindow().getDecorView(), "  ");
		} finally {
			PublisherServer.stop();
		}
	}

	/**
	 * Depth-first dump, one line per view with its class and, for a TextView, its text; each level
	 * indents two more spaces.
	 */
	private static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getName() + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
