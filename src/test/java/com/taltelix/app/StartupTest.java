/*
 * Checks the first launch. The splash shows the build's version text, and then the terms screen
 * shows its web view and its agree and disagree buttons. The second test launches with
 * AppRunner.launch(false) and hands the activity an empty permission result. It expects startup to
 * go on to the splash.
 */
package com.taltelix.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taltelix.util.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void firstLaunchShowsSplashThenTerms() throws Exception {
		MainActivity activity = AppRunner.launch().get();
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("Version. " + BuildConfig.VERSION_NAME), 10000));

		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.tvAgree), 20000));
		assertTrue(AppRunner.isShown(activity, R.id.myWebView));
		assertTrue(AppRunner.isShown(activity, R.id.tvDisagree));
	}

	@Test
	public void aCancelledPermissionRequestStillStartsTheApp() throws Exception {
		MainActivity activity = AppRunner.launch(false).get();
		// lFooter is not in the view tree yet, because the permission result has not been
		// delivered.
		assertNull(activity.findViewById(R.id.lFooter));
		// a cancelled request comes back with empty arrays
		activity.onRequestPermissionsResult(Consts.REQ_CD_REQUEST_PERMISSIONS, new String[0], new int[0]);
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("Version. " + BuildConfig.VERSION_NAME), 10000));
	}
}
