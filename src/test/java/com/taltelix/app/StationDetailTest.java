/*
 * Exercises the station detail panel and the charger detail against the stub API server. The
 * covered cases are the network choice at a two-network site and the hourly discount cells with a
 * ticket. Navigation and the dialogs that come before it are covered too. On the charger side, the
 * tests check the history and failure report, coordinate formatting in a German locale, and the
 * login and geofence gates of the report form. Tests edit the stub's JSON through ApiServer.site
 * and ApiServer.user before launching, so the app sees the edited data. resetServer runs first so
 * that these edits do not carry over between tests.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.controller.StationInfoController;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.SiteDiscountRate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

	@Before
	public void resetServer() throws Exception {
		AppRunner.resetServer();
	}

	@Test
	public void siteOfBothNetworksAsksForTheTypeThenShowsItsDetail() throws Exception {
		ApiServer.site("both-01").put("busy", 10000); // full every hour: a 60 min wait
		MainActivity activity = AppRunner.launchToMap();
		// A site with both networks opens a type chooser instead of the detail; the idle gives the
		// chooser time to appear before a type is tapped.
		App.mMap.clickMarker(App.siteRepository.findSiteBySiteId("both-01").getMarker());
		AppRunner.idle(1000);
		AppRunner.click(activity, R.id.lStationTypeEvgo);
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("EVGO-2102"), 10000));
		// The detail lists only the chargers of the chosen network.
		assertFalse(AppRunner.shownTexts(activity).contains("ARC-2101"));
		// For this network type the row of hour slots stays hidden.
		assertFalse(AppRunner.isShown(activity, R.id.lTimeSlotsContainer));
		AppRunner.click(activity, R.id.tvStationInfoCancel);

		App.mMap.clickMarker(App.siteRepository.findSiteBySiteId("both-01").getMarker());
		AppRunner.idle(1000);
		AppRunner.click(activity, R.id.lStationTypeArc);
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("ARC-2101"), 10000));
		List<String> texts = AppRunner.shownTexts(activity);
		assertTrue(texts.containsAll(Arrays.asList("Sunnyvale Town Center Charging", "$0.33/kWh", "$1.40/hour", "Available", "CHADEMO")));
		// All five hour cells show the wait produced by the busy value set at the top.
		assertEquals(5, Collections.frequency(texts, "60 min"));
		AppRunner.click(activity, R.id.tvStationInfoCancel);
		assertTrue(AppRunner.waitFor(() -> !AppRunner.isShown(activity, R.id.lStationInfo), 5000));
	}

	@Test
	public void cellsFollowEachHoursRateAndTheTicketWhileL2OnlyCannotCharge() throws Exception {
		// The hour is truncated to its start; both the rule hours and the ticket time are derived
		// from it.
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		int h = hour.get(Calendar.HOUR_OF_DAY);
		String rule = "{days:[0,1,2,3,4,5,6],from:%d,to:%d,rate:%d}";
		// Two discount rules: rate 100 for the next hour and rate 50 for the hour after. The % 24
		// wraps past midnight, so at h = 23 they cover 0–1 and 1–2.
		ApiServer.site("arc-01").put("discount", new JSONArray("[" + String.format(rule, (h + 1) % 24, (h + 2) % 24, 100) + ","
				+ String.format(rule, (h + 2) % 24, (h + 3) % 24, 50) + "]"));
		ApiServer.site("arc-01").getJSONArray("chargers").getJSONObject(0).put("reservable", false);
		// The ticket runs from the start of this hour to 3599 s later, which is the hour's last
		// second; its discount_rate of 30 is what cell 1 shows.
		ApiServer.user("driver01").put("charging_ticket", new JSONObject(String.format("{site_id:'arc-01',description:'DriveTheArc',"
				+ "time:%d,expires:%d,discount_rate:30,special_discount:false}", hour.getTimeInMillis() / 1000, hour.getTimeInMillis() / 1000 + 3599)));
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.openStation(activity, "arc-01");

		// Cell 0 is the previous hour and cell 1 is this hour, where the ticket applies. Cell 2 is
		// the next hour, where rate 100 shows as Free, and cell 3 is the hour after, at rate 50.
		assertTrue(cell(activity, 0).contains("Charge"));
		assertTrue(cell(activity, 1).contains("30"));
		assertTrue(cell(activity, 2).contains("Free"));
		assertTrue(cell(activity, 3).containsAll(Arrays.asList("50", "%")));
		// While a ticket is held, the schedule's red text is replaced by the cancellation hint.
		assertEquals(activity.getString(R.string.cancel_ticket_message), ((TextView) activity.findViewById(R.id.tvDiscountScheduleRedText)).getText().toString());
		ViewGroup cards = activity.findViewById(R.id.lChargerListContainer);
		assertTrue(cards.getChildAt(0).findViewById(R.id.tvCharge).isEnabled());
		assertFalse(cards.getChildAt(2).findViewById(R.id.tvCharge).isEnabled()); // ARC-0103, L2 only
		assertEquals(activity.getColor(R.color.tomato_two), ((TextView) cards.getChildAt(1).findViewById(R.id.tvChargerStatus)).getCurrentTextColor());

		cellView(activity, 0).performClick(); // the past hour ignores taps
		AppRunner.idle(300);
		assertTrue(AppRunner.dialogTexts().isEmpty());
		// A tap on a future hour, with the user as reset here, ends in the account-link failure
		// dialog.
		cellView(activity, 3).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("EVgo Account Link Failure"), 5000));
	}

	@Test
	public void navigateSendsTheLogAndStartsMapsNavigation() throws Exception {
		// A SOC reading stamped with the current time and value 80, which App.getSoc is awaited to
		// return below.
		ApiServer.user("driver01").put("device", new JSONObject("{SOC:{t:" + System.currentTimeMillis() / 1000 + ",v:80}}"));
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		// The car's fix, needed before the navigation gates let the request through.
		AppRunner.locate(activity, 37.3298, -121.8888);
		assertTrue(AppRunner.waitFor(() -> App.getSoc() == 80, 10000));
		AppRunner.openStation(activity, "arc-01");
		AppRunner.click(activity, R.id.tvStationInfoNav);
		assertTrue(AppRunner.dialogTexts().contains("Navigation with Google Maps"));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);

		assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", intent.getComponent().getClassName());
		// The destination differs from the fix given to locate, so it is taken from the station
		// and not from the car.
		assertTrue(intent.getDataString().contains("daddr=37.3297,-121.8889"));
		// The tap also posted a navigation log, which the stub stored under the user.
		assertEquals("arc-01", ApiServer.user("driver01").getJSONArray("navigation").getJSONObject(0).getString("station_id"));
	}

	@Test
	public void navigationAsksForLoginThenLocationThenSoc() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.openStation(activity, "arc-01");
		AppRunner.click(activity, R.id.tvStationInfoNav);
		assertTrue(AppRunner.dialogTexts().contains("Navigate to the station"));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) activity.findViewById(R.id.etUserId)).setText("driver01");
		((EditText) activity.findViewById(R.id.etPassword)).setText("Charge2go!");
		AppRunner.click(activity, R.id.tvLogin);
		assertTrue(AppRunner.waitFor(() -> App.isLogined && AppRunner.isShown(activity, R.id.tvStationInfoNav), 20000));

		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Turning off both providers makes the location gate fail.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppRunner.click(activity, R.id.tvStationInfoNav);
		assertTrue(AppRunner.dialogTexts().contains("Location Services Setting"));
		// With GPS back on, the location gate passes; this user has no SOC data, so the next gate
		// stops navigation.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppRunner.click(activity, R.id.tvStationInfoNav);
		assertTrue(AppRunner.dialogTexts().contains("SOC Data Error"));
		// None of the gates started a navigation intent.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void chargerDetailShowsHistoryAndSendsAFailureReport() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject charger = ApiServer.site("arc-01").getJSONArray("chargers").getJSONObject(0);
		// Two log entries, one a day old and one an hour old; both must appear in the history.
		charger.put("log", new JSONArray("[{t:" + (now - 86400) + ",result_code:0,result_description:'Accepted'},"
				+ "{t:" + (now - 3600) + ",result_code:2001,result_description:'This charger is offline.'}]"));
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.locate(activity, 37.3298, -121.8888);
		AppRunner.openStation(activity, "arc-01");
		openCharger(activity);
		List<String> texts = AppRunner.shownTexts(activity);
		// The position is shown as degrees, minutes and seconds with one decimal place.
		assertTrue(texts.containsAll(Arrays.asList("ARC-0101", "37°19'46.9\"N 121°53'20.0\"W", "Accepted", "This charger is offline.")));
		ViewPager photos = activity.findViewById(R.id.viewPagerChargerInfo);
		assertEquals(2, photos.getAdapter().getCount()); // a photo of each charger model here: DC and L2
		// The photo loads asynchronously, so the test waits for the drawable.
		assertTrue(AppRunner.waitFor(() -> ((ImageView) photos.getChildAt(0).findViewById(R.id.ivChargerImage)).getDrawable() != null, 10000));

		View send = activity.findViewById(R.id.tvSend);
		assertFalse(send.isEnabled()); // an empty report is refused
		AppRunner.click(activity, R.id.lFailureType);
		((ViewGroup) activity.findViewById(R.id.lSlideListBody)).getChildAt(3).findViewById(R.id.rbItem).performClick();
		AppRunner.click(activity, R.id.tvOK);
		// A type alone keeps Send disabled; a description is needed as well.
		assertFalse(send.isEnabled());
		AppRunner.click(activity, R.id.tvDescription);
		((EditText) activity.findViewById(R.id.editText)).setText("Screen stays blank");
		AppRunner.click(activity, R.id.tvOK);
		assertTrue(send.isEnabled());
		AppRunner.click(activity, R.id.tvSend);
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("Thank You for Your Reporting"), 10000));
		// charger is the stub's own JSONObject, so the report the app posted appears on it.
		JSONObject report = charger.getJSONArray("reports").getJSONObject(0);
		assertEquals("Other Problem", report.getString("type"));
		assertEquals("Screen stays blank", report.getString("message"));
	}

	/** In a comma-decimal locale the charger's position shows with the locale's separator. */
	@Test
	public void chargerPositionShowsInACommaLocale() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.openStation(activity, "arc-01");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The locale changes after the station has opened, so only the charger detail is
			// rendered with a comma separator.
			openCharger(activity);
			assertTrue(AppRunner.shownTexts(activity).contains("37°19'46,9\"N 121°53'20,0\"W"));
		} finally {
			// The default locale is restored in finally so that later tests format numbers as
			// before.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reportFormNeedsLoginAndAFixInsideTheGeofence() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.openStation(activity, "arc-01");
		openCharger(activity);
		// For a guest the report form stays hidden.
		assertFalse(AppRunner.isShown(activity, R.id.lReportForm));
		AppRunner.click(activity, R.id.ivHeaderBack);
		AppRunner.click(activity, R.id.tvStationInfoCancel);

		AppRunner.loginViaForm(activity, "driver01", "Charge2go!");
		assertTrue(AppRunner.waitFor(() -> App.isLogined && !AppRunner.isShown(activity, R.id.lRootWizard), 20000));
		AppRunner.openStation(activity, "arc-01");
		openCharger(activity); // no fix yet: the check fails
		assertFalse(AppRunner.isShown(activity, R.id.lReportForm));
		AppRunner.click(activity, R.id.ivHeaderBack);
		AppRunner.locate(activity, 37.4419, -122.1430); // Palo Alto, outside
		openCharger(activity);
		assertFalse(AppRunner.isShown(activity, R.id.lReportForm));
	}

	@Test
	public void unavailableIsNotAvailableAndRatesPastMidnightComeFromTheNextDay() throws Exception {
		Charger charger = new Charger(null);
		charger.status = "Unavailable";
		// "Unavailable" ends with "Available", so this case shows that isAvailable does not match
		// the status by substring.
		assertFalse(charger.isAvailable());
		charger.status = "Available";
		assertTrue(charger.isAvailable());

		SiteDiscountRate rates = new SiteDiscountRate();
		rates.weeklyRates.add(SiteDiscountRate.DayRates.parse(new JSONObject("{hour_list:[{hour:1,rate:0,congestion:0}]}")));
		rates.weeklyRates.add(SiteDiscountRate.DayRates.parse(new JSONObject("{hour_list:[{hour:1,rate:100,congestion:0}]}")));
		// Hour 1 reads 0 from the first day's list, while hour 25, which is hour 1 past midnight,
		// reads 100 from the second day's list.
		assertEquals(0, rates.getTodayRateByHour(1));
		assertEquals(100, rates.getTodayRateByHour(25));
	}

	private static View cellView(MainActivity activity, int index) {
		// Each index maps to a container id from StationInfoController; the cell is the first
		// child of that container's discount_info_cell.
		View container = activity.findViewById(StationInfoController.DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS[index]);
		return ((ViewGroup) container.findViewById(R.id.discount_info_cell)).getChildAt(0);
	}

	/**
	 * The texts shown inside that hour cell.
	 */
	private static List<String> cell(MainActivity activity, int index) {
		return AppRunner.shownTexts(cellView(activity, index));
	}

	private static void openCharger(MainActivity activity) throws Exception {
		((ViewGroup) activity.findViewById(R.id.lChargerListContainer)).getChildAt(0).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.lHistoryContainer), 10000));
	}
}
