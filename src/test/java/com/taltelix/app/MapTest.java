/*
 * Exercises the map screen against the test API server: station markers by network and
 * availability, the here, filter, range, SOC and discount-schedule controls, the reservation
 * status box, information notices, per-user tutorials, SOC polling and GPS log upload. Most tests
 * seed server JSON, launch through AppRunner, and then read App's map, markers and repositories
 * directly. Marker state is compared through icon, which gives a drawable's resource name or
 * "bitmap", and through visibleSites, which gives the sorted ids of visible markers. The helpers
 * gotIt, typeSoc and locate step through tutorials, SOC input and GPS fixes the way a user would,
 * idling the looper so posted work runs. Several tests instead call model classes directly, such
 * as SiteDiscountRate, App.setSoc and drivingRange, to pin the rules behind what is drawn.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.SphericalUtil;
import com.taltelix.app.controller.MapController;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.SiteDiscountRate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubserver.ApiServer;

/** The map's jobs (stations, controls, SOC, status box, information, tutorials, background work) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Kept in sorted order so they equal what visibleSites returns from its TreeSet; both-01
	 * appears under both networks.
	 */
	private static final List<String> ARC = Arrays.asList("arc-01", "arc-02", "arc-03", "both-01");
	private static final List<String> EVGO = Arrays.asList("both-01", "evgo-01", "evgo-02", "evgo-03");
	private static final List<String> ALL = Arrays.asList("arc-01", "arc-02", "arc-03", "both-01", "evgo-01", "evgo-02", "evgo-03");

	@Before
	public void resetServer() throws Exception {
		AppRunner.resetServer();
	}

	@Test
	public void stationsShowByNetworkAndAvailabilityAndAreRefreshedEveryThreeMinutes() throws Exception {
		// Logged out: the public search path (the server refuses the other without a session).
		MainActivity activity = AppRunner.launchToMap();
		// Logged out, all seven default sites are visible.
		assertEquals(ALL, visibleSites());
		assertEquals(Arrays.asList("mappin_arc_ok", "mappin_evgo_ok", "mappin_evgo_ng"),
				Arrays.asList(icon("arc-01"), icon("evgo-01"), icon("evgo-02")));

		// The marker must change only once the 3-minute refresh runs. idleFor moves the main
		// looper's clock forward by that amount.
		ApiServer.site("evgo-02").getJSONArray("chargers").getJSONObject(0).put("status", "Available");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(AppRunner.waitFor(() -> icon("evgo-02").equals("mappin_evgo_ok"), 20000));
	}

	@Test
	public void hereButtonCentresOnTheCar() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.click(activity, R.id.lHereButton);
		// Without a GPS fix, the here button shows an error dialog.
		assertTrue(AppRunner.dialogText().startsWith("Error: "));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		locate(activity, 37.35, -121.9);
		// The camera is moved away first so the recentring can be seen: the click brings it back
		// to the fix at zoom 10 and activates the button.
		App.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5, -122.2), 14));
		AppRunner.click(activity, R.id.lHereButton);
		assertEquals(new LatLng(37.35, -121.9), App.mMap.getCameraPosition().target);
		assertEquals(10, App.mMap.getCameraPosition().zoom, 0);
		assertTrue(activity.findViewById(R.id.lHereButton).isActivated());
	}

	@Test
	public void filterCyclesAllArcAndEvgoStationsAfterItsTutorial() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.click(activity, R.id.lFilterButton);
		// The first click shows the filter tutorial instead of filtering, so all stations remain
		// visible.
		assertTrue(gotIt(activity).contains("Show all stations, ARC stations or EVgo stations."));
		assertEquals(ALL, visibleSites());
		// Each later click moves one step along the cycle, ARC, then EVGO, then back to ALL.
		for (List<String> shown : Arrays.asList(ARC, EVGO, ALL)) {
			AppRunner.click(activity, R.id.lFilterButton);
			assertEquals(shown, visibleSites());
		}
	}

	@Test
	public void discountScheduleRelabelsMarkersWithTheChosenHoursRate() throws Exception {
		// The slot runs one hour, starting three hours from now; the modulo keeps both ends in
		// 0–23. E.g. at 20:xx the slot runs from 23 to 0.
		int inThreeHours = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
		ApiServer.site("arc-01").put("discount", new JSONArray("[{days:[0,1,2,3,4,5,6],from:" + inThreeHours + ",to:" + (inThreeHours + 1) % 24 + ",rate:100}]"));
		ApiServer.site("arc-02").put("discount", new JSONArray("[{days:[0,1,2,3,4,5,6],from:0,to:24,rate:30}]"));
		MainActivity activity = AppRunner.launchToMap();
		// The schedule relabels markers from these rates, so the test waits until they have
		// loaded.
		assertTrue(AppRunner.waitFor(() -> App.discountRateRepository.contains("arc-02"), 10000));
		View footer = activity.findViewById(R.id.lDefaultFooter);
		// The first tap shows the button's tutorial; the second opens the schedule, and gotIt
		// passes the tutorial shown then.
		tap(footer.findViewById(R.id.lDiscountScheduleButton));
		assertTrue(gotIt(activity).contains("Tap here to see today's discount schedule."));
		tap(footer.findViewById(R.id.lDiscountScheduleButton));
		gotIt(activity);

		assertTrue(footer.findViewById(R.id.lDiscountScheduleTimeLine).isShown());
		// With the schedule open, arc-01, which has no discount in the current hour, takes the
		// no-discount icon. arc-02, at 30 all day, gets a drawn label bitmap, and evgo-01 keeps
		// its usual pin.
		assertEquals(Arrays.asList("discount_nodiscount_ok", "bitmap", "mappin_evgo_ok"),
				Arrays.asList(icon("arc-01"), icon("arc-02"), icon("evgo-01")));
		// Tapping cell 4 switches arc-01 to the free icon, so that cell covers the rate-100 slot
		// three hours ahead.
		tap(footer.findViewById(R.id.lDiscountScheduleTimeLineCell4));
		assertEquals("discount_free_ok", icon("arc-01"));
		tap(footer.findViewById(R.id.ivDiscountScheduleClose));
		assertEquals("mappin_arc_ok", icon("arc-01"));
	}

	@Test
	public void drivingRangeAsksForLoginThenSocThenTogglesItsRings() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.click(activity, R.id.lRangeButton);
		// Logged out, the range button gives a Driving Range error dialog instead of rings.
		assertTrue(AppRunner.dialogText().startsWith("Driving Range: "));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		login(activity, "driver02");
		gotIt(activity);
		AppRunner.click(activity, R.id.lRangeButton);
		// Logged in but with no SOC, the button gives an SOC error. After its positive button, a
		// fix and an SOC of 50 are entered.
		assertTrue(AppRunner.dialogText().startsWith("SOC Data Error: "));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		locate(activity, 37.35, -121.9);
		typeSoc(activity, "50");
		gotIt(activity);
		// SOC 50 draws three polygons, one for each ring.
		assertTrue(AppRunner.waitFor(() -> App.mMap.getPolygons().size() == 3, 20000));

		AppRunner.click(activity, R.id.lRangeButton);
		// Further clicks toggle every ring between shown and hidden, without redrawing them.
		assertTrue(App.mMap.getPolygons().stream().allMatch(Polygon::isVisible));
		AppRunner.click(activity, R.id.lRangeButton);
		assertTrue(App.mMap.getPolygons().stream().noneMatch(Polygon::isVisible));
	}

	@Test
	public void socTypedByHandIsCheckedSentShownAndDrawnAsRange() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver02");
		gotIt(activity);
		locate(activity, 37.35, -121.9);
		AppRunner.click(activity, R.id.lSOC);
		typeSoc(activity, "");
		// Empty input gives a generic error and 101 an SOC error; 80 is accepted.
		assertTrue(AppRunner.dialogText().startsWith("Error: "));
		typeSoc(activity, "101");
		assertTrue(AppRunner.dialogText().startsWith("SOC Data Error: "));
		typeSoc(activity, "80");

		assertTrue(AppRunner.shownTexts(activity).contains("80%"));
		JSONObject driver = ApiServer.user("driver02");
		// The SOC is uploaded together with the current fix: the server's device record gets SOC
		// 80 and the fix's latitude.
		assertTrue(AppRunner.waitFor(() -> driver.has("device"), 20000));
		JSONObject device = driver.getJSONObject("device");
		assertEquals(80, device.getJSONObject("SOC").getInt("v"));
		assertEquals(37.35, device.getJSONObject("latitude").getDouble("v"), 1e-6);
		assertTrue(AppRunner.waitFor(() -> App.mMap.getPolygons().size() == 3, 20000));
	}

	@Test
	public void socSpokenIsConfirmedAndShown() throws Exception {
		// A registered recognition service makes the SOC button listen by voice instead of opening
		// the text input at once.
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.click(activity, R.id.lSOC);
		assertTrue(AppRunner.isShown(activity, R.id.tvInputManually));

		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("65")));
		// The latest recognizer is handed a recognition result of "65", which the app shows for
		// confirmation.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		AppRunner.idle(1000);
		assertEquals("65 %", ((TextView) activity.findViewById(R.id.tvSocConfirm)).getText().toString());
		// the arc draws again once taken off the screen and put back
		View arc = activity.findViewById(R.id.lSocConfirm);
		// Detaches the confirmation view and puts it back at the same index, then draws it into an
		// off-screen bitmap; the test goes on only if that draw does not throw.
		ViewGroup parent = (ViewGroup) arc.getParent();
		int index = parent.indexOfChild(arc);
		parent.removeView(arc);
		parent.addView(arc, index);
		AppRunner.idle(500);
		arc.draw(new Canvas(Bitmap.createBitmap(arc.getWidth(), arc.getHeight(), Bitmap.Config.ARGB_8888)));
		AppRunner.click(activity, R.id.tvYes);
		// After Yes, the value shows as the current SOC.
		assertTrue(AppRunner.shownTexts(activity).contains("65%"));
	}

	@Test
	public void statusBoxShowsTheReservationAndOpensItsStation() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// A reservation starting in an hour and lasting 5400 − 3600 = 1800 s.
		ApiServer.user("driver01").put("reservation", new JSONObject().put("site_id", "arc-01").put("charger_id", "st-0101")
				.put("asset_id", "ARC-0101").put("station_name", "DRIVEtheARC Downtown San Jose").put("start_ts", now + 3600).put("end_ts", now + 5400));
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("ARC-0101"), 20000));

		// The first child of the status box container is the reservation box; tapping it opens its
		// station's info, which includes the site's address text.
		tap(((ViewGroup) activity.findViewById(R.id.status_box_container)).getChildAt(0));
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.lStationInfo), 20000));
		assertTrue(AppRunner.shownTexts(activity).toString().contains("Convention Center Garage"));
	}

	@Test
	public void informationListsUnreadNoticesAndASwipedOneStaysRead() throws Exception {
		MainActivity activity = noticesShown();
		assertTrue(AppRunner.shownTexts(activity).contains("New station in Milpitas"));

		// The swiped notice is marked read. The information view is then reopened through the menu
		// action, without opening the drawer.
		swipe(activity, "Free night charging");
		AppRunner.click(activity, R.id.lClose);
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_information, 0);
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("New station in Milpitas"), 20000));
		assertFalse(AppRunner.shownTexts(activity).contains("Free night charging"));
	}

	@Test
	public void noticesStaySwipeableAfterAFailedRefetchAndIgnoreTouchesWhileSlidingAway() throws Exception {
		MainActivity activity = noticesShown();

		// The notices field becomes a plain string, the failed refetch the test name refers to;
		// the notices already shown must still be swipeable.
		ApiServer.data().put("notices", "unavailable");
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_information, 0);
		AppRunner.awaitRequests();
		View entry = drag(activity, "Free night charging");
		// Touches sent 100 ms into the slide-away must be ignored: the swiped notice still leaves,
		// and the other one stays.
		AppRunner.idle(100);
		long down = SystemClock.uptimeMillis();
		entry.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		entry.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, 10, 0));
		AppRunner.idle(1000);
		assertFalse(AppRunner.shownTexts(activity).contains("Free night charging"));
		assertTrue(AppRunner.shownTexts(activity).contains("New station in Milpitas"));
	}

	@Test
	public void tutorialsShowOncePerUserAndKey() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.click(activity, R.id.lFilterButton);
		gotIt(activity);
		AppRunner.click(activity, R.id.lFilterButton);
		// A tutorial seen once is not shown again to the same logged-out user.
		assertFalse(AppRunner.isShown(activity, R.id.lTutorialContainer));

		login(activity, "driver01");
		// After login, the SOC tutorial shows, and the filter tutorial shows again, since seen
		// flags are kept per user and key.
		assertTrue(gotIt(activity).contains("Tap here to enter your car's battery level (state of charge)."));
		AppRunner.click(activity, R.id.lFilterButton);
		assertTrue(gotIt(activity).contains("Show all stations, ARC stations or EVgo stations."));
		AppRunner.click(activity, R.id.lFilterButton);
		assertFalse(AppRunner.isShown(activity, R.id.lTutorialContainer));
	}

	@Test
	public void aSeenTutorialAskedForAgainLeavesTheOneScheduledAlone() throws Exception {
		// a returning user who has seen the tutorials of the status box and of an enabled Charge button, with a ticket for ARC-0202 this hour
		long hour = System.currentTimeMillis() / 3600000 * 3600;
		ApiServer.user("driver01").put("charging_ticket", new JSONObject().put("site_id", "arc-02").put("description", "DriveTheArc")
				.put("time", hour).put("expires", hour + 3599).put("discount_rate", 0).put("special_discount", false));
		// Marks two tutorials as seen for this user, using the user:key format, so only the other
		// tutorials can appear.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet("KEY_LIST_BY_USER",
				Set.of("driver01:TUTORIAL_RESERVATION_STATUS_BOX", "driver01:STATION_INFO__CHARGE_BUTTON__ENABLED")).commit();
		MainActivity activity = TicketTest.startAt("driver01", TicketTest.SANTA_CLARA);
		AppRunner.click(activity, R.id.lSOC);
		typeSoc(activity, "50");
		assertTrue(gotIt(activity).contains("Tap here to show how far you can drive on the map."));
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("Free night charging"), 20000));
		AppRunner.click(activity, R.id.lClose);

		TicketTest.openStation(activity, "arc-02");
		assertTrue(AppRunner.shownTexts(activity).contains("Each cell shows the discount for a time slot. Tap one to get a ticket."));
		// Closing the range tutorial earlier must not bring the notices back when the station's
		// timetable tutorial opens.
		assertFalse("the range tutorial's close reopened the notices", AppRunner.shownTexts(activity).contains("Free night charging"));
	}

	@Test
	public void connectedCarSocIsPolledAndOldGpsLogsAreUploaded() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// An SOC of 55 stamped 600 s ago, as the connected car would report it.
		ApiServer.user("driver01").put("device", new JSONObject().put("SOC", at(now - 600, 55)));
		// A GPS log named by hour under the package's tmp folder, with a CSV header and one fix
		// whose SOC column is empty.
		File old = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName() + "/tmp/2020010100_gps.log");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "time,latitude,longitude,alt,SOC\r\n1577836800.000000,37.400000,-121.950000,10.000000,\r\n".getBytes());
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("55%"), 20000));

		ApiServer.user("driver01").getJSONObject("device").put("SOC", at(now, 40));
		// After 3 minutes the SOC is polled again and the newer value 40 replaces 55.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("40%"), 20000));

		locate(activity, 37.35, -121.9);
		// A new fix leads to the old log being uploaded and then deleted. The server's device
		// latitude then reads the log's 37.4, not the fix's 37.35.
		assertTrue(AppRunner.waitFor(() -> !old.exists(), 20000));
		assertEquals(37.4, ApiServer.user("driver01").getJSONObject("device").getJSONObject("latitude").getDouble("v"), 1e-6);
	}

	/** The server reads the GPS log as CSV, so a fix is logged with decimal points in a comma-decimal locale too. */
	@Test
	public void gpsLogKeepsDecimalPointsInACommaLocale() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		Locale locale = Locale.getDefault();
		// Only the fix is taken under the German locale; the default is restored whatever happens.
		Locale.setDefault(Locale.GERMANY);
		try {
			locate(activity, 37.35, -121.9);
		} finally {
			Locale.setDefault(locale);
		}
		File[] logs = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/tmp").listFiles((dir, name) -> name.endsWith("_gps.log"));
		assertEquals(1, logs.length);
		// One log file exists. Its last line ends with the fix in six-decimal, point-separated
		// form, altitude 0 and an empty SOC field.
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).endsWith(".000000,37.350000,-121.900000,0.000000,\r\n"));
	}

	@Test
	public void markersFilterByNetworkAndShowAvailabilityPerNetwork() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		addSite("both-1", "{available:{DriveTheArc:true,EVgo:false}}");
		addSite("l2-1", "{available:{EVgo:true},L2:true}");
		addSite("none-1", "{}");
		// Each availability mix maps to its own icon: both networks available, only the first
		// network available, and an L2 site on the second network.
		assertEquals(Arrays.asList("mappin_both_ok", "mappin_arcok_evgong", "mappin_evgo_l_2_ok"), Arrays.asList(icon("both-01"), icon("both-1"), icon("l2-1")));

		AppRunner.click(activity, R.id.lFilterButton);
		gotIt(activity);
		AppRunner.click(activity, R.id.lFilterButton);
		// none-1 has no network, so it appears in neither filtered list.
		assertEquals(Arrays.asList("arc-01", "arc-02", "arc-03", "both-01", "both-1"), visibleSites());
		AppRunner.click(activity, R.id.lFilterButton);
		assertEquals(Arrays.asList("both-01", "both-1", "evgo-01", "evgo-02", "evgo-03", "l2-1"), visibleSites());

		// With false and a list of ids, only the listed sites stay visible.
		App.siteRepository.setVisibleAllStations(false, new String[] {"arc-02"});
		assertEquals(Arrays.asList("arc-02"), visibleSites());
	}

	@Test
	public void aDiamondTicketBadgesItsSiteOnceValid() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject ticket = new JSONObject().put("ticket_id", 7).put("site_id_to", "evgo-01").put("valid", false)
				.put("time", now).put("expires", now + 86400).put("discount_rate", 100);
		ApiServer.user("driver01").put("diamond_ticket", ticket);
		AppRunner.launchLoggedIn("driver01");
		assertEquals("mappin_evgo_ok", icon("evgo-01"));

		// The ticket object is mutated in place after being put into the user record.
		// getUserOption(null) asks again, and once requests finish, the site's marker carries a
		// badge bitmap.
		ticket.put("valid", true);
		MapController.getUserOption(null);
		AppRunner.awaitRequests();
		assertEquals("bitmap", icon("evgo-01"));
	}

	@Test
	public void discountRateIsReadFromTodayOrTomorrowByHour() throws Exception {
		SiteDiscountRate rates = new SiteDiscountRate();
		// weeklyRates[0] holds today and [1] tomorrow. Hour 25 reads tomorrow's hour 25 − 24 = 1,
		// which gives 100.
		rates.weeklyRates.add(SiteDiscountRate.DayRates.parse(new JSONObject("{hour_list:[{hour:1,rate:0,congestion:0},{hour:23,rate:50,congestion:0}]}")));
		rates.weeklyRates.add(SiteDiscountRate.DayRates.parse(new JSONObject("{hour_list:[{hour:1,rate:100,congestion:0}]}")));
		assertEquals(Arrays.asList(0, 50, 100), Arrays.asList(rates.getTodayRateByHour(1), rates.getTodayRateByHour(23), rates.getTodayRateByHour(25)));
	}

	@Test
	public void socIsTakenOnlyWhenNewerAndDroppedWhenTwoDaysOld() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		TextView soc = activity.findViewById(R.id.tvSoc);
		// An SOC two days old is dropped, so the label still says none has been entered.
		App.setSoc(70, new Date(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals("SOC is not entered", soc.getText().toString());

		long t = System.currentTimeMillis() + 60000;
		// 50 at t is taken. 40 at t − 30 s is older and ignored, and 30 at the same t is not newer
		// and also ignored. Only 20 at t + 1 s replaces it.
		App.setSoc(50, new Date(t));
		App.setSoc(40, new Date(t - 30000));
		App.setSoc(30, new Date(t));
		assertEquals("50%", soc.getText().toString());
		App.setSoc(20, new Date(t + 1000));
		assertEquals("20%", soc.getText().toString());
	}

	@Test
	public void rangeRingsShrinkBy20MilesAndHalfTheRange() throws Exception {
		AppRunner.launchToMap();
		AppRunner.idle(3000); // past the 3 s in which the range is not redrawn after the first camera move
		LatLng centre = new LatLng(37.35, -121.9);
		// With 100 miles at SOC 100, the range in miles equals the SOC.
		AppUtil.setMilesWhenSoc100(100);
		// Each case pairs an SOC with its expected rings, as [outer, holes...] per polygon. E.g.
		// SOC 30 draws a 30-mile ring with a 10-mile hole, plus a 10-mile disc. SOC 101 draws the
		// same rings as 80.
		for (Object[] c : new Object[][] {{15, "[[15]]"}, {30, "[[30, 10], [10]]"}, {80, "[[80, 60], [60, 40], [40]]"}, {101, "[[80, 60], [60, 40], [40]]"}}) {
			App.drivingRange.update((Integer) c[0], centre);
			AppRunner.idle(100);
			List<List<Long>> rings = new ArrayList<>();
			for (Polygon p : App.mMap.getPolygons()) {
				// A ring's radius is the distance to its first point; each polygon lists its outer
				// radius first, then its holes.
				List<Long> radii = new ArrayList<>(Arrays.asList(miles(centre, p.getPoints())));
				p.getHoles().forEach(h -> radii.add(miles(centre, h)));
				rings.add(radii);
			}
			assertEquals("soc " + c[0], c[1], rings.toString());
		}
	}

	// ---- helpers ----

	private static void login(MainActivity activity, String userId) throws Exception {
		// Waits up to 20 s until this user is recorded as logged in and the wizard is hidden.
		AppRunner.loginViaForm(activity, userId, "Charge2go!");
		assertTrue(AppRunner.waitFor(() -> App.isLogined && userId.equals(App.userOption.userId)
				&& !activity.findViewById(R.id.lRootWizard).isShown(), 20000));
	}

	/** Waits for a tutorial, closes it with its own button as its user would, and returns the texts shown with it. */
	private static String gotIt(MainActivity activity) throws Exception {
		View tutorial = activity.findViewById(R.id.lTutorialContainer);
		assertTrue("tutorial shown", AppRunner.waitFor(tutorial::isShown, 20000));
		String texts = AppRunner.shownTexts(activity).toString();
		// The tutorial's own tutorial_button closes it. The texts are read before the click
		// because they disappear afterwards.
		tutorial.findViewWithTag("tutorial_button").performClick();
		AppRunner.idle(1000);
		return texts;
	}

	private static void tap(View view) {
		// Fails when the view is not on screen, so a tap can't reach a hidden control.
		assertTrue(view.isShown());
		view.performClick();
		AppRunner.idle(500);
	}

	/**
	 * The SOC input must already be showing. The value is typed and OK is pressed, with no check
	 * of the result.
	 */
	private static void typeSoc(MainActivity activity, String soc) {
		((EditText) activity.findViewById(R.id.etSoc)).setText(soc);
		AppRunner.click(activity, R.id.tvOK);
	}

	/** A GPS fix, then a moment for the map: it does not redraw the range for 3 s after the camera moves to the car. */
	private static void locate(MainActivity activity, double lat, double lng) {
		AppRunner.locate(activity, lat, lng);
		AppRunner.idle(3000);
	}

	/** driver02 logs in, enters an SOC and passes the range tutorial; then the unread notices show. */
	private static MainActivity noticesShown() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver02");
		gotIt(activity);
		AppRunner.click(activity, R.id.lSOC);
		typeSoc(activity, "50");
		assertTrue(gotIt(activity).contains("Tap here to show how far you can drive on the map."));
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("Free night charging"), 20000));
		return activity;
	}

	/** Drags the notice with this title sideways past its width, as a finger would. */
	private static void swipe(MainActivity activity, String title) {
		drag(activity, title);
		AppRunner.idle(1000);
	}

	/** Drags the notice with this title sideways past its width and lifts the finger; returns the notice, which then slides away. */
	private static View drag(MainActivity activity, String title) {
		ViewGroup container = activity.findViewById(R.id.lInformationContainer);
		ArrayList<View> found = new ArrayList<>();
		container.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		View entry = found.get(0);
		while (((View) entry.getParent()).getParent() != container) entry = (View) entry.getParent();
		long down = SystemClock.uptimeMillis();
		// Down, a move of the row's full width, then up, all sharing one down time, so the row
		// sees a single drag.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 10 + entry.getWidth()}, {MotionEvent.ACTION_UP, 10 + entry.getWidth()}}) {
			entry.dispatchTouchEvent(MotionEvent.obtain(down, down, e[0], e[1], 10, 0));
		}
		return entry;
	}

	private static List<String> visibleSites() {
		// TreeSet gives sorted ids, so the result can be compared with the sorted lists above.
		TreeSet<String> ids = new TreeSet<>();
		for (Map.Entry<String, Site> e : App.siteRepository.getSiteMap().entrySet()) {
			if (e.getValue().getMarker().isVisible()) ids.add(e.getKey());
		}
		return new ArrayList<>(ids);
	}

	/** The marker's icon: its drawable's name, or "bitmap" for a drawn label or ticket badge. */
	private static String icon(String siteId) {
		BitmapDescriptor icon = App.siteRepository.findSiteBySiteId(siteId).getMarker().getIcon();
		// Resource id names distinguish the pins; drawn labels and badges have a bitmap and no
		// resource name.
		return icon.getBitmap() != null ? "bitmap" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon.getResourceId());
	}

	/** A site as the station search would bring it. */
	private static void addSite(String id, String json) throws Exception {
		Site site = new Site(id, new LatLng(37.3, -121.9));
		site.updateByJson(new JSONObject(json));
		App.siteRepository.getSiteMap().put(id, site);
		site.updateMarker();
		// Visibility is reset after the insert, so the added site is counted by the filter tests.
		App.siteRepository.resetVisibilityAllStations();
	}

	private static JSONObject at(long time, double value) throws Exception {
		// The {t, v} shape the server's device record uses for each reading.
		return new JSONObject().put("t", time).put("v", value);
	}

	private static Long miles(LatLng centre, List<LatLng> ring) {
		// Metres to the ring's first point are divided by 1609.34 and rounded, e.g. 48280 m gives
		// 30.
		return Math.round(SphericalUtil.computeDistanceBetween(centre, ring.get(0)) / 1609.34);
	}
}
