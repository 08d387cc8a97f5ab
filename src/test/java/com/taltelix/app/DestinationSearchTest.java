/*
 * Drives the main activity under Robolectric against the test API server to check destination
 * search. Choosing a place shows its name, address, Cancel and station suggestions, drops a
 * destination marker and centres the camera on it at zoom 14. Cancel removes that marker and hides
 * the result panel. The mic button starts a speech-recognition request, and its first answer fills
 * the search box and opens its suggestions.
 */
package com.taltelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.taltelix.app.controller.SearchBoxController.AutoCompletePlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DestinationSearchTest {

	@Before
	public void resetServer() throws Exception {
		// Resetting before each test, rather than after, gives every test the same server data
		// even when an earlier test stopped partway.
		AppRunner.resetServer();
	}

	@Test
	public void chosenPlaceBecomesDestinationUntilCancelAndMicResultSearches() throws Exception {
		MainActivity activity = AppRunner.launchLoggedIn("driver01");
		AppRunner.dismissTutorials(activity);
		AutoCompleteTextView search = activity.findViewById(R.id.etSearch);
		AppRunner.chooseDestination(activity, "stadium");
		List<String> texts = AppRunner.shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Levi's Stadium",
				"4900 Marie P DeBartolo Way, Santa Clara, CA 95054", "Cancel", "Recommended Stations")));
		Marker destination = App.searchBoxController.destinationMarker;
		assertEquals(new LatLng(37.403, -121.9698), destination.getPosition());
		// The camera target must equal the marker position exactly, so the map has moved onto the
		// chosen place itself.
		assertEquals(destination.getPosition(), App.mMap.getCameraPosition().target);
		assertEquals(14f, App.mMap.getCameraPosition().zoom, 0f);

		AppRunner.click(activity, R.id.tvFooterLeftButton);
		assertFalse(App.mMap.getMarkers().contains(destination));
		assertNull(App.searchBoxController.destinationMarker);
		// The panel is polled for up to 5 s instead of being checked at once, because it may hide
		// only after the UI has run further work.
		assertTrue(AppRunner.waitFor(() -> !AppRunner.isShown(activity, R.id.lSearchResult), 5000));

		// The mic button asks the device's recognizer; its answer fills the box and searches.
		AppRunner.click(activity, R.id.ivMicInSearchBox);
		// Robolectric records an activity started for a result instead of launching it, and the
		// recorded intent is answered below with a recognizer reply.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(35034, asked.requestCode);
		// Two candidates are returned; the text check below shows that only the first one is used.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("san jose", "santa jose"))));
		AppRunner.idle(500);
		assertEquals("san jose", search.getText().toString());
		assertTrue(search.isPopupShowing());
		// Item 0 of the adapter is the first suggestion for the recognised text.
		assertEquals("San Jose City Hall", ((AutoCompletePlace) search.getAdapter().getItem(0)).name);
		// Five places at most, then the attribution row.
		assertEquals(6, search.getAdapter().getCount());
	}
}
