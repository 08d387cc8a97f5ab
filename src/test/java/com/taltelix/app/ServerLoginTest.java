package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
}
