/*
 * Robolectric tests for charger reservations. They seed a reservation for a stub-server user,
 * launch MainActivity, drive the slot list, the reserve and cancel dialogs and the reminder
 * alarms, and then check the server's copy, the armed alarms and the posted notifications. The
 * alarm and notification helpers read Robolectric shadows. fire() and tap() stand in for the
 * device by sending the receiver's broadcast and by handing a notification's intent to the
 * activity. Alarm request codes seen here: 36001 posts the 10-minute reminder, 36002 auto-cancels
 * 20 minutes after the start, and 36000 is a check armed 5 minutes out.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taltelix.app.controller.ReservationListController;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.StationType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReservationTest {
	private static final String MINE = "You have reserved";

	/** Start of the first slot the server lists: the next half hour. */
	private final long slot = now() - now() % 1800 + 1800;

	@Before
	public void resetServer() throws Exception {
		// reserve() writes into the server's user records, so each test needs a fresh server to
		// keep reservations from carrying over.
		AppRunner.resetServer();
	}

	@Test
	public void reserveAFreeSlotAmongTheDaysOfSlots() throws Exception {
		// driver02 holds slot + 3 h to slot + 6 h. Slot index 11 starts at slot + 19800 s, inside
		// that range, which is why the last listed slot reads Reserved and has no click listener.
		reserve("driver02", slot + 3 * 3600, slot + 6 * 3600, 0);
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.locate(activity, 37.35, -121.9);
		AppRunner.openStation(activity, "arc-01");
		openReservations(activity);
		List<View> slots = slots(activity);
		assertEquals(12, slots.size());
		// The first text in the list is a date header: a month abbreviation, an optional dot, the
		// day and a four-digit year.
		assertTrue(AppRunner.shownTexts(activity.findViewById(R.id.reservation_list)).get(0).matches("[A-Z][a-z]{2}\\.? \\d{1,2}, \\d{4}"));
		// A free slot is clickable and shows only its time.
		assertTrue(slots.get(0).hasOnClickListeners() && AppRunner.shownTexts(slots.get(0)).size() == 1);
		assertTrue(!slots.get(11).hasOnClickListeners() && AppRunner.shownTexts(slots.get(11)).contains("Reserved"));

		slots.get(1).performClick();
		assertTrue(AppRunner.waitFor(() -> String.join("\n", AppRunner.dialogTexts()).contains("DRIVEtheARC Downtown San Jose (Charger # ARC-0101)\n"
				+ "Convention Center Garage\n150 W San Carlos St"), 10000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> slots(activity).size() == 12 && AppRunner.shownTexts(slots(activity).get(1)).contains(MINE), 10000));
		assertEquals(slot + 1800, ApiServer.user("driver01").getJSONObject("reservation").getLong("start_ts"));
		// Reserving arms the check, the reminder and the auto-cancel alarms. A string comparison
		// works here because alarms() returns a TreeMap ordered by request code.
		assertTrue(AppRunner.waitFor(() -> alarms(activity).keySet().toString().equals("[36000, 36001, 36002]"), 10000));

		// With the first charger offline, the reopened list has no clickable slot.
		ApiServer.site("arc-01").getJSONArray("chargers").getJSONObject(0).put("status", "Offline");
		AppRunner.click(activity, R.id.ivHeaderBack);
		openReservations(activity);
		assertTrue(slots(activity).stream().noneMatch(View::hasOnClickListeners)); // unavailable
	}

	@Test
	public void myReservationFromTheStatusBoxNavigatesAndCancels() throws Exception {
		reserve("driver01", slot, slot + 1800, 0);
		// Gives the user a SOC reading stamped with the current time.
		ApiServer.user("driver01").put("device", new JSONObject("{SOC:{t:" + now() + ",v:80}}"));
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.locate(activity, 37.35, -121.9);
		openMyReservation(activity);
		assertTrue(AppRunner.shownTexts(activity).containsAll(List.of("DRIVEtheARC Downtown San Jose", "ARC-0101",
				ReservationInfo.convertTimestampToHHMM(slot) + " - " + ReservationInfo.convertTimestampToHHMM(slot + 1800))));
		AppRunner.click(activity, R.id.tvNavigate);
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		// The maps intent carries the station's position as daddr.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("daddr=37.3297,-121.8889"));

		openMyReservation(activity);
		AppRunner.click(activity, R.id.tvCancel);
		assertTrue(AppRunner.dialogTexts().contains("Are you sure you want to cancel your reservation?"));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.reservation_list) && slots(activity).size() == 12
				&& !AppRunner.shownTexts(slots(activity).get(0)).contains(MINE), 10000));
		assertFalse(ApiServer.user("driver01").has("reservation"));
		assertTrue(alarms(activity).isEmpty());
	}

	@Test
	public void reminderAlarmPostsANotificationWhoseTapOpensTheReservation() throws Exception {
		reserve("driver01", slot + 1800, slot + 3600, 0);
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		// Waits for the reminder alarm to be armed before it is triggered.
		assertTrue(AppRunner.waitFor(() -> alarms(activity).containsKey(36001), 10000));
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			// Sends only the reminder's PendingIntent, as the device would when its trigger time
			// comes.
			if (shadowOf(alarm.operation).getRequestCode() == 36001) {
				alarm.operation.send();
			}
		}
		assertTrue(AppRunner.waitFor(() -> notifications(activity).size() == 1, 10000));
		Notification notification = notifications(activity).get(0);
		assertEquals("reservation", notification.getChannelId());
		assertEquals("In 10 minutes, your reservation time will come.", notification.extras.getString(Notification.EXTRA_TEXT));

		tap(activity, notification);
		assertTrue(AppRunner.shownTexts(activity).containsAll(List.of("Your Reservation", "DRIVEtheARC Downtown San Jose", "ARC-0101")));
		assertTrue(notifications(activity).isEmpty());
	}

	@Test
	public void reservingAsksForLoginAndIsRefusedWhileActivatedOrWhenTakenMeanwhile() throws Exception {
		// Status 1 with a start 5 minutes ago is an activated reservation already under way. The
		// app starts logged out, so Reserve first asks for a login.
		reserve("driver01", now() - 300, now() + 1500, 1);
		MainActivity activity = AppRunner.launchToMap();
		AppRunner.locate(activity, 37.35, -121.9);
		AppRunner.openStation(activity, "arc-01");
		cardReserve(activity).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("Charger Reservation"), 5000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) activity.findViewById(R.id.etUserId)).setText("driver01");
		((EditText) activity.findViewById(R.id.etPassword)).setText("Charge2go!");
		AppRunner.click(activity, R.id.tvLogin);
		// Login is done only once the reservation has loaded from the server and the login wizard
		// has closed.
		assertTrue(AppRunner.waitFor(() -> App.isLogined && App.userOption.reservationInfo != null && !AppRunner.isShown(activity, R.id.lRootWizard), 20000));

		openReservations(activity);
		// While the activated reservation exists, reserving any slot is refused.
		slots(activity).get(11).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("Reservation Failure"), 10000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);

		ApiServer.user("driver01").remove("reservation");
		// The server now gives driver02 all 12 slots, but the list on screen still shows index 11
		// as free. The confirm step goes through, and the request then fails.
		reserve("driver02", slot, slot + 12 * 1800, 0);
		slots(activity).get(11).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("Reserve"), 10000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts()
				.contains("Reservation failed. Please check the reservation status and try again."), 10000));
	}

	@Test
	public void slotEndingAtMidnightEndsOnTheNextDay() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.locate(activity, 37.35, -121.9);
		AppRunner.openStation(activity, "arc-01");
		// Builds a list controller for the first ARC charger and injects, by reflection, a server
		// reply with one slot that ends at midnight.
		ReservationListController list = new ReservationListController(
				App.siteRepository.findSiteBySiteId("arc-01").getChargerList(StationType.ARC).get(0));
		Field result = ReservationListController.class.getDeclaredField("jsonResult");
		result.setAccessible(true);
		result.set(list, new JSONObject("{objects:{asset_name:'ARC-0101',reservations:[{date:'2030/12/31',times:[{time:'11:30 PM - 12:00 AM',val:0}]}]}}"));
		list.show(false);
		slots(activity).get(0).performClick();
		assertTrue(AppRunner.waitFor(() -> String.join("", AppRunner.dialogTexts()).contains("Dec. 31, 2030 from 11:30 pm through 12:00 am"), 10000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
		JSONObject user = ApiServer.user("driver01");
		assertTrue(AppRunner.waitFor(() -> user.has("reservation"), 10000));
		JSONObject reservation = user.getJSONObject("reservation");
		// An end read on the same day would sit 23.5 h before the start (difference -84600). The
		// expected 1800 shows that the end is taken on the next day.
		assertEquals(1800, reservation.getLong("end_ts") - reservation.getLong("start_ts"));
	}

	@Test
	public void alarmsFollowTheReservationsState() throws Exception {
		MainActivity activity = AppRunner.launchToMap();
		ReservationInfo info = new ReservationInfo();
		info.stationId = "st-0101";
		// The start is 5 minutes away, so the auto-cancel falls at 5 + 20 = 25 minutes from now.
		// The reminder at start - 10 would be 5 minutes in the past, so it is not armed.
		info.startTs = now() + 300; // the 10-minute reminder is already past
		App.userOption.reservationInfo = info;
		ReservationInfo.setupNotification(activity, ReservationInfo.NotificationMode.Reservation);
		assertEquals("{36000=5, 36002=25}", alarms(activity).toString());

		info.status = 1;
		// An activation started 10 minutes ago, so the alarms at 20, 24 and 25 minutes from now
		// fall 30, 34 and 35 minutes after the start.
		info.startTs = now() - 600;
		ReservationInfo.setupNotification(activity, ReservationInfo.NotificationMode.Activation);
		assertEquals("{36000=5, 36003=20, 36004=24, 36005=25}", alarms(activity).toString());
		ReservationInfo.setupNotification(activity, ReservationInfo.NotificationMode.Cancel);
		assertTrue(alarms(activity).isEmpty());
	}

	@Test
	public void reminderIsHeldWhileChargingAutoCancelDropsTheReservationAndTheCheckReArms() throws Exception {
		reserve("driver01", now() - 300, now() + 1500, 1);
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		// The reservation is activated, so the reminder posts no notification.
		fire(activity, 36001);
		assertTrue(notifications(activity).isEmpty());

		// The auto-cancel clears the local reservation and every alarm, and then posts its notice.
		fire(activity, 36002);
		assertNull(App.userOption.reservationInfo);
		assertTrue(alarms(activity).isEmpty());
		assertEquals("Your charge reservation has been canceled.", notifications(activity).get(0).extras.getString(Notification.EXTRA_TEXT));
		tap(activity, notifications(activity).get(0));
		assertTrue(AppRunner.dialogTexts().contains("As the reservation time has passed 20 minutes, your charge reservation has been automatically canceled."));

		// Firing the check loads the reservation the server still holds, yet only 36000 is armed
		// again.
		fire(activity, 36000); // reloads the reservation the server still holds and re-arms only itself
		assertEquals("{36000=5}", alarms(activity).toString());
	}

	/**
	 * Whole seconds, the unit of the server's start_ts and end_ts.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static void reserve(String userId, long start, long end, int status) throws Exception {
		// Status 0 is a plain booking and 1 an activated one. The site, charger and asset are
		// always those of arc-01.
		ApiServer.user(userId).put("reservation", new JSONObject(String.format("{site_id:'arc-01',charger_id:'st-0101',asset_id:'ARC-0101',"
				+ "station_name:'DRIVEtheARC Downtown San Jose',start_ts:%d,end_ts:%d,status:%d}", start, end, status)));
	}

	private static View cardReserve(MainActivity activity) {
		// The Reserve button of the first charger card on the station screen.
		return ((ViewGroup) activity.findViewById(R.id.lChargerListContainer)).getChildAt(0).findViewById(R.id.tvReserve);
	}

	/** Taps Reserve on the first charger card and passes the one-time notice. */
	private static void openReservations(MainActivity activity) throws Exception {
		cardReserve(activity).performClick();
		// A notice titled Reservation appears before the slot list, and it is confirmed here.
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialogTexts().contains("Reservation"), 10000));
		AppRunner.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** From the map's status box through the station and its reservations to my slot. */
	private static void openMyReservation(MainActivity activity) throws Exception {
		((ViewGroup) activity.findViewById(R.id.status_box_container)).getChildAt(0).performClick();
		ViewGroup cards = activity.findViewById(R.id.lChargerListContainer);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.lStationInfo) && cards.getChildCount() > 0, 10000));
		openReservations(activity);
		// The user's own slot is the first one, since the tests that use this reserve at slot.
		slots(activity).get(0).performClick();
		// Lets the reservation detail view appear before the caller reads it.
		AppRunner.idle(300);
	}

	private static List<View> slots(MainActivity activity) {
		List<View> slots = new ArrayList<>();
		ViewGroup list = activity.findViewById(R.id.reservation_list);
		// The null check yields an empty list when the reservation list is not on screen.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			// Only rows with a time view are slots, so the date header rows are skipped.
			if (list.getChildAt(i).findViewById(R.id.tvTime) != null) {
				slots.add(list.getChildAt(i));
			}
		}
		return slots;
	}

	/** Armed alarms: request code -> minutes from now. */
	private static Map<Integer, Long> alarms(MainActivity activity) {
		Map<Integer, Long> alarms = new TreeMap<>();
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			// The trigger time and elapsedRealtime share one clock. Their difference is rounded to
			// whole minutes, so small delays in the test do not change the value.
			alarms.put(shadowOf(alarm.operation).getRequestCode(), Math.round((alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 60000.0));
		}
		return alarms;
	}

	private static List<Notification> notifications(MainActivity activity) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The device delivers an alarm's broadcast to the receiver the manifest registers. */
	private static void fire(MainActivity activity, int requestCode) throws Exception {
		// START_TS is set to now, as the alarm's own intent would carry it.
		activity.sendBroadcast(new Intent(activity, AlarmBroadcastReceiver.class).putExtra("REQ_CD", requestCode).putExtra("START_TS", now()));
		// The condition is never true, so this waits the full 1500 ms and ignores the result.
		AppRunner.waitFor(() -> false, 1500); // lets the receiver's own request come back
	}

	/** Tapping a notification brings its intent to the running single-top activity. */
	private static void tap(MainActivity activity, Notification notification) {
		// The intent saved in the notification's PendingIntent is the one a tap would deliver.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// Delivered through onNewIntent because the activity is already running.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
		AppRunner.idle(500);
	}
}
