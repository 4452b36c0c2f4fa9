package org.sylaza.android;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.sylaza.android.host.Host;

/** Runs the main thread with the background threads until a condition holds, for 10 s at most. */
public class Wait {

	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Host.idle(20);
		assertTrue("condition not reached in 10 s", condition.getAsBoolean());
	}
}
