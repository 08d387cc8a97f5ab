/*
 * Checks login under Robolectric against the stub API server, whose HttpServer instance this code
 * fetches from the system properties. One test logs in through the form. It then waits until the
 * wizard is hidden and the user id is shown. The other test starts logged in and answers one
 * version check with a handler that sets no cookie. It then fetches the user option and checks
 * that the session is still in place. Each test starts from AppRunner.resetServer.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.taltelix.app.controller.MapController;
import com.taltelix.app.controller.VersionController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {

	@Before
	public void resetServer() throws Exception {
		AppRunner.resetServer();
	}

	@Test
	public void loginFormReachesMapLoggedIn() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		assertTrue(App.mMap.getMarkers().size() >= 6);

		AppRunner.loginViaForm(activity, "driver01", "Charge2go!");
		assertTrue(AppRunner.waitFor(() -> App.isLogined && App.userOption.userId != null
				&& !activity.findViewById(R.id.lRootWizard).isShown(), 20000));
		assertEquals("driver01", ((TextView) activity.findViewById(R.id.tvUserId)).getText().toString());
	}

	@Test
	public void theSessionOutlivesAnAnswerThatSetsNoCookie() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		// a version check answered by a server that sets no cookie on it
		HttpServer server = (HttpServer) System.getProperties().get(ApiServer.class.getName());
		// HttpServer sends a request to the context with the longest matching path prefix, so this
		// handler answers version requests while other paths keep their handlers.
		HttpContext noCookie = server.createContext("/api/p/app/versions", ex -> {
			// The length 2 is the byte count of "{}"; a different value would cut the body short
			// or leave the exchange waiting for more bytes.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		try {
			new VersionController().checkVersion(null);
			AppRunner.awaitRequests();
		} finally {
			// The context is removed in finally so that later requests to this path reach the stub
			// again, even if the check throws.
			server.removeContext(noCookie);
		}
		// This request is sent after the cookieless answer; the asserts that follow expect no
		// dialog and a user who is still logged in.
		MapController.getUserOption(null);
		AppRunner.awaitRequests();
		assertNull(AppRunner.dialogText());
		assertTrue(App.isLogined);
		assertEquals("driver01", ((TextView) activity.findViewById(R.id.tvUserId)).getText().toString());
	}
}
