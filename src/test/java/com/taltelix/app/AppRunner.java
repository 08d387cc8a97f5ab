package com.taltelix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.model.Site;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in web API server and MainActivity as the device would after its user granted
 * every permission the app asks for, and runs the main looper while the app's background requests
 * come back.
 */
public final class AppRunner {

	private AppRunner() {
	}

	public static ActivityController<MainActivity> launch() throws Exception {
		return launch(true);
	}

	/** Without the grant, the app finds its permissions missing and asks for them. */
	public static ActivityController<MainActivity> launch(boolean granted) throws Exception {
		finishEarlierRequests();
		// The map of an earlier activity, which its last callbacks may have set, must not count as this one's.
		App.mMap = null;
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (granted) shadowOf(app).grantPermissions(info.requestedPermissions);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		current = controller.get();
		return controller;
	}

	/**
	 * Lets the requests that an earlier test in this JVM left on AsyncTask's serial executor finish
	 * with their callbacks, which would otherwise change this test's server data and answer into its
	 * activity, then starts the stand-in server with the data of stubs/server/data.json. What those
	 * callbacks throw belongs to the earlier test.
	 */
	public static void resetServer() throws Exception {
		finishEarlierRequests();
		ApiServer.reset();
	}

	private static void finishEarlierRequests() throws Exception {
		// A callback may send the next request, so this goes on until a round finds nothing to run.
		boolean ran = true;
		for (int round = 0; ran && round < 20; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			ran = false;
			boolean last;
			do {
				last = done.await(10, TimeUnit.MILLISECONDS);
				if (!shadowOf(Looper.getMainLooper()).isIdle()) {
					ran = true;
					try {
						shadowOf(Looper.getMainLooper()).idle();
					} catch (RuntimeException e) {
						// an earlier test's screen is gone
					}
				}
			} while (!last);
		}
		ApiServer.startOnce();
	}

