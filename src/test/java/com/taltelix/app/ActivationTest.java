/*
 * Robolectric tests that drive MainActivity against the stub API server, from taking a ticket at
 * Santa Clara through the Charge button, the geofence dialog, the plug choice and the start
 * confirmation to charger activation. After that come the Welcome, error or questionnaire screens.
 * Assertions read both the shown views and the server's JSON after each step. The private helpers
 * at the end find the Charge button of a card by asset name, the plug list by its tag, and the
 * questionnaire's option list and Next button, so the tests share one path to the start
 * confirmation.
 */
package com.taltelix.app;

import static com.taltelix.app.TicketTest.SANTA_CLARA;
import static com.taltelix.app.TicketTest.answer;
import static com.taltelix.app.TicketTest.cell;
import static com.taltelix.app.TicketTest.openStation;
import static com.taltelix.app.TicketTest.startAt;
import static com.taltelix.app.TicketTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Charger activation from the charger card, and the questionnaire it offers. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/**
	 * JUnit runs this before every test, so each test starts from fresh server data in which
	 * driver01 has evgo_collab set, whatever an earlier test changed.
	 */
	@Before
	public void resetServer() throws Exception {
		TicketTest.resetQuietServer();
		ApiServer.user("driver01").put("evgo_collab", true);
	}

	/**
	 * Once the station name is checked through its view tag, tapping start must first show the
	 * approval animation and later offer the questionnaire. The server must then show the charger
	 * charging and the check-in ticket used up.
	 */
	@Test
	public void checkInTicketActivatesChargerThenQuestionnaireIsOffered() throws Exception {
		MainActivity a = withTicketForThisHour();
		toStartConfirm(a);
		assertTrue(AppRunner.shownTexts(a).contains("Check-in Ticket"));
		assertEquals("DRIVEtheARC Santa Clara", ((TextView) a.findViewById(R.id.lContainer).findViewWithTag("stationName")).getText().toString());
		a.findViewById(R.id.tvActivationStart).performClick();
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.lCircleAnimationView) && AppRunner.shownTexts(a).contains("Approved"), 10000));
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.questionnaireStart), 15000));
		// Index 1 is the second charger of arc-02, the one these tests activate as ARC-0202.
		assertEquals("Charging", TicketTest.site("arc-02").getJSONArray("chargers").getJSONObject(1).getString("status"));
		assertFalse(ApiServer.user("driver01").has("charging_ticket"));
	}

	/**
	 * The diamond ticket is already valid, runs for 86400 seconds (one day) from now and has a
	 * discount rate of 100, so it enables ARC-0202 alongside the check-in ticket.
	 */
	@Test
	public void diamondTicketAsksWhichTicketAndIsUsed() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject user = ApiServer.user("driver01");
		user.put("diamond_ticket", new JSONObject().put("ticket_id", 7).put("site_id_to", "evgo-01")
				.put("valid", true).put("time", now).put("expires", now + 86400).put("discount_rate", 100));
		MainActivity a = startAt("driver01", SANTA_CLARA);
		openStation(a, "arc-02");
		assertTrue(charge(a, "ARC-0202").isEnabled());
		charge(a, "ARC-0202").performClick();
		assertEquals("Charging", answer(DialogInterface.BUTTON_POSITIVE));
		// A check-in ticket for this hour comes first, so both kinds are offered.
		assertTrue(AppRunner.waitFor(() -> plugs(a) != null, 10000));
		plugs(a).getChildAt(0).performClick();
		AppRunner.idle(1000);
		assertTrue(texts(a.findViewById(R.id.lChargingTicket)).contains("Check-in Ticket"));
		assertTrue(texts(a.findViewById(R.id.lDiamondTicket)).contains("at any DRIVEtheARC station"));
		AppRunner.click(a, R.id.lDiamondTicket);
		assertTrue(texts(a.findViewById(R.id.plug_selector_tickets_container)).contains("Diamond Ticket"));
		AppRunner.click(a, R.id.tvActivationStart);
		// Using the diamond ticket removes it from the server user and closes the station info.
		assertTrue(AppRunner.waitFor(() -> !user.has("diamond_ticket") && !AppRunner.isShown(a, R.id.lStationInfo), 15000));
		AppRunner.idle(2000);
		// Unlike the check-in path, no questionnaire follows a diamond-ticket activation, even
		// after two more seconds.
		assertFalse(AppRunner.isShown(a, R.id.questionnaireStart));
	}

	@Test
	public void refusedActivationShowsWelcomeOrErrorPageAndTryAgainRepeats() throws Exception {
		MainActivity a = withTicketForThisHour();
		// The car is moved to a point away from the station, so the geofence check answers with an
		// Error dialog. The charger card stays shown without the plug choice.
		TicketTest.moveCar(a, new double[] {37.35, -121.97});
		charge(a, "ARC-0202").performClick();
		assertEquals("Charging", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Error", answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(AppRunner.shownTexts(a).contains("ARC-0202") && !AppRunner.shownTexts(a).contains("Select a plug"));

		TicketTest.moveCar(a, SANTA_CLARA);
		toStartConfirm(a);
		JSONObject charger = TicketTest.site("arc-02").getJSONArray("chargers").getJSONObject(1);
		// The charger is marked Charging on the server before start is tapped, so the activation
		// is refused with the Welcome page rather than an error.
		charger.put("status", "Charging");
		AppRunner.click(a, R.id.tvActivationStart);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.lActivationWelcome), 10000));
		assertEquals("Welcome", ((TextView) a.findViewById(R.id.lActivationWelcome).findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.tvMessage)).getText().toString().startsWith("Another vehicle is charging"));

		// Try again sends the request again and now reads the Offline status, so the error page
		// shows its message with code 2001.
		charger.put("status", "Offline");
		AppRunner.click(a, R.id.tvTryAgain);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.lActivationFailed), 10000));
		assertEquals("This charger is offline. (2001)", ((TextView) a.findViewById(R.id.tvError)).getText().toString());
	}

	/** Which tickets enable the Charge button of which chargers (ARC-0201 and ARC-0203 take reservations, ARC-0202 does not). */
	@Test
	public void chargeButtonFollowsTicketsOfThisSite() throws Exception {
		// Integer division truncates to the start of the current hour in seconds. For example,
		// 7,205,000 ms gives 2 and then 7200.
		long hour = System.currentTimeMillis() / 3600000 * 3600;
		JSONObject user = ApiServer.user("driver01");
		MainActivity a = startAt("driver01", SANTA_CLARA);
		String[] expected = {
				"ARC-0201 false ARC-0202 false ARC-0203 false", // no ticket
				"ARC-0201 false ARC-0202 false ARC-0203 false", // check-in ticket of another site
				"ARC-0201 false ARC-0202 false ARC-0203 false", // EVgo ticket of this site
				"ARC-0201 false ARC-0202 true ARC-0203 false", // check-in ticket of this site, a later hour
				"ARC-0201 false ARC-0202 false ARC-0203 false", // diamond ticket not yet activated
				"ARC-0201 false ARC-0202 true ARC-0203 false", // diamond ticket activated
				"ARC-0201 true ARC-0202 false ARC-0203 true", // reservation at this site
		};
		// Tickets are cleared every round. The reservation is only put in the last round, so it
		// needs no removal.
		for (int i = 0; i < expected.length; i++) {
			user.remove("charging_ticket");
			user.remove("diamond_ticket");
			if (i >= 1 && i <= 3) {
				// Rounds 1 to 3 give a check-in ticket for another site, one described as EVgo,
				// and one for this site. Each covers the hour starting two hours ahead, ending one
				// second before the third.
				user.put("charging_ticket", new JSONObject().put("site_id", i == 1 ? "arc-01" : "arc-02").put("description", i == 2 ? "EVgo" : "DriveTheArc")
						.put("time", hour + 7200).put("expires", hour + 10799).put("discount_rate", 0).put("special_discount", false));
			} else if (i == 4 || i == 5) {
				user.put("diamond_ticket", new JSONObject().put("ticket_id", 7).put("site_id_to", "evgo-01").put("valid", i == 5)
						.put("time", hour).put("expires", hour + 86400).put("discount_rate", 100));
			} else if (i == 6) {
				// The reservation is for ARC-0201 from an hour ahead for 1800 seconds.
				user.put("reservation", new JSONObject().put("site_id", "arc-02").put("charger_id", "st-0201").put("asset_id", "ARC-0201")
						.put("station_name", "DRIVEtheARC Santa Clara").put("start_ts", hour + 3600).put("end_ts", hour + 5400).put("status", 0));
			}
			// The station is reopened each round so the cards are built from the user data just
			// changed.
			openStation(a, "arc-02");
			assertEquals(expected[i], "ARC-0201 " + charge(a, "ARC-0201").isEnabled() + " ARC-0202 " + charge(a, "ARC-0202").isEnabled()
					+ " ARC-0203 " + charge(a, "ARC-0203").isEnabled());
		}
	}

	@Test
	public void chargeButtonTutorialScrollsTheButtonAboveTheNavigationBarFromWhereTheUserLeftIt() throws Exception {
		MainActivity a = startAt("driver01", SANTA_CLARA);
		openStation(a, "arc-02");
		TicketTest.passTutorials(a);
		((ScrollView) a.findViewById(R.id.lStationInfoScrollView)).scrollTo(0, 100);
		AppRunner.idle(500);
		cell(a, 1).performClick();
		assertTrue(AppRunner.waitFor(() -> charge(a, "ARC-0202").isEnabled() && App.tutorialController.isShown(), 10000));
		AppRunner.idle(1000);
		// getLocationOnScreen fills x then y, so index 1 of each array is the top edge compared
		// below.
		int[] nav = new int[2];
		int[] button = new int[2];
		a.findViewById(R.id.lStationInfo).findViewById(R.id.tvStationInfoNav).getLocationOnScreen(nav);
		charge(a, "ARC-0202").getLocationOnScreen(button);
		assertTrue("Charge at " + button[1] + ", navigation bar at " + nav[1], button[1] < nav[1]);
	}

	@Test
	public void questionnaireAnswersGrantDiamondTicket() throws Exception {
		MainActivity a = startAt("driver01", SANTA_CLARA);
		App.questionnaireController.tryShow();
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.questionnaireStart), 5000));
		AppRunner.click(a, R.id.questionnaireStart);
		// Next stays unclickable until an option is chosen.
		assertFalse(a.findViewById(R.id.tvNext).isClickable());
		// Options are picked by 0-based child index, and the server stores 1-based numbers. Child
		// 1 becomes answer_num 2, and children 0 and 2 become 1 and 3.
		options(a).getChildAt(1).performClick();
		next(a);
		options(a).getChildAt(0).performClick();
		options(a).getChildAt(2).performClick();
		next(a);
		AppRunner.click(a, R.id.questionnaireRateIcon4);
		next(a);
		AppRunner.click(a, R.id.questionnaireFreeText);
		((EditText) a.findViewById(R.id.questionnaireFreeTextEditText)).setText("More chargers please");
		AppRunner.click(a, R.id.questionnaireFreeTextOK);
		next(a);
		assertTrue(AppRunner.shownTexts(a).containsAll(java.util.Arrays.asList("At work\n", "Morning\nEvening\n", "Level. 4", "More chargers please")));
		// The first Next leads to the summary of the answers. This second one submits them.
		next(a);
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(a, R.id.questionnaireThanksThanks), 10000));
		assertEquals("Free", ((TextView) a.findViewById(R.id.lContainer).findViewById(R.id.tvDiscountRate)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.tvDetail2)).getText().toString().startsWith("Expiration : "));
		assertEquals("[{\"num\":1,\"format\":1,\"answer_num\":[2]},{\"num\":2,\"format\":2,\"answer_num\":[1,3]},"
				+ "{\"num\":3,\"format\":3,\"answer_num\":[4]},{\"num\":4,\"format\":4,\"answer_sentence\":\"More chargers please\"}]",
				ApiServer.user("driver01").getJSONObject("answers").getJSONArray("answers").toString());
		// The granted diamond ticket is stored but not yet valid, which leaves the Charge buttons
		// disabled until it is activated.
		assertFalse(ApiServer.user("driver01").getJSONObject("diamond_ticket").getBoolean("valid"));
	}

	/** Driver01 at Santa Clara gets a check-in ticket for this hour, which enables ARC-0202's Charge button. */
	private static MainActivity withTicketForThisHour() throws Exception {
		MainActivity a = startAt("driver01", SANTA_CLARA);
		openStation(a, "arc-02");
		// Tapping the second cell takes the ticket. The wait covers the server round trip until
		// the card's button turns enabled.
		cell(a, 1).performClick();
		assertTrue(AppRunner.waitFor(() -> charge(a, "ARC-0202").isEnabled(), 10000));
		return a;
	}

	/** From the Charge button of ARC-0202 through the geofence check and the plug choice to the start confirmation. */
	private static void toStartConfirm(MainActivity a) throws Exception {
		charge(a, "ARC-0202").performClick();
		// The positive answer to the Charging dialog starts the geofence check.
		assertEquals("Charging", answer(DialogInterface.BUTTON_POSITIVE));
		// plugs returns null until the container is shown, so polling it waits for the plug
		// selector to open.
		assertTrue(AppRunner.waitFor(() -> plugs(a) != null, 10000));
		plugs(a).getChildAt(0).performClick();
		AppRunner.idle(1000);
		assertTrue(AppRunner.isShown(a, R.id.tvActivationStart));
	}

	/**
	 * Finds the Charge button by comparing each card's asset text with the given name. If no card
	 * matches, it throws an AssertionError naming the asset, so a missing card fails the test with
	 * that name.
	 */
	private static TextView charge(MainActivity a, String assetName) {
		ViewGroup cards = a.findViewById(R.id.lChargerListContainer);
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (((TextView) cards.getChildAt(i).findViewById(R.id.tvChargerAssetID)).getText().toString().equals(assetName)) {
				return cards.getChildAt(i).findViewById(R.id.tvCharge);
			}
		}
		throw new AssertionError(assetName);
	}

	private static ViewGroup plugs(MainActivity a) {
		View container = a.findViewById(R.id.lContainer);
		// Null while lContainer is absent or hidden, so callers can poll for the plug list.
		return container == null || !container.isShown() ? null : container.findViewWithTag("plug_selector_plugs_container");
	}

	private static ViewGroup options(MainActivity a) {
		return a.findViewById(R.id.questionnaireOptionContainer);
	}

	private static void next(MainActivity a) {
		// Checking clickability first makes a skipped or unaccepted answer fail at this step,
		// since click itself only checks that the view is shown.
		assertTrue(a.findViewById(R.id.tvNext).isClickable());
		AppRunner.click(a, R.id.tvNext);
	}
}
