/*
 * Builds a charging record from server JSON, keeping charger id, energy and cost as strings and
 * the start and end times as optional doubles.
 */
package com.taltelix.app.model;

import com.taltelix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Charging {
	public String chargerId;
	public String kwhTransferred;
	public String cost;
	/**
	 * -1 marks a time that was absent or blank in the JSON.
	 */
	public double startTime = -1;
	public double endTime = -1;

	public static Charging parse(JSONObject json) throws JSONException {
		Charging charging = new Charging();

		charging.chargerId = json.getString("charger_id");
		charging.kwhTransferred = json.getString("kwh_transferred");
		charging.cost = json.getString("cost");
		
		// A non-numeric time makes getDouble throw. The error is logged, parse still returns, and
		// any time not yet read keeps -1.
		try {
			if (!json.optString("start_time").equals("")) {
				charging.startTime = json.getDouble("start_time");
			}
			if (!json.optString("end_time").equals("")) {
				charging.endTime = json.getDouble("end_time");
			}
		} catch (JSONException e) {
			L.e(e.getMessage());
		}

		return charging;
	}
}
