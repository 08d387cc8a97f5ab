/*
 * Drives each screen reached from the navigation drawer, logged out and logged in, against the
 * test API server, which is reset before every test. Tests reach screens the way a user would:
 * menu opens the drawer and taps a NavigationMenuItemView found by walking the view tree, and
 * loggedIn signs in through the form first. Many tests change the server's JSON before launching,
 * so the screen shows known values: a ticket for the current hour, navigation histories of a set
 * length, or congestion fixed to exact numbers by exactCongestionToday. The screens covered are
 * tickets and ticket history, navigation history with paging, station status with weekly charts,
 * the discount timetable, help, about, legal pages and settings. The helper held walks the whole
 * fragment tree so that tests can count leftover fragments.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.taltelix.app.fragment.TicketFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	@Before
	public void resetServer() throws Exception {
		// Each test changes server data, so the reset keeps those changes out of the next test.
		AppRunner.resetServer();
	}

	@Test
	public void loggedOutLoginItemsAreGreyedAndRefused() throws Exception {
		MainActivity a = AppRunner.launchToMap();
		AppRunner.click(a, R.id.ivMenu);
		NavigationView nav = a.findViewById(R.id.nav_view);
		// titleColor takes the last foreground span on the title. Logged out, the ticket and
		// history items carry the drawer_item_gray_out colour, while help carries plain grey.
		assertEquals(a.getColor(R.color.drawer_item_gray_out), titleColor(nav, R.id.nav_my_ticket));
		assertEquals(a.getColor(R.color.drawer_item_gray_out), titleColor(nav, R.id.nav_navigation_history));
		assertEquals(android.graphics.Color.GRAY, titleColor(nav, R.id.nav_help));
		// A greyed item refuses the tap: the ticket tabs never appear and the drawer stays open.
		tap(a, R.id.nav_my_ticket);
		assertFalse(AppRunner.isShown(a, R.id.tvTypePast));
		assertTrue(App.navigationDrawerController.isOpen());
		tap(a, R.id.nav_help);
		assertTrue(AppRunner.isShown(a, R.id.lMail));
		// Help still opens, but its mail row is drawn at half opacity, and a click on it starts no
		// activity.
		assertEquals(0.5f, a.findViewById(R.id.lMail).getAlpha(), 0);
		a.findViewById(R.id.lMail).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void myTicketsShowCurrentPastAndHistoryDetail() throws Exception {
		// Seconds truncated to the start of the hour, e.g. 7300 s becomes 7200 s, so that with
		// expires at hour + 3599 the ticket is valid for the whole current hour.
		long hour = System.currentTimeMillis() / 1000 / 3600 * 3600;
		ApiServer.user("driver01").put("charging_ticket", new JSONObject().put("site_id", "arc-01").put("description", "DriveTheArc")
				.put("time", hour).put("expires", hour + 3599).put("discount_rate", 50).put("special_discount", false));
		MainActivity a = loggedIn();
		menu(a, R.id.nav_my_ticket);
		List<String> current = AppRunner.shownTexts(a);
		// The screen shows the site's station name, not the ticket's description field.
		assertTrue(current.toString(), current.contains("Check-in Ticket") && current.contains("DRIVEtheARC Downtown San Jose"));

		AppRunner.click(a, R.id.tvTypePast);
		ViewGroup rows = a.findViewById(R.id.lTicketHistoryContainer);
		// Past rows arrive asynchronously; two rows are expected from the server's default history
		// for this user.
		assertTrue(AppRunner.waitFor(() -> rows.getChildCount() == 2, 5000));
		TicketTest.passTutorials(a);
		openRow(a, rows, 1, "Ticket History");
		assertEquals("DRIVEtheARC Downtown San Jose", text(a, R.id.tvHistoryStationName));
		// The detail's mini map is found through the fragment tree and has two markers.
		assertEquals(2, miniMap(a).getMarkers().size());

		// leaving the detail and the tabs leaves no map or ticket of theirs behind
		AppRunner.click(a, R.id.ivHeaderBack);
		// SupportMapFragment instances are counted across nested fragments. After going back, only
		// the main map's fragment may remain, so the detail's map fragment was removed.
		assertEquals("the main map's only", 1L, held(a, SupportMapFragment.class));
		AppRunner.click(a, R.id.tvTypeCurrent);
		AppRunner.click(a, R.id.tvTypePast);
		AppRunner.click(a, R.id.tvTypeCurrent);
		// Switching tabs back and forth must not pile up ticket fragments; exactly one remains.
		assertEquals(1L, held(a, TicketFragment.class));
	}

	@Test
	public void pastTicketsShowAnUnknownTypeAndOutliveLeavingTheirTab() throws Exception {
		// Appends a recent history entry whose type the app does not know. Its minutes field of 10
		// is the text looked for at the end.
		ApiServer.user("driver01").getJSONArray("history").put(new JSONObject().put("t", System.currentTimeMillis() / 1000 - 60)
				.put("site_id", "arc-02").put("description", "DriveTheArc").put("type", "promotion").put("state", "used")
				.put("rate", 20).put("minutes", 10).put("kwh", 5.2).put("cost", 1.5));
		MainActivity a = loggedIn();
		menu(a, R.id.nav_my_ticket);
		// the history comes back only after its tab has been left
		synchronized (ApiServer.class) {
			AppRunner.click(a, R.id.tvTypePast);
			AppRunner.click(a, R.id.tvTypeCurrent);
		}
		// Lets the held-back request finish before the past tab is opened again, so the late
		// answer must still reach the rows.
		AppRunner.awaitRequests();
		AppRunner.click(a, R.id.tvTypePast);
		ViewGroup rows = a.findViewById(R.id.lTicketHistoryContainer);
		// "10 min" comes from the minutes field of the appended entry, so its row was rendered
		// despite the unknown type.
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(rows).contains("10 min"), 5000));
	}

	@Test
	public void pastTicketsPageByMonth() throws Exception {
		MainActivity a = loggedIn();
		menu(a, R.id.nav_my_ticket);
		AppRunner.click(a, R.id.tvTypePast);
		ViewGroup rows = a.findViewById(R.id.lTicketHistoryContainer);
		assertTrue(AppRunner.waitFor(() -> rows.getChildCount() > 0, 5000));
		TicketTest.passTutorials(a);
		ViewPager months = a.findViewById(R.id.vpTicketHistoryPastMonths);
		// opens on the latest month; tapping the earlier month's label pages back to it
		assertEquals(1, months.getCurrentItem());
		assertEquals("$3.22", text(a, R.id.tvTicketHistoryTotal));
		assertEquals(2, rows.getChildCount());
		// monthLabel matches the page by its month-tagged text and fails the test when no page has
		// that label.
		monthLabel(months, "2026/11").performClick();
		AppRunner.idle(1000);
		// Paging back leaves one row in the list. Its ticket shows Canceled in the cost field,
		// which matches a $0.00 month total.
		assertEquals(1, rows.getChildCount());
		assertEquals("$0.00", text(a, R.id.tvTicketHistoryTotal));
		assertEquals("Canceled", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTicketHistoryChargeCost)).getText().toString());
	}

	@Test
	public void navigationHistoryRowOpensDetailWithMap() throws Exception {
		// Twenty navigations, enough for two full pages of 10.
		ApiServer.user("driver01").put("navigation", navigations(20));
		MainActivity a = loggedIn();
		menu(a, R.id.nav_navigation_history);
		// count returns -1 until the container exists, so this wait also covers the screen
		// opening. The first page holds 10 rows.
		assertTrue(AppRunner.waitFor(() -> count(a, R.id.lHistoryBoxContainer) == 10, 5000));
		ViewGroup rows = a.findViewById(R.id.lHistoryBoxContainer);
		// Row 0 is the newest navigation, i = 1 in navigations, so its SOC is 40 + 1 = 41.
		assertEquals("SOC 41%", ((TextView) rows.getChildAt(0).findViewById(R.id.tvHistorySoc)).getText().toString());
		TicketTest.passTutorials(a);
		// the row opens while the next page is on its way, and keeps its detail when that page comes back
		a.findViewById(R.id.scrollViewHistory).scrollTo(0, rows.getBottom());
		openRow(a, rows, 0, "Navigation History Detail");
		// Once the second page has arrived, the open detail must still show its own address and a
		// map with two markers.
		AppRunner.awaitRequests();
		assertEquals("150 W San Carlos St, San Jose, CA 95113", text(a, R.id.tvHistoryDetailAddressLine2));
		assertEquals(2, miniMap(a).getMarkers().size());
	}

	@Test
	public void navigationHistoryLoadsPagesUntilAShortOne() throws Exception {
		ApiServer.user("driver01").put("navigation", navigations(20));
		MainActivity a = loggedIn();
		menu(a, R.id.nav_navigation_history);
		assertTrue(AppRunner.waitFor(() -> count(a, R.id.lHistoryBoxContainer) == 10, 5000));
		TicketTest.passTutorials(a);
		ViewGroup rows = a.findViewById(R.id.lHistoryBoxContainer);
		View scroll = a.findViewById(R.id.scrollViewHistory);
		// a full page arms loading at the end; the next page starts a second before its last row
		scroll.scrollTo(0, rows.getBottom());
		assertTrue(AppRunner.waitFor(() -> rows.getChildCount() == 20, 5000));
		// Row 19 is the oldest of the 20 entries, i = 20, so its SOC is 40 + 20 = 60.
		assertEquals("SOC 60%", ((TextView) rows.getChildAt(19).findViewById(R.id.tvHistorySoc)).getText().toString());
		// the empty page after it ends loading, even once the server has an older navigation
		scroll.scrollTo(0, rows.getBottom());
		AppRunner.idle(2000);
		AppRunner.awaitRequests();
		// After the empty third page, the server is given 21 entries, one older than any shown.
		// Scrolling up and down again must not fetch it, because loading stays ended.
		ApiServer.user("driver01").put("navigation", navigations(21));
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, rows.getBottom());
		// waitFor returns false when the condition never holds within 2 s, so the row count stayed
		// at 20.
		assertFalse(AppRunner.waitFor(() -> rows.getChildCount() > 20, 2000));
	}

	@Test
	public void stationStatusListOpensWeeklyTabs() throws Exception {
		MainActivity a = loggedIn();
		menu(a, R.id.nav_station_status);
		ViewGroup list = a.findViewById(R.id.lStationsList);
		// Seven stations are expected from the server's default site list.
		assertTrue(AppRunner.waitFor(() -> list != null && list.getChildCount() == 7, 5000));
		TicketTest.passTutorials(a);
		View first = list.getChildAt(0);
		assertEquals("DRIVEtheARC Downtown San Jose", ((TextView) first.findViewById(R.id.tvStationName)).getText().toString());
		// The first row shows a charger count of x2. Its two graph containers hold 2 and 3
		// children, built from the server's congestion data.
		assertEquals("x2", ((TextView) first.findViewById(R.id.tvChargerCount)).getText().toString());
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.lCongestionGraphNow)).getChildCount());
		assertEquals(3, ((ViewGroup) first.findViewById(R.id.lCongestionGraph3)).getChildCount());

		first.performClick();
		ViewGroup days = a.findViewById(R.id.lWeeklyHeader);
		assertTrue(AppRunner.waitFor(() -> days != null && days.getChildCount() == 7, 5000));
		TicketTest.passTutorials(a);
		assertEquals("Station Occupancy Rate Chart", text(a, R.id.tvHeaderTitle));
		// The weekly view ends on today: the month header ends with this year, and the last of the
		// seven day headers shows today's day of month.
		assertTrue(text(a, R.id.tvMonthYear).endsWith(String.valueOf(LocalDate.now().getYear())));
		assertEquals(String.valueOf(LocalDate.now().getDayOfMonth()), ((TextView) days.getChildAt(6).findViewById(R.id.tvDate)).getText().toString());
		AppRunner.click(a, R.id.tvTypeSummary);
		// The summary tab empties the month header, and its first column is labelled Sun.
		assertTrue(AppRunner.waitFor(() -> "".equals(text(a, R.id.tvMonthYear)), 5000));
		assertEquals("Sun", ((TextView) days.getChildAt(0).findViewById(R.id.tvDay)).getText().toString());
		AppRunner.click(a, R.id.ivHeaderBack);
		// Going back returns to the list, which still holds all seven stations.
		assertEquals(7, ((ViewGroup) a.findViewById(R.id.lStationsList)).getChildCount());
	}

	@Test
	public void weeklyCellsAreColouredByCongestionBand() throws Exception {
		// The targets sit on each side of the band edges 25, 50 and 75, plus the extremes 0 and
		// 100. The expected colours below show the bands: under 25 none, 25–49 low, 50–74 mid, 75
		// and up high.
		int[] targets = {24, 25, 49, 50, 74, 75, 0, 100};
		exactCongestionToday("arc-01", targets);
		MainActivity a = loggedIn();
		menu(a, R.id.nav_station_status);
		ViewGroup list = a.findViewById(R.id.lStationsList);
		assertTrue(AppRunner.waitFor(() -> list != null && list.getChildCount() == 7, 5000));
		TicketTest.passTutorials(a);
		list.getChildAt(0).performClick();
		ViewGroup body = a.findViewById(R.id.lWeeklyCongestionBody);
		assertTrue(AppRunner.waitFor(() -> body != null && body.getChildCount() == 7, 5000));
		// Column 6 is today, since the week ends on today.
		ViewGroup today = (ViewGroup) body.getChildAt(6);
		int none = 0, low = a.getColor(R.color.congestion_weekly_25_50), mid = a.getColor(R.color.congestion_weekly_50_75), high = a.getColor(R.color.congestion_weekly_75_100);
		int[] expected = {none, low, low, mid, mid, high, none, high};
		for (int h = 0; h < targets.length; h++) {
			ViewGroup cell = (ViewGroup) today.getChildAt(h);
			// A cell counts as uncoloured (0) when it has no child, or when its child does not
			// fill the cell's height. Otherwise the child's background colour is compared.
			View box = cell.getChildCount() == 0 ? null : cell.getChildAt(0);
			int colour = box == null || box.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT ? none : ((ColorDrawable) box.getBackground()).getColor();
			assertEquals("hour " + h + " at " + targets[h], expected[h], colour);
		}
	}

	@Test
	public void discountTimetableShowsTodayAndTomorrow() throws Exception {
		MainActivity a = AppRunner.launchToMap();
		openTimetable(a);
		ViewGroup table = a.findViewById(R.id.lDiscountTimeTable);
		// Four rows, one for each of the stations checked next.
		assertEquals(4, table.getChildCount());
		List<String> texts = AppRunner.shownTexts(a);
		assertTrue(texts.toString(), texts.containsAll(List.of("DRIVEtheARC Downtown San Jose", "DRIVEtheARC Santa Clara", "DRIVEtheARC Milpitas",
				"Sunnyvale Town Center Charging")));
		ViewGroup row = (ViewGroup) table.getChildAt(0);
		// Child 23 is the last hour of the day; its hyphen-tagged text reads Free under the
		// server's default schedule.
		assertEquals("Free", ((TextView) row.getChildAt(23).findViewWithTag("hyphen")).getText().toString());
		// Exactly one cell on today's page shows the current-hour line; after paging to tomorrow,
		// none does.
		assertEquals(1, currentLines(row));

		ViewPager dates = a.findViewById(R.id.vpDiscountTimetableDates);
		dates.getChildAt(1).performClick();
		AppRunner.idle(1000);
		assertEquals(1, dates.getCurrentItem());
		assertEquals(0, currentLines(row));
		assertEquals("Free", ((TextView) row.getChildAt(23).findViewWithTag("hyphen")).getText().toString());
	}

	@Test
	public void timetableCellsShowRateCongestionAndPastHours() throws Exception {
		int[] targets = {24, 25, 49, 50, 74, 75, 0, 100};
		exactCongestionToday("arc-01", targets);
		// Rate 100 applies from hour 0 up to 8 and rate 30 from 16 up to 24, leaving hours 8–15
		// without a discount. So hours 0–7 read Free, hour 12 reads "-", and hour 20 shows the
		// number 30 with its hyphen hidden.
		site("arc-01").put("discount", new JSONArray()
				.put(new JSONObject().put("days", new JSONArray("[0,1,2,3,4,5,6]")).put("from", 0).put("to", 8).put("rate", 100))
				.put(new JSONObject().put("days", new JSONArray("[0,1,2,3,4,5,6]")).put("from", 16).put("to", 24).put("rate", 30)));
		MainActivity a = AppRunner.launchToMap();
		openTimetable(a);
		ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.lDiscountTimeTable)).getChildAt(0);
		// The colours follow the same band edges as the weekly chart: 0 and 24 share the first
		// colour, 25 and 49 the second, 50 and 74 the third, and 75 and 100 the fourth.
		int[] expected = {0xffffffff, 0xffffe4db, 0xffffe4db, 0xffffc0ad, 0xffffc0ad, 0xffff8a66, 0xffffffff, 0xffff8a66};
		for (int h = 0; h < targets.length; h++) {
			View cell = row.getChildAt(h);
			assertEquals("hour " + h + " at " + targets[h], expected[h], ((ColorDrawable) cell.findViewWithTag("congestion").getBackground()).getColor());
			assertEquals("Free", ((TextView) cell.findViewWithTag("hyphen")).getText().toString());
		}
		assertEquals("-", ((TextView) row.getChildAt(12).findViewWithTag("hyphen")).getText().toString());
		assertFalse(row.getChildAt(12).findViewWithTag("discount_rate_container").isShown());
		assertEquals("30", ((TextView) row.getChildAt(20).findViewWithTag("discount_rate")).getText().toString());
		assertFalse(row.getChildAt(20).findViewWithTag("hyphen").isShown());
		// Hours before the current one are faded to alpha 0.2, and the rest stay at 1. From hour
		// 16 the faded view is the rate container, earlier it is the hyphen text. Only the current
		// hour shows its line.
		int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (int h = 0; h < 24; h++) {
			View cell = row.getChildAt(h);
			View shown = cell.findViewWithTag(h >= 16 ? "discount_rate_container" : "hyphen");
			assertEquals("hour " + h, h < now ? 0.2f : 1f, shown.getAlpha(), 0);
			assertEquals("hour " + h, h == now, cell.findViewWithTag("current_line").isShown());
		}
	}

	@Test
	public void timetableOpenedInTheFirstHourStopsScrollingToIt() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now half past midnight
		int offset = (int) (1800000 - System.currentTimeMillis() % 86400000L);
		// An offset below −12 h is moved forward by a day. E.g. at 14:00 UTC the offset is 1800000
		// − 50400000 = −48600000, which becomes 37800000 (+10:30), and local time is still 00:30.
		TimeZone.setDefault(new SimpleTimeZone(offset < -43200000 ? offset + 86400000 : offset, "Midnight"));
		try {
			MainActivity a = AppRunner.launchToMap();
			openTimetable(a);
			// Checks that the shifted zone really puts the clock in hour 0.
			assertEquals(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			AppRunner.click(a, R.id.ivHeaderBack);
			AppRunner.idle(1000);
			// Samples the main looper 10 times, 100 ms apart. A step counts as busy when a task is
			// due within the next 100 ms, so busy on all 10 steps means something still
			// reschedules itself every 100 ms after the timetable closed.
			int busySteps = 0;
			for (int step = 0; step < 10; step++) {
				AppRunner.idle(100);
				long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
				if (next > 0 && next <= SystemClock.uptimeMillis() + 100) busySteps++;
			}
			assertTrue("the closed timetable still scrolls every 100 ms", busySteps < 10);
		} finally {
			// The default zone is process-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void helpAndAboutPagesStartTheirIntents() throws Exception {
		MainActivity a = loggedIn();
		menu(a, R.id.nav_help);
		AppRunner.click(a, R.id.lFAQ);
		// Each help row starts an activity, which Robolectric records instead of launching.
		assertEquals("https://www.voltroute.example/#sec-faq", shadowOf(a).getNextStartedActivity().getDataString());
		AppRunner.click(a, R.id.lMail);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:android-support@voltroute.example", mail.getDataString());
		AppRunner.click(a, R.id.ivHeaderBack);

		menu(a, R.id.nav_about);
		// The about screen's version text is built from the build's VERSION_NAME.
		assertEquals("Version. " + BuildConfig.VERSION_NAME, text(a, R.id.tvVersion));
		AppRunner.click(a, R.id.tvLinkLegal);
		ViewGroup items = a.findViewById(R.id.lMenuContainer);
		// The legal list has three items. The third opens the in-app license text, and the first
		// starts a browser intent for the terms URL string resource.
		assertEquals(3, items.getChildCount());
		items.getChildAt(2).performClick();
		AppRunner.idle(500);
		assertEquals("Software License", text(a, R.id.tvHeaderTitle));
		assertTrue(text(a, R.id.tvLegalText).startsWith("Open-source software used in this app"));
		AppRunner.click(a, R.id.ivHeaderBack);
		((ViewGroup) a.findViewById(R.id.lMenuContainer)).getChildAt(0).performClick();
		assertEquals(a.getString(R.string.url_terms_of_service), shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsApplyOnCloseAndClearFlags() throws Exception {
		MainActivity a = loggedIn();
		// Registers a recognition service with the package manager so the device appears to have
		// speech recognition, which is when the search-box mic is expected to be visible.
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		shadowOf(a.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(a.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		View mic = a.findViewById(R.id.ivMicInSearchBox);
		assertEquals(View.VISIBLE, mic.getVisibility());

		menu(a, R.id.nav_setting);
		choose(a, R.string.key_speech_setting, "Always listening");
		// The new speech setting takes effect only when settings close: right after the choice the
		// mic is still visible.
		assertEquals(View.VISIBLE, mic.getVisibility());
		AppRunner.click(a, R.id.ivHeaderBack);
		AppRunner.idle(1000);
		// Always listening hides the search-box mic and leaves the speech controller running.
		assertEquals(View.INVISIBLE, mic.getVisibility());
		assertTrue(App.speechController.isRunning());

		menu(a, R.id.nav_setting);
		choose(a, R.string.key_speech_setting, "Off");
		AppRunner.click(a, R.id.ivHeaderBack);
		AppRunner.idle(1000);
		assertEquals(View.INVISIBLE, mic.getVisibility());
		// Off stops the controller, and the mic stays hidden.
		assertFalse(App.speechController.isRunning());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// KEY_LIST_BY_USER holds per-user flags as user:key strings. It is not empty here because
		// tutorials have already been passed.
		assertFalse(prefs.getStringSet("KEY_LIST_BY_USER", Set.of()).isEmpty());
		menu(a, R.id.nav_setting);
		choose(a, R.string.key_soc_get_interval, "");
		// An empty value confirmed for the SOC interval leaves the stored interval at 3.
		assertEquals(3, prefs.getInt(a.getString(R.string.key_soc_get_interval), -1));
		choose(a, R.string.key_clear_user_flag, "OK");
		assertTrue(prefs.getStringSet("KEY_LIST_BY_USER", Set.of()).isEmpty());
		choose(a, R.string.key_clear_all_flag, "OK");
		// Clearing all flags leaves only the two ENCRYPTED_ keys in the preferences.
		assertEquals(Set.of("ENCRYPTED_USER_ID", "ENCRYPTED_PASSWORD"), prefs.getAll().keySet());
	}

	/** Taps the preference with the key, then the dialog's entry or button with the label; a dialog's text field gets the label typed in first. */
	private static void choose(MainActivity a, int key, String label) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// The preference key is compared with the string resource, and every matching position
			// is clicked, since the loop does not stop at the first match.
			if (list.getItemAtPosition(i) instanceof Preference && a.getString(key).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		AppRunner.idle(500);
		// Robolectric keeps the latest shown AlertDialog. With a list, only an entry whose text
		// equals the label is clicked, so an unknown label leaves the dialog open.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog.getListView() != null) {
			ListView entries = dialog.getListView();
			for (int i = 0; i < entries.getCount(); i++) {
				if (label.equals(entries.getItemAtPosition(i).toString())) entries.performItemClick(null, i, i);
			}
		} else {
			if (dialog.findViewById(android.R.id.edit) != null) ((TextView) dialog.findViewById(android.R.id.edit)).setText(label);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		AppRunner.idle(500);
	}

	// --- helpers

	/** Opens the drawer with ivMenu and taps the item, as the user would, then passes any first-use tutorial. */
	static void menu(MainActivity a, int itemId) throws Exception {
		AppRunner.click(a, R.id.ivMenu);
		tap(a, itemId);
		AppRunner.idle(1000);
		TicketTest.passTutorials(a);
	}

	/** Opens the discount timetable once the map's discount rates have come back, as it shows nothing before. */
	private static void openTimetable(MainActivity a) throws Exception {
		assertTrue(AppRunner.waitFor(() -> !App.discountRateRepository.getDates().isEmpty(), 10000));
		menu(a, R.id.nav_discount_timetable);
	}

	/**
	 * Fails unless the drawer item is on screen, so a tap can't land on an item inside a closed
	 * drawer.
	 */
	private static void tap(MainActivity a, int itemId) {
		View item = find(a.findViewById(R.id.nav_view), itemId);
		assertTrue("drawer item shown", item != null && item.isShown());
		item.performClick();
		AppRunner.idle(1000);
	}

	/**
	 * Depth-first search for the NavigationMenuItemView whose menu item has this id. Returns null
	 * when the tree has none.
	 */
	private static View find(View v, int itemId) {
		if (v instanceof NavigationMenuItemView && ((NavigationMenuItemView) v).getItemData().getItemId() == itemId) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), itemId);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Requires a Spanned title with at least one ForegroundColorSpan; the last span returned is
	 * the one read.
	 */
	private static int titleColor(NavigationView nav, int itemId) {
		CharSequence title = nav.getMenu().findItem(itemId).getTitle();
		ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
		return spans[spans.length - 1].getForegroundColor();
	}

	/**
	 * Launches to the map, gives a GPS fix, logs in through the form, then waits up to 20 s for
	 * the login and user id to be recorded and the wizard to be hidden.
	 */
	static MainActivity loggedIn() throws Exception {
		MainActivity a = AppRunner.launchToMap();
		AppRunner.locate(a, 37.3382, -121.8863);
		AppRunner.loginViaForm(a, "driver01", "Charge2go!");
		assertTrue(AppRunner.waitFor(() -> App.isLogined && App.userOption.userId != null
				&& !a.findViewById(R.id.lRootWizard).isShown(), 20000));
		TicketTest.passTutorials(a);
		return a;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a list row and checks the screen it opens. */
	private static void openRow(MainActivity a, ViewGroup rows, int index, String title) {
		rows.getChildAt(index).performClick();
		AppRunner.idle(1000);
		assertEquals(title, text(a, R.id.tvHeaderTitle));
	}

	private static View monthLabel(ViewPager months, String period) {
		for (int i = 0; i < months.getChildCount(); i++) {
			if (((TextView) months.getChildAt(i).findViewWithTag("month")).getText().toString().equals(period)) return months.getChildAt(i);
		}
		throw new AssertionError("no month " + period);
	}

	/** The fragments the activity holds, its fragments' own ones included. */
	private static List<Fragment> held(MainActivity a) {
		List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
		for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).getChildFragmentManager().getFragments());
		return all;
	}

	private static long held(MainActivity a, Class<?> type) {
		return held(a).stream().filter(type::isInstance).count();
	}

	/**
	 * Takes the fragment placed in lMapHistoryDetail and asks for its map asynchronously. The
	 * one-element array lets the callback hand the map back, and the wait accepts only a map that
	 * already has markers.
	 */
	private static GoogleMap miniMap(MainActivity a) throws Exception {
		GoogleMap[] map = new GoogleMap[1];
		held(a).stream().filter(f -> f.getId() == R.id.lMapHistoryDetail).map(SupportMapFragment.class::cast).findFirst().get().getMapAsync(m -> map[0] = m);
		assertTrue(AppRunner.waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 3000));
		return map[0];
	}

	/** Navigations as the app logs them, one an hour back from now; the newest has SOC 41. */
	private static JSONArray navigations(int count) throws Exception {
		JSONArray nav = new JSONArray();
		long now = System.currentTimeMillis() / 1000;
		for (int i = count; i >= 1; i--) {
			// Times are strings of seconds with six fractional zeros. i = count is the oldest
			// entry, count hours back with SOC 40 + count, e.g. 60 for count 20.
			nav.put(new JSONObject().put("time", (now - i * 3600) + ".000000").put("latitude", "37.33").put("longitude", "-121.88")
					.put("alt", "20").put("SOC", String.valueOf(40 + i)).put("to_latitude", "37.35").put("to_longitude", "-121.95")
					.put("station_id", "arc-01").put("station_type", "DriveTheArc").put("ticket_id", ""));
		}
		return nav;
	}

	private static int count(MainActivity a, int id) {
		ViewGroup group = a.findViewById(id);
		// Returns -1 while the view is absent, so a wait on a count can't match before the screen
		// exists.
		return group == null ? -1 : group.getChildCount();
	}

	private static int currentLines(ViewGroup row) {
		int shown = 0;
		for (int h = 0; h < 24; h++) {
			// Each of the 24 hour cells is checked for a visible current-hour line.
			if (row.getChildAt(h).findViewWithTag("current_line").isShown()) shown++;
		}
		return shown;
	}

	/**
	 * Finds the site object by id in the server's data; an unknown id fails the test.
	 */
	private static JSONObject site(String siteId) throws Exception {
		JSONArray sites = ApiServer.data().getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++) {
			if (sites.getJSONObject(i).getString("site_id").equals(siteId)) return sites.getJSONObject(i);
		}
		throw new AssertionError(siteId);
	}

	/** Makes the server's congestion of the site today at hours 0.. equal the targets, undoing its fixed per-hour jitter. */
	private static void exactCongestionToday(String siteId, int[] targets) throws Exception {
		site(siteId).put("busy", 100);
		JSONArray profile = ApiServer.data().getJSONObject("congestion").getJSONArray("weekday");
		for (int h = 0; h < targets.length; h++) {
			// The stored value for hour h is the target minus the jitter floorMod(hash, 11) − 5,
			// which lies in −5..5. E.g. a floorMod of 8 means a jitter of +3, so a target of 50 is
			// stored as 47.
			profile.put(h, targets[h] - (Math.floorMod((siteId + LocalDate.now() + h).hashCode(), 11) - 5));
		}
		// The weekend profile is set to the same array, so the values hold whatever day of the
		// week today is.
		ApiServer.data().getJSONObject("congestion").put("weekend", profile);
	}
}
