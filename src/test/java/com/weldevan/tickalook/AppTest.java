package com.weldevan.tickalook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldevan.tickalook.stub.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/** Base of the tests that run the app against the backend stand-in on the port app_conf_url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start(8765);
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** The landing video has no surface here: the player errs as a device's does, rather than crash. */
	@Before
	public void quietPlayer() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	/** Runs the main looper until the condition holds: API calls finish on their own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			Thread.sleep(20);
		}
	}
}
