/*
 * UI tests for check-in tickets taken from the hour cells of station detail, for the
 * better-station proposal with its mini map, and for linking and unlinking the external account
 * from the drawer. Each test starts from resetQuietServer. startAt launches to the map, optionally
 * logs in, places the car and clears the tutorials. openStation then taps the site's marker and
 * waits for the hour cells that cell and texts read. answer taps a dialog button and returns the
 * dialog's title. The static helpers are package-visible so that the activation tests can reuse
 * them.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.internal.NavigationMenuItemView;
import com.taltelix.app.controller.StationInfoController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

import java.util.ArrayList;
import java.util.List;

/** Check-in tickets from the hour cells of station detail, better-station comparison and the EVgo account link. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

	/**
	 * Latitude first, then longitude, the order moveCar passes them to locate.
	 */
	static final double[] SANTA_CLARA = {37.3257, -121.945};

	@Before
	public void resetServer() throws Exception {
		resetQuietServer();
	}

	/** Resets the server with no site busy, so it proposes no better station unless a test makes one busy. */
	static void resetQuietServer() throws Exception {
		AppRunner.resetServer();
		for (int i = 0; i < ApiServer.data().getJSONArray("sites").length(); i++) {
			// Each site's busy value is set to 0 directly in the stub data that the server serves.
			ApiServer.data().getJSONArray("sites").getJSONObject(i).put("busy", 0);
		}
	}

	@Test
	public void hourCellGetsReplacesAndCancelsCheckInTicket() throws Exception {
		// Marks the user's account as linked in the stub, so the ticket request goes through.
		ApiServer.user("driver01").put("evgo_collab", true);
		MainActivity a = startAt("driver01", SANTA_CLARA);
		openStation(a, "arc-02");
		// Index 2 is the next hour.
		cell(a, 2).performClick();
		assertTrue(AppRunner.waitFor(() -> texts(cell(a, 2)).contains("Ticket"), 10000));
		assertTrue(AppRunner.shownTexts(a).contains(a.getString(R.string.cancel_ticket_message)));

		AppRunner.click(a, R.id.tvStationInfoCancel);
		// The drawer's ticket screen lists the ticket with the site name.
		menu(a, R.id.nav_my_ticket);
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(a).contains("Check-in Ticket")
				&& AppRunner.shownTexts(a).contains("DRIVEtheARC Santa Clara"), 5000));
		AppRunner.click(a, R.id.ivHeaderBack);

		openStation(a, "arc-02");
		cell(a, 3).performClick();
		// A second request asks to replace the held ticket; confirming moves it from cell 2 to
		// cell 3.
		assertEquals("New Check-in Ticket", answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRunner.waitFor(() -> texts(cell(a, 3)).contains("Ticket") && !texts(cell(a, 2)).contains("Ticket"), 10000));

		// A long click on the ticket's cell offers cancellation; confirming removes the ticket
		// from the cell and from the stub user.
		cell(a, 3).performLongClick();
		assertEquals("Cancellation of your Check-in Ticket", answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRunner.waitFor(() -> !texts(cell(a, 3)).contains("Ticket"), 10000));
		assertFalse(ApiServer.user("driver01").has("charging_ticket"));
	}

	@Test
	public void hourCellAsksForLoginThenForEvgoLink() throws Exception {
		MainActivity a = startAt(null, SANTA_CLARA);
		openStation(a, "arc-02");
		cell(a, 2).performClick();
		// The guest's tap shows a dialog whose positive button leads to the login form.
		assertEquals("Check-in Ticket", answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.tvLogin), 5000));
		((EditText) a.findViewById(R.id.etUserId)).setText("driver01");
		((EditText) a.findViewById(R.id.etPassword)).setText("Charge2go!");
		AppRunner.click(a, R.id.tvLogin);
		// cell(a, 2) != null waits for the detail to rebuild its cells after login.
		assertTrue(AppRunner.waitFor(() -> App.isLogined && !a.findViewById(R.id.lRootWizard).isShown() && cell(a, 2) != null, 20000));

		cell(a, 2).performClick();
		// Logged in but not linked, the tap now stops at the link check.
		assertEquals("EVgo Account Link Failure", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Sign in", ((TextView) a.findViewById(R.id.lContainer).findViewWithTag("sing_in_out_button")).getText().toString());
		assertFalse(ApiServer.user("driver01").has("charging_ticket"));
	}

	@Test
	public void evgoAccountLinksWithInlineErrorAndUnlinks() throws Exception {
		MainActivity a = startAt("driver01", SANTA_CLARA);
		menu(a, R.id.nav_user_evgo_account);
		// The tag is looked up exactly as it is spelled in the layout.
		a.findViewById(R.id.lContainer).findViewWithTag("sing_in_out_button").performClick();
		AppRunner.idle(500);
		ViewGroup form = a.findViewById(R.id.lContainer);
		((EditText) form.findViewWithTag("email")).setText("driver01@example.com");
		((EditText) form.findViewWithTag("password")).setText("wrong");
		form.findViewWithTag("connect").performClick();
		assertTrue(AppRunner.waitFor(() -> form.findViewWithTag("text_on_error").isShown(), 5000));
		// A wrong password shows the inline error text with its code instead of the success text.
		assertEquals("The EVgo email or password is incorrect. (3100)", ((TextView) form.findViewWithTag("text_on_error")).getText().toString());
		((EditText) form.findViewWithTag("password")).setText("Evgo2go!");
		form.findViewWithTag("connect").performClick();
		assertTrue(AppRunner.waitFor(() -> form.findViewWithTag("text_on_success").isShown(), 5000));
		assertTrue(ApiServer.user("driver01").getBoolean("evgo_collab"));

		form.findViewWithTag("back").performClick();
		AppRunner.idle(500);
		TextView signOut = a.findViewById(R.id.lContainer).findViewWithTag("sing_in_out_button");
		assertEquals("Sign out", signOut.getText().toString());
		signOut.performClick();
		// Unlinking asks for confirmation; after confirming, the button reads "Sign in" again and
		// the stub flag is false.
		assertEquals("Cancellation for EVgo account link", answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRunner.waitFor(() -> "Sign in".equals(((TextView) a.findViewById(R.id.lContainer)
				.findViewWithTag("sing_in_out_button")).getText().toString()), 5000));
		assertFalse(ApiServer.user("driver01").getBoolean("evgo_collab"));

		a.findViewById(R.id.lContainer).findViewWithTag("back").performClick();
		openStation(a, "arc-02");
		cell(a, 2).performClick();
		// With the link removed, hour taps fail again; the negative button dismisses the dialog.
		assertEquals("EVgo Account Link Failure", answer(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void betterStationsCompareOnMiniMapAndChosenOneGetsTheTicket() throws Exception {
		ApiServer.user("driver01").put("evgo_collab", true);
		// Full at any hour of the day, so that its wait is the longest.
		site("arc-02").put("busy", 5000).put("discount", new JSONArray());
		MainActivity a = startAt("driver01", SANTA_CLARA);
		openStation(a, "arc-02");
		cell(a, 2).performClick();
		assertTrue(AppRunner.waitFor(() -> dialogShown(), 10000));
		assertEquals("Better Charging Stations", answer(DialogInterface.BUTTON_POSITIVE));
		ViewGroup better = a.findViewById(R.id.place_shift__recommended_stations_holder);
		// Three alternatives are proposed, with the first one being the site checked next.
		assertEquals(3, better.getChildCount());
		assertTrue(texts(a.findViewById(R.id.place_shift__original_station_holder)).contains("DRIVEtheARC Santa Clara"));
		assertTrue(texts(better.getChildAt(0)).contains("DRIVEtheARC Downtown San Jose"));

		better.getChildAt(0).performClick();
		AppRunner.idle(500);
		GoogleMap[] miniMap = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.recommended_station__map__frame_layout)).getMapAsync(m -> miniMap[0] = m);
		// The mini map shows one marker, for the chosen station.
		assertTrue(AppRunner.waitFor(() -> miniMap[0] != null && miniMap[0].getMarkers().size() == 1, 5000));
		AppRunner.click(a, R.id.recommended_station__map__choose);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.lStationInfo)
				&& "DRIVEtheARC Downtown San Jose".equals(((TextView) a.findViewById(R.id.tvHeaderStationName)).getText().toString())
				&& texts(cell(a, 2)).contains("Ticket"), 10000));
		JSONObject ticket = ApiServer.user("driver01").getJSONObject("charging_ticket");
		// The ticket goes to the chosen site rather than the one first tapped, and carries a
		// positive event_id.
		assertEquals("arc-01", ticket.getString("site_id"));
		assertTrue(ticket.getInt("event_id") > 0);
	}

	// --- helpers, also used by the activation tests

	/** Logs the user in (none: stays a guest), puts the car at the place and passes the first-use tutorials. */
	static MainActivity startAt(String user, double[] place) throws Exception {
		MainActivity a = AppRunner.launchToMap();
		if (user != null) {
			AppRunner.loginViaForm(a, user, "Charge2go!");
			// Waits until the login completes, the user id is loaded and the wizard is hidden.
			assertTrue(AppRunner.waitFor(() -> App.isLogined && App.userOption.userId != null
					&& !a.findViewById(R.id.lRootWizard).isShown(), 20000));
		}
		moveCar(a, place);
		passTutorials(a);
		return a;
	}

	/** A location fix from the device. */
	static void moveCar(MainActivity a, double[] place) {
		AppRunner.locate(a, place[0], place[1]);
		// The idle gives the app time to handle the fix before the next step.
		AppRunner.idle(200);
	}

	/** Taps through each first-use tutorial shown ("Next", then "Got it"). */
	static void passTutorials(MainActivity a) throws Exception {
		View root = a.findViewById(R.id.lTutorialContainer);
		// Runs at most six rounds, each waiting up to 800 ms for a tutorial. The loop ends once
		// none shows, and the cap keeps a tutorial that never closes from blocking the test
		// forever.
		for (int i = 0; i < 6 && AppRunner.waitFor(() -> App.tutorialController.isShown(), 800); i++) {
			View next = root.findViewWithTag("tutorial_button_next");
			// Taps the visible "Next" button first, then the visible final button; failing both,
			// it taps the background.
			View button = next != null && next.isShown() ? next : root.findViewWithTag("tutorial_button");
			(button != null && button.isShown() ? button : a.findViewById(R.id.tutorialBackground)).performClick();
			AppRunner.idle(800);
		}
	}

	/** Taps the station's marker (after closing the detail shown) and waits for its detail with the hour cells. */
	static void openStation(MainActivity a, String siteId) throws Exception {
		// Closes the detail that is shown, so the wait below sees the new detail and not the old
		// panel.
		if (AppRunner.isShown(a, R.id.lStationInfo)) {
			AppRunner.click(a, R.id.tvStationInfoCancel);
			assertTrue(AppRunner.waitFor(() -> !AppRunner.isShown(a, R.id.lStationInfo), 5000));
		}
		LatLng position = App.siteRepository.getSiteMap().get(siteId).location;
		// Clicks every marker at the site's position, which is more than one if markers share it.
		for (Marker marker : App.mMap.getMarkers()) {
			if (marker.getPosition().equals(position)) {
				App.mMap.clickMarker(marker);
			}
		}
		// cell 4 must exist and the header must name this site, so the detail belongs to this site
		// and all five cells are built.
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.lStationInfo) && cell(a, 4) != null
				&& App.siteRepository.getSiteMap().get(siteId).name.equals(((TextView) a.findViewById(R.id.tvHeaderStationName)).getText().toString()), 15000));
		AppRunner.idle(1000);
	}

	/** The discount cell of the hour at the given index (1 = this hour), or null. */
	static View cell(MainActivity a, int index) {
		ViewGroup holder = a.findViewById(StationInfoController.DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS[index]).findViewById(R.id.discount_info_cell);
		// Returns null when the holder is missing or empty, which lets wait conditions poll until
		// the cell is built.
		return holder == null || holder.getChildCount() == 0 ? null : holder.getChildAt(0);
	}

	/**
	 * Collects the non-empty texts of visible views depth first. A view that is not VISIBLE skips
	 * its whole subtree, but the ancestors of the given view are not checked.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view != null && view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	static boolean dialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already have been dismissed, hence the isShowing check.
		return dialog != null && dialog.isShowing();
	}

	/** Taps a button of the dialog shown and returns the dialog's title. */
	static String answer(int button) throws InterruptedException {
		assertTrue("dialog shown", AppRunner.waitFor(TicketTest::dialogShown, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is read before the click, which may dismiss the dialog.
		String title = String.valueOf(shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		AppRunner.idle(500);
		return title;
	}

	/** Opens the drawer and taps the item (the user's own items are behind the user header). */
	static void menu(MainActivity a, int itemId) throws Exception {
		passTutorials(a);
		AppRunner.click(a, R.id.ivMenu);
		// The account item appears only after the user header is tapped.
		if (itemId == R.id.nav_user_evgo_account) {
			AppRunner.click(a, R.id.lUserInfoContainer);
		}
		item(a.findViewById(R.id.nav_view), itemId).performClick();
		AppRunner.idle(1000);
	}

	private static View item(View view, int itemId) {
		// Depth-first search for the menu item view with this id; it returns null when none is
		// found.
		if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == itemId) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = item(((ViewGroup) view).getChildAt(i), itemId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the stub's own object, so that edits change the data the server serves; an unknown
	 * id fails the test with AssertionError.
	 */
	static JSONObject site(String siteId) throws Exception {
		JSONArray sites = ApiServer.data().getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++) {
			if (sites.getJSONObject(i).getString("site_id").equals(siteId)) {
				return sites.getJSONObject(i);
			}
		}
		throw new AssertionError(siteId);
	}
}
