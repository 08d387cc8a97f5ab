/*
 * Parses a coordinate, an optional altitude and an address from JSON, treating empty lat or lng
 * text as zero.
 */
package com.taltelix.app.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {
	public LatLng latLng = null;
	public String address;
	public double alt;

	public static Location parse(JSONObject json) throws JSONException {
		double lat = parseDouble(json, "lat");
		double lng = parseDouble(json, "lng");

		Location location = new Location();
		// A point at exactly 0,0 counts as no location and leaves latLng null.
		if (lat != 0 || lng != 0) {
			location.latLng = new LatLng(lat, lng);
		}
		if(json.has("alt") == true) {
			location.alt = parseDouble(json, "alt");
		}

		location.address = json.optString("address");
        return location;
	}

	/**
	 * The key must exist, since getString throws otherwise. Empty text yields 0, and any other
	 * text must parse as a number.
	 */
	private static double parseDouble(JSONObject json, String key) throws JSONException {
		String ret = json.getString(key);
		if (ret.equals("")) {
			return 0;
		} else {
			return json.getDouble(key);
		}
	}
}
