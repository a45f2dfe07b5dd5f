/*
 * Gives tests a polling wait that alternates idling Robolectric's main looper with short sleeps
 * until the caller's condition holds.
 */
package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the main looper run the replies that background requests post to it. */
public final class Loop {
	private Loop() {
	}

	/** Idles the main looper until condition holds, failing after 10 s. */
	public static void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		// Idling before the first check runs whatever is already queued, so a condition met by
		// that work returns without sleeping.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
