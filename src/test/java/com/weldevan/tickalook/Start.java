/*
 * Runs the app outside a test run: main runs this class through JUnitCore with Robolectric's
 * preinstrumented jars turned off, and exits with 0 on success and 1 otherwise. Before the launch,
 * a backend server is started on port 8765 unless a connection there already succeeds. The launch
 * test builds MainActivity, waits until it has its API domain or a dialog appears, and prints
 * every shown text of the window and of that dialog.
 */
package com.weldevan.tickalook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;

/**
 * The start: the backend stand-in (unless one already listens), then the app on its Robolectric host,
 * launched as a device does, printing the texts its first screen shows.
 */
public class Start extends AppTest {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@org.junit.BeforeClass
	public static void startBackend() throws Exception {
		// A connection that opens means a server already listens there, so the socket is closed
		// and nothing starts; any failure to connect starts the backend.
		try (Socket s = new Socket("localhost", 8765)) {
			return;
		} catch (Exception e) {
			BackendServer.start(8765);
		}
	}

	@Test
	public void launch() throws Exception {
		final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A dialog ends the wait as well, so a launch that cannot get its domain still prints what
		// it shows.
		waitFor(() -> AppSession.haveApiDomain(main) || ShadowDialog.getLatestDialog() != null);
		print(main.getWindow().getDecorView());
		if (ShadowDialog.getLatestDialog() != null) {
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
	}

	static void print(View view) {
		// isShown also requires every ancestor to be visible, so hidden texts are skipped while
		// the recursion still goes through all children.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
