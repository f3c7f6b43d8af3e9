/*
 * Runs MainActivity's startup config download against three kinds of server answer and checks what
 * AppSession stores and what the screen shows. launch waits until the progress dialog has closed
 * or an alert exists; each test then checks the stored API domain, the next started activity and
 * any alert text. The failing cases stop the shared BackendServer on port 8765 and restart it in
 * finally, because the remaining tests and the class's AfterClass stop expect it to be running.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.stub.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The landing screen's config download (BaseFragmentActivity.downloadAppConfFile) and what MainActivity does after it. */
public class ConfigDownloadTest extends AppTest {

	/** Launches the landing screen and waits until its config download has settled. */
	static MainActivity launch() throws Exception {
		// The download shows a progress dialog during setup. The wait ends once that dialog is no
		// longer showing or an error alert exists, whichever comes first.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return main;
	}

	@Test
	public void freshDomainStoredThenKeptWhileCurrent() throws Exception {
		// First launch: the domain is stored, and stored credentials go straight on to log in.
		Context app = RuntimeEnvironment.getApplication();
		// Stored credentials make MainActivity go on to StartActivity in LOGIN mode and finish
		// itself once the domain is stored.
		AppSession.setAccountEmail(app, "ann@example.com");
		AppSession.setAccountPassword(app, "secret1");
		MainActivity main = launch();
		waitFor(() -> main.isFinishing());
		assertEquals("http://localhost:8765/api/", AppSession.getApiDomain(main));
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(BaseFragmentActivity.ViewMode.LOGIN, start.getSerializableExtra("VIEW_MODE_KEY"));

		// The stored date is the server's: the next launch keeps the stored domain, and without
		// credentials stays on the landing screen.
		AppSession.setAccountEmail(app, "");
		// Overwrites the stored domain with a different path. If the next launch replaced it, the
		// assert after launch would see the api path again.
		AppSession.setApiDomain(app, "http://localhost:8765/kept/");
		MainActivity again = launch();
		assertEquals("http://localhost:8765/kept/", AppSession.getApiDomain(again));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}

	@Test
	public void configWithoutKeysAsksToTryAgain() throws Exception {
		BackendServer.stop();
		// Binds the same loopback port, so the app's config request reaches this server instead of
		// BackendServer.
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		bad.createContext("/conf.json", ex -> {
			// A config body holding only a base URL; the app rejects it and stores no domain.
			byte[] body = "{\"base\":\"http://localhost:8765/api/\"}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bad.start();
		try {
			MainActivity main = launch();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(main.getString(R.string.try_again), BackendApiTest.alertText());
			assertFalse(AppSession.haveApiDomain(main));
		} finally {
			bad.stop(0);
			// Restarted for the tests that follow and for the class's AfterClass stop.
			BackendServer.start(8765);
		}
	}

	@Test
	public void backendDownGivesNetworkAlertAfterRetries() throws Exception {
		BackendServer.stop();
		try {
			// With nothing listening, every download attempt fails. Only after the retries does
			// the network alert appear, and the landing screen stays open.
			MainActivity main = launch();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(main.getString(R.string.check_network), BackendApiTest.alertText());
			assertFalse(main.isFinishing());
			assertFalse(AppSession.haveApiDomain(main));
		} finally {
			BackendServer.start(8765);
		}
	}
}
