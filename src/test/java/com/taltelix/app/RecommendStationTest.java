package com.taltelix.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import stubserver.ApiServer;

/**
 * driver01's car has 5 miles of range here, so from DRIVEtheARC Downtown San Jose (arc-01) most
 * stations within reach are short of Levi's Stadium and become trip-plan stops.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendStationTest {

	private static final String DOWNTOWN = "DRIVEtheARC Downtown San Jose", SANTA_CLARA = "DRIVEtheARC Santa Clara",
			EASTRIDGE = "EVgo Eastridge", NORTH_FIRST = "EVgo North First Street", WESTGATE = "EVgo Westgate";

	private MainActivity activity;

	@Before
	public void resetServer() throws Exception {
		AppRunner.resetServer();
		ApiServer.user("driver01").put("setting_expansion", new JSONObject().put("cruising_range", 5));
	}

	@Test
	public void tripPlanStopOpensPlannerWhoseNavigateStartsMapsViaTheStop() throws Exception {
		recommendToStadium();
		assertEquals(Arrays.asList(DOWNTOWN, SANTA_CLARA, EASTRIDGE, NORTH_FIRST), recommended());

		// the device's language turns to one with decimal commas while the app runs
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			select(SANTA_CLARA);
			answer("Trip planner");
			assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.lRecommendTripPlannerInfo), 10000));
			assertEquals(Arrays.asList("Levi's Stadium", SANTA_CLARA), routeRows());

			AppRunner.click(activity, R.id.tvTripPlannerNavigate);
			answer("Navigation with Google Maps");
			assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=driving&origin=37.329700,-121.888900"
					+ "&destination=37.403000,-121.969800&waypoints=37.325700,-121.945000",
					shadowOf(activity).getNextStartedActivity().getDataString());
			assertTrue(AppRunner.waitFor(() -> navigationLog().contains("\"station_id\":\"arc-02\""), 10000));
			assertTrue(navigationLog().contains("\"destination\":\"Levi's Stadium\""));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Each planner level starts at its chosen stop with 80 % SOC; navigating passes the stops in driving order. */
	@Test
	public void plannerLevelsStartAtTheirStopWithSoc80() throws Exception {
		recommendToStadium();
		select(SANTA_CLARA);
		answer("Trip planner");
		// From Santa Clara on 80 %: Westgate (3.4 mi) in reach, North First (4.1 mi) and Eastridge not.
		assertTrue(AppRunner.waitFor(() -> recommended().equals(Arrays.asList(DOWNTOWN, SANTA_CLARA, WESTGATE)), 10000));

		// Inside the planner a trip-plan stop opens the next level without asking.
		select(DOWNTOWN);
		assertTrue(AppRunner.waitFor(() -> recommended().equals(Arrays.asList(DOWNTOWN, SANTA_CLARA))
				&& routeRows().equals(Arrays.asList("Levi's Stadium", DOWNTOWN, SANTA_CLARA)), 10000));

		AppRunner.click(activity, R.id.tvTripPlannerNavigate);
		answer("Navigation with Google Maps");
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
				.endsWith("&waypoints=37.325700,-121.945000|37.329700,-121.888900"));
	}

	/** The route to a stop runs from the car in the colours of the SOC left, over a grey border; a second tap hides it. */
	@Test
	public void routeColoursFollowSocLeftAndTapToggles() throws Exception {
		recommendToStadium();
		Marker routeMarker = markers(EASTRIDGE).get(1);
		App.mMap.clickMarker(routeMarker);
		assertTrue(AppRunner.waitFor(() -> !App.mMap.getPolylines().isEmpty(), 10000));
		List<Polyline> lines = new ArrayList<>(App.mMap.getPolylines());
		// 4.2 miles on a 5-mile range: blue above 50 %, yellow, red below 20 %, black when out of range.
		int[] colours = {0xff16b4ee, 0xffffef1f, 0xffee4816, 0xff000000};
		assertEquals(2 * colours.length, lines.size());
		LatLng from = new LatLng(37.3297, -121.8889);
		for (int i = 0; i < colours.length; i++) {
			Polyline border = lines.get(2 * i), line = lines.get(2 * i + 1);
			assertEquals(0xff7e7e7e, border.getColor());
			assertEquals(colours[i], line.getColor());
			assertTrue(border.getWidth() == 25f && line.getWidth() == 20f);
			assertEquals(border.getPoints(), line.getPoints());
			assertEquals(from, line.getPoints().get(0));
			from = line.getPoints().get(line.getPoints().size() - 1);
		}
		assertEquals(routeMarker.getPosition(), from);

		App.mMap.clickMarker(routeMarker);
		assertFalse(lines.get(1).isVisible() || lines.get(7).isVisible());
		App.mMap.clickMarker(routeMarker);
		AppRunner.idle(1000);
		assertTrue(lines.get(0).isVisible() && lines.get(7).isVisible());
		assertEquals(lines, App.mMap.getPolylines());

		// Back to the search result takes the stops and their routes off the map.
		AppRunner.click(activity, R.id.ivHeaderBack);
		assertTrue(App.mMap.getPolylines().isEmpty() && recommended().isEmpty());
		assertTrue(AppRunner.isShown(activity, R.id.lSearchResult));
	}

	/** A route that comes back after its stop left the map draws nothing. */
	@Test
	public void routeComingBackAfterTheStopsAreGoneDrawsNothing() throws Exception {
		recommendToStadium();
		App.mMap.clickMarker(markers(EASTRIDGE).get(1));
		AppRunner.click(activity, R.id.ivHeaderBack);
		AppRunner.awaitRequests();
		assertTrue(App.mMap.getPolylines().isEmpty());
	}

	@Test
	public void recommendAsksForSocThenCarPositionAndReportsNoStation() throws Exception {
		activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.dismissTutorials(activity);
		AppRunner.chooseDestination(activity, "stadium");
		AppRunner.click(activity, R.id.tvFooterRightButton);
		answer("SOC Data Error");
		((EditText) activity.findViewById(R.id.etSoc)).setText("10");
		AppRunner.click(activity, R.id.tvOK);

		AppRunner.click(activity, R.id.tvFooterRightButton);
		assertEquals("cannot get car position.", answer("Error"));

		// Kelley Park is 1.5 miles from the nearest station; 10 % of 5 miles reaches none.
		AppRunner.locate(activity, 37.3255, -121.862);
		AppRunner.click(activity, R.id.tvFooterRightButton);
		assertTrue(AppRunner.waitFor(() -> ": No stations found.".equals(AppRunner.dialogText()), 10000));
		assertTrue(recommended().isEmpty());
		assertTrue(AppRunner.isShown(activity, R.id.lSearchResult));
	}

	/** Logged in with the car at Downtown San Jose on 100 %, recommendations for Levi's Stadium on the map. */
	private void recommendToStadium() throws Exception {
		activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.dismissTutorials(activity);
		AppRunner.locate(activity, 37.3297, -121.8889);
		AppRunner.click(activity, R.id.lSOC);
		((EditText) activity.findViewById(R.id.etSoc)).setText("100");
		AppRunner.click(activity, R.id.tvOK);
		AppRunner.dismissTutorials(activity);
		AppRunner.chooseDestination(activity, "stadium");
		AppRunner.click(activity, R.id.tvFooterRightButton);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.lRecommendSelectMessage), 10000));
		AppRunner.dismissTutorials(activity);
	}

	/** Names of the recommended stops shown on the map (each has a label marker and a route marker). */
	private static List<String> recommended() {
		TreeSet<String> names = new TreeSet<>();
		for (Marker marker : App.mMap.getMarkers()) {
			if (marker.isVisible() && marker.getTitle() != null && marker != App.searchBoxController.destinationMarker) {
				names.add(marker.getTitle());
			}
		}
		return new ArrayList<>(names);
	}

	/** The planner's rows: the destination, then the stops from the latest back to the first. */
	private List<String> routeRows() {
		ViewGroup rows = activity.findViewById(R.id.lRouteInfo);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvRouteName)).getText().toString());
		}
		return names;
	}

	/** The shown markers of a stop: its label marker, then its route marker. */
	private static List<Marker> markers(String name) {
		List<Marker> found = new ArrayList<>();
		for (Marker marker : App.mMap.getMarkers()) {
			if (marker.isVisible() && name.equals(marker.getTitle())) {
				found.add(marker);
			}
		}
		return found;
	}

	/** Taps the stop's label, then the station detail's navigate (or select) button. */
	private void select(String name) throws Exception {
		App.mMap.clickMarker(markers(name).get(0));
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.tvStationInfoNav), 10000));
		AppRunner.dismissTutorials(activity);
		AppRunner.click(activity, R.id.tvStationInfoNav);
	}

	/** Taps the positive button of the dialog with this title; returns its message. */
	private static String answer(String title) throws Exception {
		assertTrue(title, AppRunner.waitFor(() -> String.valueOf(AppRunner.dialogText()).startsWith(title + ": "), 10000));
		String message = AppRunner.dialogText().substring(title.length() + 2);
		AppRunner.clickDialog(BUTTON_POSITIVE);
		AppRunner.idle(700);
		return message;
	}

	private static String navigationLog() {
		try {
			return String.valueOf(ApiServer.user("driver01").opt("navigation"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
