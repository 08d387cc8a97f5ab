/*
 * Drives the logged-in main screen with fake speech results from Robolectric's shadow recognizer
 * and checks how the app's speech controller reads them. setUp stores speech setting "2" and
 * registers a recognition service before it launches the activity and clears its tutorials. Each
 * test then feeds result lists through say, which idles a second after each one. That second lets
 * the app react and restart listening before the next assertion runs.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.AutoCompleteTextView;

import com.taltelix.app.controller.SearchBoxController.AutoCompletePlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.ApiServer;

/** The user chose "Always listening" (speech setting 2) on a device that has a speech recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppRunner.resetServer();
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the setting is stored before the activity is launched
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_speech_setting), "2").commit();
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
		// The intent filter on RecognitionService.SERVICE_INTERFACE in the next line is what lets
		// a query for recognition services match this component.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.dismissTutorials(activity);
	}

	@Test
	public void spokenSocIsConfirmedByYesAndOtherWordsSearchWhileListeningGoesOn() throws Exception {
		assertTrue(App.speechController.isRunning());
		AppRunner.click(activity, R.id.lSOC);
		say("80");
		assertTrue(AppRunner.shownTexts(activity).contains("80 %"));
		say("yes");
		assertEquals(80, App.getSoc());
		assertTrue(AppRunner.waitFor(() -> AppRunner.shownTexts(activity).contains("80%"), 5000));
		AppRunner.dismissTutorials(activity);

		// This is the intent of the current listening session. A different intent object from the
		// shadow later shows that listening was restarted.
		Intent listening = recognizer().getLastRecognizerIntent();
		say("stadium");
		AutoCompleteTextView search = activity.findViewById(R.id.etSearch);
		assertEquals("stadium", search.getText().toString());
		assertEquals("Levi's Stadium", ((AutoCompletePlace) search.getAdapter().getItem(0)).name);
		// It listens again after each result, a second after an error, and stops on a permission error.
		assertNotSame(listening, listening = recognizer().getLastRecognizerIntent());
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		AppRunner.idle(500);
		// At 500 ms after ERROR_NO_MATCH the intent is unchanged, so no restart has happened yet.
		// By 1500 ms a new session has begun.
		assertSame(listening, recognizer().getLastRecognizerIntent());
		AppRunner.idle(1000);
		assertNotSame(listening, recognizer().getLastRecognizerIntent());
		recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		assertFalse(App.speechController.isRunning());
	}

	/** A digits-only result of 0-100 answers the SOC screen first; then words press the shown buttons, results in order. */
	@Test
	public void resultsAreReadAsSocThenAsButtonWords() throws Exception {
		AppRunner.click(activity, R.id.lSOC);
		// "80 percent" is no number and 150 is out of range; unmatched words are dropped while the mic shows.
		say("80 percent", "150", "stadium");
		assertTrue(AppRunner.isShown(activity, R.id.ivMic));
		assertEquals("", ((AutoCompleteTextView) activity.findViewById(R.id.etSearch)).getText().toString());
		// "Eighty" is not digits, so the next result, 85, is taken and shown for confirmation.
		say("Eighty", "85", "90");
		assertTrue(AppRunner.shownTexts(activity).contains("85 %"));
		// "NO" rejects 85, and the SOC prompt shows the mic again for a new value.
		say("NO");
		assertTrue(AppRunner.waitFor(() -> AppRunner.isShown(activity, R.id.ivMic), 5000));
		say("70");
		// "maybe" matches nothing, so the later result "OK" confirms 70.
		say("maybe", "OK");
		assertEquals(70, App.getSoc());
		AppRunner.dismissTutorials(activity);

		AppRunner.openStation(activity, "arc-02");
		AppRunner.dismissTutorials(activity);
		say("Navigation");
		// String.valueOf turns a missing dialog text into "null", so the assertion fails instead
		// of throwing.
		assertTrue(String.valueOf(AppRunner.dialogText()).startsWith("Navigation with Google Maps: "));
		ShadowDialog.getLatestDialog().cancel();
		// "navigate" names no shown button, so "Close", the next result, closes the station info.
		say("navigate", "Close");
		assertFalse(AppRunner.isShown(activity, R.id.tvStationInfoCancel));

		AppRunner.chooseDestination(activity, "stadium");
		say("close");
		assertFalse(AppRunner.isShown(activity, R.id.lSearchResult));
	}

	/**
	 * Fetched afresh on each call, so the recognizer created most recently is used.
	 */
	private static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	/** The recognizer hears the given results, best first. */
	private static void say(String... results) {
		Bundle bundle = new Bundle();
		// putStringArrayList needs an ArrayList, which Arrays.asList does not return. The list
		// keeps the given order, best first.
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
		recognizer().triggerOnResults(bundle);
		// Runs the main looper for a second so the app's reaction is done before the caller
		// asserts.
		AppRunner.idle(1000);
	}
}
