package com.taltelix.app;

import static com.taltelix.app.AppRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.taltelix.app.controller.AppController;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.model.Version;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

/** The rules the start-up and account jobs rest on: version comparison, form checks, stored credentials. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void resetServer() throws Exception {
		ApiServer.startOnce();
		ApiServer.reset();
	}

	@Test
	public void versionsCompareByNumbersNotByText() throws Exception {
		assertTrue(Version.parse("3.3.10").compareTo(Version.parse("3.3.9")) > 0);
		assertTrue(Version.parse("3.10.0").compareTo(Version.parse("3.9.9")) > 0);
		assertTrue(Version.parse("2.9.9").compareTo(Version.parse("3.0.0")) < 0);
		assertEquals(0, Version.parse("v3.3.1-beta").compareTo(Version.parse("3.3.1")));
		try {
			Version.parse("3.3");
			fail("needs three parts");
		} catch (Exception expected) {
		}
	}

	@Test
	public void anOptionalUpdateBelowTheMinimumVersionBlocksEvenWhenDismissed() throws Exception {
		ApiServer.data().getJSONObject("version").put("required_version", "3.4.0").put("min_version", "3.3.2");
		MainActivity a = launch().get();
		assertTrue(waitFor(() -> dialogText() != null, 10000));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(500);
		assertEquals("market://details?id=com.taltelix.app", shadowOf(a).getNextStartedActivity().getDataString());
		idle(5000);
		assertFalse(isShown(a, R.id.lRootWizard));
	}

	@Test
	public void loginAndSignUpFormsRefuseBadInputBeforeAnythingIsSent() throws Exception {
		MainActivity a = launchToMap();
		click(a, R.id.ivMenu);
		click(a, R.id.tvLoginInDrawer);
		assertTrue(waitFor(() -> isShown(a, R.id.tvLogin), 5000));
		click(a, R.id.tvLogin);
		assertEquals("Log-in Failure: Please enter your user ID.", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		click(a, R.id.tvGetStarted);
		type(a, R.id.etUserId, "abc");
		type(a, R.id.etPassword, "abcdefgh");
		type(a, R.id.etPasswordConfirm, "abcdefg");
		type(a, R.id.etEmail, "abc@");
		click(a, R.id.tvNext);
		assertEquals("User Registration Failure: - User ID must be at least 4 characters.\n"
				+ "- Password must contain both letters and numbers, and only letters, numbers and symbols.\n"
				+ "- Passwords do not match.\n- Please enter a valid email address.\n", dialogText());
		assertEquals("", ((EditText) a.findViewById(R.id.etPasswordConfirm)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		type(a, R.id.etUserId, "abcd");
		type(a, R.id.etPassword, "Ab1!#$%&");
		type(a, R.id.etPasswordConfirm, "Ab1!#$%&");
		type(a, R.id.etEmail, "abcd@example.com");
		click(a, R.id.tvNext);
		assertTrue("symbols are allowed", waitFor(() -> isShown(a, R.id.etCruisingRange), 5000));
		for (String range : new String[] {"1000", "12.34", "0"}) {
			type(a, R.id.etCruisingRange, range);
			click(a, R.id.tvNext);
			assertTrue(range, dialogText().startsWith("Error: Invalid "));
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		assertNull(ApiServer.user("abcd"));
	}

	@Test
	public void credentialsAreStoredEncryptedAndOnesThatDoNotDecryptOpenTheMapLoggedOut() throws Exception {
		Controller.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		new AppController() {
			{
				saveStringWithEncryption("ENCRYPTED_USER_ID", "driver01");
				saveStringWithEncryption("ENCRYPTED_PASSWORD", "Charge2go!");
			}
		};
		SharedPreferences prefs = AppController.getPrivateSharedPreferences(RuntimeEnvironment.getApplication());
		String stored = prefs.getString("ENCRYPTED_PASSWORD", null);
		assertFalse(new String(Base64.decode(stored, Base64.DEFAULT), "ISO-8859-1").contains("Charge2go!"));
		assertEquals("Charge2go!", AppController.loadStringWithDecryption("ENCRYPTED_PASSWORD"));
		assertEquals("driver01", AppController.loadStringWithDecryption("ENCRYPTED_USER_ID"));
		assertNull(AppController.loadStringWithDecryption("NOTHING_SAVED"));

		prefs.edit().putString("ENCRYPTED_USER_ID", stored).commit();
		MainActivity a = launchToMap();
		assertEquals("Error: Decryption failed", dialogText());
		assertFalse(App.isLogined);
		assertTrue(isShown(a, R.id.tvGoSignUp));
	}

	private static void type(MainActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