	/**
	 * Starts as a returning user who has agreed to the legal documents and seen the start guide,
	 * and waits until the map shows the server's stations.
	 */
	public static MainActivity launchToMap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.flag_privacy_policy_agreed), "1")
				.putString(app.getString(R.string.flag_privacy_start_guide), "1")
				.commit();
		MainActivity activity = launch().get();
		assertTrue("map with stations", waitFor(() -> App.mMap != null && sitesShown()
				&& !activity.findViewById(R.id.lRootWizard).isShown(), 30000));
		return activity;
	}

	/** Whether the map has the server's sites, each with its marker. */
	private static boolean sitesShown() {
		Map<String, Site> sites = App.siteRepository.getSiteMap();
		synchronized (sites) {
			return !sites.isEmpty() && sites.values().stream().allMatch(site -> site.getMarker() != null);
		}
	}

	/** Waits until the requests sent so far have come back, and lets the app take their answers. */
	public static void awaitRequests() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		while (!done.await(10, TimeUnit.MILLISECONDS)) {
			idle(50);
		}
		idle(500);
	}

	/**
	 * Goes through a first launch as its user would: dismisses the legal-documents notice, agrees to
	 * the terms and the privacy policy once each page has loaded, and pages through the start guide.
	 */
	public static void passFirstLaunch(MainActivity activity) throws Exception {
		assertTrue(waitFor(() -> isShown(activity, R.id.tvAgree), 20000));
		for (int page = 0; page < 2; page++) {
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				ShadowDialog.getLatestDialog().dismiss();
			}
			WebView webView = activity.findViewById(R.id.myWebView);
			shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
			click(activity, R.id.tvAgree);
			idle(500);
		}
		assertTrue(waitFor(() -> isShown(activity, R.id.viewPagerTutorial), 5000));
		ViewPager pager = activity.findViewById(R.id.viewPagerTutorial);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View child = pager.getChildAt(i);
				if (child.getLeft() == pager.getScrollX()) {
					child.findViewById(R.id.tvNext).performClick();
					break;
				}
			}
			idle(1000);
		}
	}

	/** Logs in through the drawer's login form and waits until the app is logged in. */
	public static void loginViaForm(MainActivity activity, String userId, String password) throws Exception {
		click(activity, R.id.ivMenu);
		click(activity, R.id.tvLoginInDrawer);
		assertTrue(waitFor(() -> isShown(activity, R.id.tvLogin), 5000));
		((EditText) activity.findViewById(R.id.etUserId)).setText(userId);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		click(activity, R.id.tvLogin);
	}

	/** Taps the view with the given id, as the user would, and lets the app react. */
	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("shown: " + activity.getResources().getResourceEntryName(id) + " on " + shownTexts(activity),
				view != null && view.isShown());
		view.performClick();
		idle(500);
	}

	/** Runs the main looper for the given time of looper clock. */
	public static void idle(long millis) {
		for (long done = 0; done < millis; done += FRAME_MILLIS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MILLIS, millis - done)));
			drawFrame();
		}
	}

	private static final long FRAME_MILLIS = 50;

	private static Activity current;

	/** Draws the screen as the device's renderer would, which runs scroll animations such as the drawer's. */
	private static void drawFrame() {
		if (current != null && current.getWindow().getDecorView().getWidth() > 0) {
			current.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}


	/** Runs the main looper in small steps until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle(100);
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Texts of the text views that are shown, in layout order. */
	public static List<String> shownTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** True when a shown view has the given id. */
	public static boolean isShown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	/** Taps the shown text view with exactly this text (or its nearest clickable parent), as the user would. */
	public static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
				while (!view.isClickable() && view.getParent() instanceof View) {
					view = (View) view.getParent();
				}
				view.performClick();
				idle(500);
				return;
			}
		}
		throw new AssertionError("shown: " + text + " on " + shownTexts(activity));
	}

	/** "title: message" of the alert dialog on screen, or null when none is shown. */
	public static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
	public static void clickDialog(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
		button.performClick();
		idle(300);
	}

	/** Gives the device a GPS fix at the given point, as its location provider would. */
	public static void locate(Activity activity, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(300);
	}

	/** Starts as a returning user and logs in through the form as a seeded user (password Charge2go!). */
	public static MainActivity launchLoggedIn(String userId) throws Exception {
		MainActivity activity = launchToMap();
		loginViaForm(activity, userId, "Charge2go!");
		assertTrue(waitFor(() -> App.isLogined && App.userOption.userId != null
				&& !activity.findViewById(R.id.lRootWizard).isShown(), 20000));
		// the requests that a log-in starts, such as the notices, are answered before the test goes on
		awaitRequests();
		return activity;
	}

	/** Taps the map marker of a one-network site and waits for its detail with the charger cards. */
	public static void openStation(Activity activity, String siteId) throws Exception {
		assertTrue(waitFor(() -> App.siteRepository.findSiteBySiteId(siteId) != null
				&& App.siteRepository.findSiteBySiteId(siteId).getMarker() != null
				&& App.siteRepository.findSiteBySiteId(siteId).getMarker().isVisible(), 20000));
		App.mMap.clickMarker(App.siteRepository.findSiteBySiteId(siteId).getMarker());
		ViewGroup cards = activity.findViewById(R.id.lChargerListContainer);
		assertTrue(waitFor(() -> isShown(activity, R.id.lStationInfo) && cards.getChildCount() > 0, 20000));
	}

	/** Texts shown in the dialog shown last (title, message, buttons), empty when none is showing. */
	public static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Texts of the text views shown inside the given view. */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	/** Taps "Next" or "Got it" on each tutorial shown, as its user would, until none is shown. */
	public static void dismissTutorials(Activity activity) {
		for (View button; (button = shownTutorialButton(activity.getWindow().getDecorView())) != null; ) {
			button.performClick();
			idle(1000);
		}
	}

	private static View shownTutorialButton(View view) {
		if (!view.isShown()) {
			return null;
		}
		if ("tutorial_button".equals(view.getTag()) || "tutorial_button_next".equals(view.getTag())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shownTutorialButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the search box, types the query, searches and picks the first suggestion as the destination. */
	public static void chooseDestination(MainActivity activity, String query) {
		android.widget.AutoCompleteTextView search = activity.findViewById(R.id.etSearch);
		search.requestFocus();
		idle(500);
		dismissTutorials(activity);
		search.requestFocus();
		search.setText(query);
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle(500);
		search.setListSelection(0);
		search.performCompletion();
		idle(1000);
	}
}
