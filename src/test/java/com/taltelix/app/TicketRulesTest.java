/*
 * Checks model rules under Robolectric with no UI. ChargingTicket is tested through isMatch and
 * withinExpirationTime, using a ticket that spans exactly one hour. Questionnaire is tested on
 * three points. Its answer JSON follows each question's format, and a draft is restored only when
 * its id matches. Malformed questions are rejected with QuestionnaireException.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltelix.app.model.ChargingTicket;
import com.taltelix.app.model.Questionnaire;
import com.taltelix.app.model.StationType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules the ticket and questionnaire jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

	@Test
	public void ticketMatchesSiteNetworkAndHourAndExpiresAfterItsLastSecond() {
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		// With 999 ms, hour lies 0.999 s after ticket.time, because the division below drops the
		// milliseconds; the checks must still count that instant as inside.
		hour.set(Calendar.MILLISECOND, 999);
		ChargingTicket ticket = new ChargingTicket();
		ticket.siteId = "arc-02";
		ticket.description = "DriveTheArc";
		ticket.time = hour.getTimeInMillis() / 1000;
		// Expiry falls on the hour's last whole second.
		ticket.expires = ticket.time + 3599;

		assertTrue(ticket.isMatch("arc-02", StationType.ARC, hour));
		// A null hour skips the hour test, so only the site and the network decide the match.
		assertTrue(ticket.isMatch("arc-02", StationType.ARC, null));
		assertFalse(ticket.isMatch("arc-01", StationType.ARC, null));
		assertFalse(ticket.isMatch("arc-02", StationType.EVGO, null));
		Calendar next = (Calendar) hour.clone();
		next.add(Calendar.HOUR_OF_DAY, 1);
		assertFalse(ticket.isMatch("arc-02", StationType.ARC, next));
		ticket.description = null;
		assertTrue("no network = EVgo", ticket.isMatch("arc-02", StationType.EVGO, null));

		assertTrue(ticket.withinExpirationTime(hour));
		Calendar last = (Calendar) hour.clone();
		last.add(Calendar.SECOND, 3599);
		// The last second is inside and the next hour is outside. Moving back 3600 s from the last
		// second lands one second before the start, which is also outside.
		assertTrue(ticket.withinExpirationTime(last));
		assertFalse(ticket.withinExpirationTime(next));
		last.add(Calendar.SECOND, -3600);
		assertFalse(ticket.withinExpirationTime(last));
		// Long.MAX_VALUE stands for a ticket with no start time.
		ticket.time = Long.MAX_VALUE;
		assertFalse("no start time", ticket.withinExpirationTime(hour));
	}

	@Test
	public void questionnaireAnswersAreBuiltPerFormatAndDraftsRestoreOnlyTheSameQuestionnaire() throws Exception {
		// Three questions: format 2 with two answers, format 4 for free text, and format 1 with an
		// empty answer list.
		Questionnaire questionnaire = new Questionnaire(new JSONObject("{\"id\":3,\"questions\":["
				+ "{\"num\":1,\"format\":2,\"answers\":[{\"num\":1},{\"num\":2}]},{\"num\":2,\"format\":4},{\"num\":3,\"format\":1,\"answers\":[]}]}"));
		questionnaire.questions[0].answerNum = new int[] {1, 2};
		questionnaire.questions[1].answerSentence = "ok";
		String answers = "{\"id\":3,\"answers\":[{\"num\":1,\"format\":2,\"answer_num\":[1,2]},"
				+ "{\"num\":2,\"format\":4,\"answer_sentence\":\"ok\"},{\"num\":3,\"format\":1,\"answer_num\":[]}]}";
		// The exact string pins the key order and which field each format writes: answer_num for
		// formats 1 and 2 (an empty one as []) and answer_sentence for format 4.
		assertEquals(answers, questionnaire.getAnswerJSONObject().toString());

		Questionnaire again = new Questionnaire(new JSONObject("{\"id\":3,\"questions\":[{\"num\":1,\"format\":2},{\"num\":2,\"format\":4},{\"num\":3,\"format\":1}]}"));
		// The draft's id is 4, not 3, so it is ignored and answerNum stays empty.
		again.loadAnswerFromJSONObject(new JSONObject(answers.replace("\"id\":3", "\"id\":4")));
		assertEquals(0, again.questions[0].answerNum.length);
		again.loadAnswerFromJSONObject(new JSONObject(answers));
		assertEquals(2, again.questions[0].answerNum.length);
		assertEquals("ok", again.questions[1].answerSentence);

		// A lone question numbered 2 and a question with format 5 must both throw
		// QuestionnaireException.
		for (String bad : new String[] {"{\"questions\":[{\"num\":2,\"format\":1}]}", "{\"questions\":[{\"num\":1,\"format\":5}]}"}) {
			try {
				new Questionnaire(new JSONObject(bad));
				fail(bad);
			} catch (Questionnaire.QuestionnaireException expected) {
			}
		}
	}
}
