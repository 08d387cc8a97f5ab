// Stand-in for the Places SDK's PlacesClient: answers autocomplete and place lookups from the places listed in the app's assets/stub_places.json, through real Tasks.
package com.google.android.libraries.places.api.net;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The asset is a JSON array of objects with id, name, address, country (ISO code), lat and lng.
 */
public final class PlacesClient {

    static final String PLACES_ASSET = "stub_places.json";

    /** The real service returns at most five predictions. */
    private static final int MAX_PREDICTIONS = 5;

    private final Context context;
    private List<JSONObject> places;

    /** Made by Places.createClient. */
    public PlacesClient(Context context) {
        this.context = context;
    }

    /**
     * A place matches when the query, ignoring case, is part of its name or address and, if the
     * request names a country, the place is in it. Places inside the location bias come first.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<JSONObject> all;
        try {
            all = loadPlaces();
        } catch (IOException | JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> inBias = new ArrayList<>();
        List<AutocompletePrediction> outsideBias = new ArrayList<>();
        if (!query.isEmpty()) {
            for (JSONObject place : all) {
                String name = place.optString("name");
                String address = place.optString("address");
                if (!name.toLowerCase(Locale.ROOT).contains(query) && !address.toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                if (request.country != null && !request.country.equalsIgnoreCase(place.optString("country"))) {
                    continue;
                }
                AutocompletePrediction prediction = new AutocompletePrediction(place.optString("id"), name, address);
                if (request.locationBias == null || contains(request.locationBias, latLngOf(place))) {
                    inBias.add(prediction);
                } else {
                    outsideBias.add(prediction);
                }
            }
        }
        List<AutocompletePrediction> predictions = new ArrayList<>(inBias);
        predictions.addAll(outsideBias);
        if (predictions.size() > MAX_PREDICTIONS) {
            predictions = new ArrayList<>(predictions.subList(0, MAX_PREDICTIONS));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    /**
     * Fails with an ApiException when no place has the id. Fields that were not asked for are
     * left null.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        List<JSONObject> all;
        try {
            all = loadPlaces();
        } catch (IOException | JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        for (JSONObject place : all) {
            if (place.optString("id").equals(request.placeId)) {
                List<Place.Field> fields = request.placeFields;
                return Tasks.forResult(new FetchPlaceResponse(new Place(
                        fields.contains(Place.Field.ID) ? place.optString("id") : null,
                        fields.contains(Place.Field.NAME) ? place.optString("name") : null,
                        fields.contains(Place.Field.ADDRESS) ? place.optString("address") : null,
                        fields.contains(Place.Field.LAT_LNG) ? latLngOf(place) : null)));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + request.placeId)));
    }

    /** True when the point lies in the box (its longitudes may cross the antimeridian). */
    private static boolean contains(RectangularBounds bounds, LatLng point) {
        LatLng southwest = bounds.getSouthwest();
        LatLng northeast = bounds.getNortheast();
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        }
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }

    private static LatLng latLngOf(JSONObject place) {
        return new LatLng(place.optDouble("lat"), place.optDouble("lng"));
    }

    private synchronized List<JSONObject> loadPlaces() throws IOException, JSONException {
        if (places == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.getAssets().open(PLACES_ASSET)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            places = list;
        }
        return places;
    }
}
