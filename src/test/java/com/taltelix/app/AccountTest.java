/*
 * Drives MainActivity under Robolectric through start-up and account jobs, with the server's
 * answers coming from ApiServer, whose version and user records the tests edit in place. Each test
 * launches one or more activities with AppRunner's launch, then polls with waitFor and idle until
 * a view, dialog or App field shows the expected state. State kept between launches in one test,
 * such as the default and private shared preferences and App's static fields, is what lets the
 * "next launch" checks see remembered agreements and stored credentials. The private helpers at
 * the end compose the common paths: a logged-in user, the login form, the drawer's user menu and
 * touch gestures.
 */
package com.taltelix.app;

import static com.taltelix.app.AppRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.controller.AppController;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.model.Version;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

/** Start-up and account jobs (jobs 1-9), each run from MainActivity against the stand-in server, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before every test because several tests change ApiServer's version object and user
	 * records in place, and the expected dialogs and IDs assume the same starting records each
	 * time.
	 */
	@Before
	public void resetServer() throws Exception {
		AppRunner.resetServer();
	}

	@Test
	public void termsDisagreeReturnsToSplashAgreeGoesOnAndIsKept() throws Exception {
		// The controller is kept, not just the activity, so this first instance can be paused,
		// stopped and destroyed before the second launch.
		ActivityController<MainActivity> first = launch();
		MainActivity a = first.get();
		assertTrue(waitFor(() -> isShown(a, R.id.tvAgree), 20000));
		assertTrue(dialogText().startsWith("Legal Documents Update: We've updated"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Agree stays disabled until the document page reports it has finished loading; the loop
		// below fires that callback by hand.
		assertFalse("agree waits for the page", a.findViewById(R.id.tvAgree).isEnabled());
		click(a, R.id.tvDisagree);
		// Disagreeing goes back to the splash, recognised by its version text, and the agree
		// screen then comes back on its own.
		assertTrue(waitFor(() -> shownTexts(a).contains("Version. " + BuildConfig.VERSION_NAME), 3000));
		assertTrue(waitFor(() -> isShown(a, R.id.tvAgree), 10000));
		// The two documents come one after the other, and each needs its own page-finished
		// callback before tvAgree can be clicked.
		for (String title : new String[] {"Terms of Service", "Privacy Policy"}) {
			assertTrue(shownTexts(a).contains(title));
			WebView page = a.findViewById(R.id.myWebView);
			// Robolectric's WebView loads nothing, so the WebViewClient recorded by its shadow is
			// called with the last URL it was asked to load.
			shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
			click(a, R.id.tvAgree);
		}
		assertTrue(waitFor(() -> isShown(a, R.id.viewPagerTutorial), 5000));

		// The agreement is kept in preferences, so the second launch must skip the legal documents
		// and go straight to the guide.
		first.pause().stop().destroy();
		MainActivity next = launch().get();
		assertTrue("the next launch goes straight to the start guide", waitFor(() -> isShown(next, R.id.viewPagerTutorial), 20000));
	}

	@Test
	public void startGuideSwipesAndItsLastPageGoesOnAndIsRemembered() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Storing the agreed flag as "1" beforehand skips the legal documents, so this launch
		// opens the start guide directly.
		prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.flag_privacy_policy_agreed), "1").commit();
		MainActivity a = launch().get();
		assertTrue(waitFor(() -> isShown(a, R.id.viewPagerTutorial), 20000));
		ViewPager pager = a.findViewById(R.id.viewPagerTutorial);
		// The first page has no back button; swipeLeft then moves one page and the highlighted dot
		// follows.
		assertFalse(isShown(a, R.id.tvBack));
		assertOnlyCurrentDotStandsOut(a, 0);
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertOnlyCurrentDotStandsOut(a, 1);
		click(a, R.id.tvBack);
		assertEquals(0, pager.getCurrentItem());
		// Taps Next once per page; the idle lets the scroll settle so currentPage finds the next
		// page by its left edge, and Next on the last page leaves the guide.
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			currentPage(pager).findViewById(R.id.tvNext).performClick();
			idle(1000);
		}
		assertTrue(waitFor(() -> App.mMap != null && !isShown(a, R.id.lRootWizard), 20000));
		assertEquals("1", prefs.getString(a.getString(R.string.flag_privacy_start_guide), null));
	}

	@Test
	public void aForcedUpdateBlocksWithTheStoreButtonAndAnOptionalOneIsOfferedOnce() throws Exception {
		// The version JSONObject is kept so the second part can switch the same record from force
		// to optional without fetching it again.
		JSONObject version = ApiServer.data().getJSONObject("version").put("required_version", "3.4.0").put("type", "force");
		MainActivity forced = launch().get();
		assertTrue(waitFor(() -> dialogText() != null, 10000));
		assertEquals("Update available: A new version of the app is available on Google Play.", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the Play store listing for the app's package.
		assertEquals("market://details?id=com.taltelix.app", shadowOf(forced).getNextStartedActivity().getDataString());
		idle(5000);
		// Even after five seconds the wizard never appears, so a forced update leaves the app
		// stuck at this point.
		assertFalse("blocked", isShown(forced, R.id.lRootWizard));

		version.put("type", "optional");
		ActivityController<MainActivity> optional = launch();
		assertTrue(waitFor(() -> dialogText() != null, 10000));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue("skipped: the app goes on", waitFor(() -> isShown(optional.get(), R.id.tvVersion), 5000));
		// After pausing and resuming, the next dialog is the legal documents notice, so a skipped
		// optional update is not offered again.
		optional.pause().resume();
		assertTrue(waitFor(() -> isShown(optional.get(), R.id.tvAgree), 10000));
		assertTrue("not offered again", dialogText().startsWith("Legal Documents Update"));
	}

	@Test
	public void loginRefusesAWrongPasswordThenLogsInAndTheNextLaunchLogsInByItself() throws Exception {
		MainActivity a = launchToMap();
		loginViaForm(a, "driver01", "wrong");
		assertTrue(waitFor(() -> dialogText() != null, 10000));
		assertEquals("Error: Log-in failed. Please check your user ID and password.", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) a.findViewById(R.id.etPassword)).setText("Charge2go!");
		click(a, R.id.tvLogin);
		// Login counts as done once App is logged in, the server's car ID "1" has been loaded into
		// userOption and the wizard has closed.
		assertTrue(waitFor(() -> App.isLogined && "1".equals(App.userOption.carId) && !isShown(a, R.id.lRootWizard), 20000));
		assertEquals("driver01", ((TextView) a.findViewById(R.id.tvUserId)).getText().toString());
		SharedPreferences saved = AppController.getPrivateSharedPreferences(a);
		// If the key were missing, getString would return the default, which contains the
		// password, so this also checks that a value was stored.
		assertFalse(saved.getString("ENCRYPTED_PASSWORD", "Charge2go!").contains("Charge2go!"));

		// No form is filled here; this launch must log in from the stored credentials, which is
		// slower, hence thirty seconds.
		MainActivity next = launch().get();
		assertTrue(waitFor(() -> App.isLogined && isShown(next, R.id.ivMenu) && !isShown(next, R.id.lRootWizard), 30000));
		assertEquals("driver01", ((TextView) next.findViewById(R.id.tvUserId)).getText().toString());
	}

	@Test
	public void forgotPasswordAndUserIdCheckTheEmailAndReachTheServer() throws Exception {
		MainActivity a = loginForm();
		click(a, R.id.tvForgotPassword);
		assertTrue(waitFor(() -> shownTexts(a).contains("Reset Password"), 5000));
		// An empty address and "driver01@" are both refused before anything is sent, so the dialog
		// shows without waiting.
		for (String email : new String[] {"", "driver01@"}) {
			type(a, R.id.etEmail, email);
			click(a, R.id.tvNext);
			assertTrue(dialogText(), dialogText().startsWith("User Registration Failure: - Please "));
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		type(a, R.id.etEmail, "driver01@example.com");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 5000));
		assertEquals("Password Reset: An email has been sent to reset your password.", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// Closing the success dialog brings back the login form; the forgot-user-ID screen reuses
		// the etEmail and tvNext IDs.
		assertTrue(waitFor(() -> isShown(a, R.id.tvForgotUserID), 5000));
		click(a, R.id.tvForgotUserID);
		type(a, R.id.etEmail, "driver02@example.com");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 5000));
		assertEquals("Retrieved User ID: We've sent your User ID information to your registered email.", dialogText());
	}

	@Test
	public void signUpChecksTheIdPicksACarCreatesTheAccountAndLogsIn() throws Exception {
		MainActivity a = loginForm();
		click(a, R.id.tvGetStarted);
		signUpForm(a, "driver02", "Secret123", "Secret123", "newbie@example.com");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 5000));
		// driver02 already exists on the server, so the server's 1003 error is shown; only the
		// user ID is then retyped.
		assertEquals("Error: This user ID is already registered\n please choose another one. (1003)", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.etUserId, "newbie");
		click(a, R.id.tvNext);
		// The car screen opens with Nissan as its make.
		assertTrue(waitFor(() -> isShown(a, R.id.lMake) && "Nissan".equals(text(a, R.id.tvMake)), 5000));

		click(a, R.id.lMake);
		clickText(a, "Chevrolet");
		click(a, R.id.tvOK);
		// After the make changes, Next stays disabled until a model from the new make is chosen.
		assertFalse("a model is needed", a.findViewById(R.id.tvNext).isEnabled());
		click(a, R.id.lModel);
		clickText(a, "Bolt EV");
		click(a, R.id.tvOK);
		type(a, R.id.etCruisingRange, "230");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> isShown(a, R.id.rbEVgoNo), 10000));
		// By the time the EVgo question shows, the account already exists on the server with
		// car_id "3".
		assertEquals("3", ApiServer.user("newbie").getString("car_id"));
		click(a, R.id.rbEVgoNo);
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> App.isLogined && "newbie".equals(App.userOption.userId) && !isShown(a, R.id.lRootWizard), 10000));
		assertEquals("newbie", text(a, R.id.tvUserId));
	}

	@Test
	public void editProfileLoadsSavesAndShowsTheSavedValuesAgain() throws Exception {
		MainActivity a = loggedIn();
		userMenu(a, "User Registration");
		assertTrue(waitFor(() -> "Alex".equals(text(a, R.id.etFirstName)), 5000));
		type(a, R.id.etFirstName, "Sam");
		click(a, R.id.lCityHome);
		// "9505" lists Santa Clara, CA 95050; appending "0" narrows the list, and the match's row
		// holds the radio button to click.
		type(a, R.id.etFilter, "9505");
		assertTrue(waitFor(() -> shownTexts(a).contains("Santa Clara, CA 95050"), 5000));
		((EditText) a.findViewById(R.id.etFilter)).append("0");
		ArrayList<View> rows = new ArrayList<>();
		a.findViewById(R.id.lSlideListBody).findViewsWithText(rows, "Santa Clara, CA 95050", View.FIND_VIEWS_WITH_TEXT);
		((View) rows.get(0).getParent()).findViewById(R.id.rbItem).performClick();
		idle(500);
		click(a, R.id.tvNext);
		// Next saves the profile, and the wizard closes once the server accepts it.
		assertTrue(waitFor(() -> !isShown(a, R.id.lRootWizard), 5000));

		userMenu(a, "Car Information");
		assertTrue(waitFor(() -> "LEAF".equals(text(a, R.id.tvModel)), 5000));
		click(a, R.id.lModel);
		clickText(a, "LEAF e+");
		click(a, R.id.tvOK);
		click(a, R.id.tvNext);
		// Choosing LEAF e+ and saving changes the loaded car ID to "2".
		assertTrue(waitFor(() -> "2".equals(App.userOption.carId) && !isShown(a, R.id.lRootWizard), 5000));

		userMenu(a, "Charging Station Service");
		assertTrue(waitFor(() -> isShown(a, R.id.switchService4), 5000));
		click(a, R.id.switchService4);
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> !isShown(a, R.id.lRootWizard), 5000));

		// Each screen is reopened to check that the saved values come back; tvBack leaves a screen
		// without saving.
		userMenu(a, "User Registration");
		assertTrue(waitFor(() -> isShown(a, R.id.etFirstName), 5000));
		assertEquals("Sam", text(a, R.id.etFirstName));
		assertEquals("Santa Clara, CA 95050", text(a, R.id.tvCityHome));
		click(a, R.id.tvBack);
		userMenu(a, "Car Information");
		assertTrue(waitFor(() -> "LEAF e+".equals(text(a, R.id.tvModel)), 5000));
		click(a, R.id.tvBack);
		userMenu(a, "Charging Station Service");
		assertTrue(waitFor(() -> isShown(a, R.id.switchService4), 5000));
		assertTrue(((Switch) a.findViewById(R.id.switchService4)).isChecked());
		// Turning on service 4 must leave the already enabled service 1 on.
		assertTrue("EVgo kept", ((Switch) a.findViewById(R.id.switchService1)).isChecked());
	}

	@Test
	public void aProfileUpdateThatTheServerRefusesIsReported() throws Exception {
		MainActivity a = loggedIn();
		userMenu(a, "User Registration");
		assertTrue(waitFor(() -> "Alex".equals(text(a, R.id.etFirstName)), 5000));
		// meanwhile, elsewhere, the user moved to another email and a second account took the old one
		ApiServer.user("driver01").put("email", "alex@example.com");
		ApiServer.user("driver02").put("email", "driver01@example.com");
		type(a, R.id.etFirstName, "Sam");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 10000));
		assertEquals("Error: This email address is already registered, please use another one. (1004)", dialogText());
		// After the refusal the form stays open, so nothing typed is lost.
		assertTrue(isShown(a, R.id.etFirstName));
	}

	@Test
	public void changePasswordRefusesAMismatchAndAWrongOldPasswordThenTheNewOneLogsIn() throws Exception {
		MainActivity a = loggedIn();
		userMenu(a, "Change Password");
		assertTrue(waitFor(() -> isShown(a, R.id.etCurrentPassword), 5000));
		type(a, R.id.etCurrentPassword, "Wrong123");
		type(a, R.id.etPassword, "NewPass123");
		type(a, R.id.etPasswordConfirm, "NewPass12");
		click(a, R.id.tvNext);
		// The mismatch is caught in the form, so the dialog shows at once without a server round
		// trip.
		assertEquals("User Registration Failure: - Passwords do not match.\n", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.etPasswordConfirm, "NewPass123");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 5000));
		// A matching pair with a wrong current password is refused by the server with 1008.
		assertEquals("Error: The current password is incorrect. (1008)", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.etCurrentPassword, "Charge2go!");
		click(a, R.id.tvNext);
		assertTrue(waitFor(() -> dialogText() != null, 5000));
		assertEquals("New Password: You've successfully changed your password.", dialogText());

		MainActivity next = launch().get();
		// The stored credentials must now hold the new password, or this automatic login would
		// fail.
		assertTrue("logs in with the new password", waitFor(() -> App.isLogined && isShown(next, R.id.ivMenu) && !isShown(next, R.id.lRootWizard), 30000));
	}

	@Test
	public void logOutAsksClearsTheCredentialsAndRestartsLoggedOut() throws Exception {
		MainActivity a = loggedIn();
		userMenu(a, "Log out");
		assertEquals("Log out: Are you sure you want to log out?", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming logs out and finishes the activity, and the stored encrypted user ID is
		// removed.
		assertTrue(waitFor(() -> !App.isLogined && a.isFinishing(), 5000));
		assertFalse(AppController.getPrivateSharedPreferences(a).contains("ENCRYPTED_USER_ID"));

		// The lifecycle callbacks are driven by hand so the finished activity runs its destroy
		// path, and the restart intent it starts can be read from its shadow.
		Instrumentation device = new Instrumentation();
		device.callActivityOnPause(a);
		device.callActivityOnStop(a);
		device.callActivityOnDestroy(a);
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity next = launch().get();
		assertTrue(waitFor(() -> isShown(next, R.id.ivMenu) && !isShown(next, R.id.lRootWizard), 30000));
		click(next, R.id.ivMenu);
		assertFalse(App.isLogined);
		// With nothing stored, the new launch stays logged out and the drawer offers the login
		// entry.
		assertTrue(isShown(next, R.id.tvLoginInDrawer));
	}

	// The rules these jobs rest on: version comparison, the forms' checks, stored credentials.

	@Test
	public void versionsCompareByNumbersNotByText() throws Exception {
		// Parts compare as numbers: 10 > 9, though "10" sorts before "9" as text.
		assertTrue(Version.parse("3.3.10").compareTo(Version.parse("3.3.9")) > 0);
		assertTrue(Version.parse("3.10.0").compareTo(Version.parse("3.9.9")) > 0);
		assertTrue(Version.parse("2.9.9").compareTo(Version.parse("3.0.0")) < 0);
		// A leading "v" and a "-beta" suffix are ignored, so both sides parse to 3.3.1.
		assertEquals(0, Version.parse("v3.3.1-beta").compareTo(Version.parse("3.3.1")));
		// Only two parts is an error.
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
		// Cancelling the dialog instead of pressing a button must still open the store because of
		// min_version.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(500);
		assertEquals("market://details?id=com.taltelix.app", shadowOf(a).getNextStartedActivity().getDataString());
		idle(5000);
		assertFalse(isShown(a, R.id.lRootWizard));
	}

	@Test
	public void loginAndSignUpFormsRefuseBadInputBeforeAnythingIsSent() throws Exception {
		MainActivity a = loginForm();
		click(a, R.id.tvLogin);
		// An empty login form is refused before any request.
		assertEquals("Log-in Failure: Please enter your user ID.", dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		click(a, R.id.tvGetStarted);
		// Every failing rule gets its own "- " line in one dialog: "abc" is three characters,
		// "abcdefgh" has no digit, the confirmation differs and "abc@" is no address.
		signUpForm(a, "abc", "abcdefgh", "abcdefg", "abc@");
		click(a, R.id.tvNext);
		assertEquals("User Registration Failure: - User ID must be at least 4 characters.\n"
				+ "- Password must contain both letters and numbers, and only letters, numbers and symbols.\n"
				+ "- Passwords do not match.\n- Please enter a valid email address.\n", dialogText());
		// After a failed check the confirmation field is cleared.
		assertEquals("", ((EditText) a.findViewById(R.id.etPasswordConfirm)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		signUpForm(a, "abcd", "Ab1!#$%&", "Ab1!#$%&", "abcd@example.com");
		click(a, R.id.tvNext);
		assertTrue("symbols are allowed", waitFor(() -> isShown(a, R.id.etCruisingRange), 5000));
		// 1000, 12.34 and 0 are each refused as a cruising range with a dialog starting "Error:
		// Invalid ".
		for (String range : new String[] {"1000", "12.34", "0"}) {
			type(a, R.id.etCruisingRange, range);
			click(a, R.id.tvNext);
			assertTrue(range, dialogText().startsWith("Error: Invalid "));
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		// The account is only created after a valid range, so the server has no "abcd" user.
		assertNull(ApiServer.user("abcd"));
	}

	@Test
	public void credentialsAreStoredEncryptedAndOnesThatDoNotDecryptOrAreRefusedOpenTheMapLoggedOut() throws Exception {
		// Controller needs an activity before AppController can be used, so a bare
		// FragmentActivity is built and set up.
		Controller.init(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		// saveStringWithEncryption is called from the instance initialiser of an anonymous
		// AppController subclass.
		new AppController() {
			{
				saveStringWithEncryption("ENCRYPTED_USER_ID", "driver01");
				saveStringWithEncryption("ENCRYPTED_PASSWORD", "Charge2go!");
			}
		};
		SharedPreferences prefs = AppController.getPrivateSharedPreferences(RuntimeEnvironment.getApplication());
		String stored = prefs.getString("ENCRYPTED_PASSWORD", null);
		// The stored value is Base64; its decoded bytes are read as ISO-8859-1, one character per
		// byte, so plain password bytes would show up.
		assertFalse(new String(Base64.decode(stored, Base64.DEFAULT), "ISO-8859-1").contains("Charge2go!"));
		assertEquals("Charge2go!", AppController.loadStringWithDecryption("ENCRYPTED_PASSWORD"));
		assertEquals("driver01", AppController.loadStringWithDecryption("ENCRYPTED_USER_ID"));
		assertNull(AppController.loadStringWithDecryption("NOTHING_SAVED"));

		// Copying the password's stored value under the user ID key makes decryption fail at
		// launch, which must leave the user logged out with a dialog.
		prefs.edit().putString("ENCRYPTED_USER_ID", stored).commit();
		MainActivity a = launchToMap();
		assertEquals("Error: Decryption failed", dialogText());
		assertFalse(App.isLogined);
		assertTrue(isShown(a, R.id.tvGoSignUp));

		// the password was changed elsewhere since it was stored
		new AppController() {
			{
				saveStringWithEncryption("ENCRYPTED_USER_ID", "driver01");
			}
		};
		// The server now holds a different password, so the correctly stored old credentials are
		// refused at launch.
		ApiServer.user("driver01").put("password", "Changed2go!");
		MainActivity b = launchToMap();
		assertEquals("Error: Log-in failed. Please check your user ID and password.", dialogText());
		assertFalse(App.isLogined);
		assertTrue(isShown(b, R.id.tvGoSignUp));
	}

	/** driver01 logs in through the form and taps away the first tutorial. */
	private static MainActivity loggedIn() throws Exception {
		MainActivity a = launchLoggedIn("driver01");
		// The result of waitFor is not checked; if the tutorial never shows, the loop below does
		// nothing.
		waitFor(() -> App.tutorialController.isShown(), 5000);
		while (App.tutorialController.isShown()) {
			// The tutorial's button is found by its tag and tapped until the tutorial is gone.
			a.getWindow().getDecorView().findViewWithTag("tutorial_button").performClick();
			idle(1000);
		}
		return a;
	}

	/** A returning user opens the login form from the drawer. */
	private static MainActivity loginForm() throws Exception {
		MainActivity a = launchToMap();
		click(a, R.id.ivMenu);
		click(a, R.id.tvLoginInDrawer);
		assertTrue(waitFor(() -> isShown(a, R.id.tvLogin), 5000));
		// the notices open over the map at start; the form draws over them
		assertTrue(((ViewGroup) a.findViewById(R.id.lInformationContainer)).getChildCount() > 0);
		assertTrue(drawnOver(a.findViewById(R.id.lRootWizard), a.findViewById(R.id.lInformationContainer)));
		return a;
	}

	/** The current page's dot has one colour, every other dot another. */
	private static void assertOnlyCurrentDotStandsOut(MainActivity a, int page) {
		ViewGroup dots = a.findViewById(R.id.viewPagerIndicatorTutorial);
		HashSet<Integer> others = new HashSet<>();
		int current = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Reads the fill colour of each dot's drawable for its current state.
			int colour = ((GradientDrawable) ((RadioButton) dots.getChildAt(i)).getButtonDrawable().getCurrent()).getColor().getDefaultColor();
			if (i == page) current = colour; else others.add(colour);
		}
		// All other dots share one colour, and it differs from the current dot's colour.
		assertEquals(1, others.size());
		assertFalse(others.contains(current));
	}

	/** Whether the first view draws after the second, in the second's parent. */
	private static boolean drawnOver(View top, View under) {
		ViewGroup parent = (ViewGroup) under.getParent();
		View v = top;
		while (v.getParent() != parent) v = (View) v.getParent();
		// A later child index draws over an earlier one.
		return parent.indexOfChild(v) > parent.indexOfChild(under);
	}

	/** Opens the drawer's user menu and taps one of its items. */
	private static void userMenu(MainActivity a, String item) {
		// The drawer can still be open from an earlier menu use, and clicking ivMenu then could
		// close it.
		if (!App.navigationDrawerController.isOpen()) {
			click(a, R.id.ivMenu);
		}
		// Tapping the user info container shows the user menu's items.
		if (!shownTexts(a).contains(item)) {
			click(a, R.id.lUserInfoContainer);
		}
		clickText(a, item);
	}

	private static void signUpForm(Activity a, String userId, String password, String confirmation, String email) {
		type(a, R.id.etUserId, userId);
		type(a, R.id.etPassword, password);
		type(a, R.id.etPasswordConfirm, confirmation);
		type(a, R.id.etEmail, email);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text of the view with this id, or null while its screen is not there yet. */
	private static String text(Activity a, int id) {
		TextView view = a.findViewById(id);
		// Returns null when the view is not in the current screen yet, so it can be polled inside
		// waitFor.
		return view == null ? null : view.getText().toString();
	}

	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// ViewPager's children are not kept in page order, so the page in view is the one
			// whose left edge equals the scroll offset, e.g. left 2160 at scrollX 2160 with
			// 1080-pixel pages.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		// No child lines up while a scroll is still under way.
		throw new AssertionError("no page at " + pager.getScrollX());
	}

	/** Drags a finger from the right edge to the left edge of the pager. */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, w = pager.getWidth();
		// Touches down at 90% of the width, moves in eight steps of 10% each, 10 ms apart, down to
		// 10%, and lifts at 90 ms, a drag of 80% of the width.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Lets the settle animation finish so getCurrentItem and the dots show the new page.
		idle(1000);
	}
}
