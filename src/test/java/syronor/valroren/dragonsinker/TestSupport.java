/*
 * waitFor polls 200 times with 50 ms sleeps, about ten seconds. Each round first idles the main
 * looper so posted work runs before the check.
 */
package syronor.valroren.dragonsinker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Helpers the tests share. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper and waits, up to ten seconds, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// On timeout the result is false, so callers must assert it or check the state themselves.
		return false;
	}
}
