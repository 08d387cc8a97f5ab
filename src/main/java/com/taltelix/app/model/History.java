/*
 * Parses one history entry from server JSON: its locations, a charging record, address lines and
 * ticket timing. At parse time it records how far the local remaining time (expiry minus now)
 * differs from the server's left_time. getRemainingTime later subtracts that offset so the
 * countdown follows the server's figure.
 */
package com.taltelix.app.model;

import com.taltelix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class History {
	/**
	 * -1 when the JSON soc value is empty.
	 */
	public int soc = -1;
	public Location fromLocation;
	public Location toLocation;
	public Location wpLocation;
	public double t;
	public String stationId;
	public String stationType;
	public Charging charging;
	public String label;
	public String ticketId;
	public long usedTime;
	private String address = "";
	private String address2 = "";
	public long expirationTime;

	// local:残り時間はサーバとズレが生じる為
	private	long	leftTime;
	public int		status;
	/**
	 * Seconds by which the local remaining time exceeded the server's left_time at parse.
	 */
	private long	leftTimeDiff;
	public History() {
		leftTimeDiff=0;

		soc=-1;
	}

	public static History parse(JSONObject json) throws JSONException {
		History history = new History();

		history.t = json.optDouble("t");
		history.stationId = json.optString("station_id");
		history.stationType = json.optString("station_type");
		history.label  = json.optString("label");
        history.ticketId = json.optString("ticket_id");
		// getString throws when soc is missing, so the key is required even though an empty value
		// is allowed.
		String socJson = json.getString("soc");
		if (!socJson.isEmpty()) {
			history.soc = json.optInt("soc");
		}
		// from_location, to_location, wp_location and charger must all be present as objects, or
		// getJSONObject throws.
		history.fromLocation = Location.parse(json
				.getJSONObject("from_location"));
		history.toLocation = Location.parse(json.getJSONObject("to_location"));
		history.wpLocation = Location.parse(json.getJSONObject("wp_location"));
		history.charging = Charging.parse(json.getJSONObject("charger"));
		history.address = json.optString("address");
		history.address2 = json.optString("address2");
		history.expirationTime = json.optLong("expiration_time");
		// A missing left_time becomes Long.MAX_VALUE, so it never caps getRemainingTime.
		history.leftTime = json.optLong("left_time",Long.MAX_VALUE);
		history.usedTime = json.optLong("used_time",0);
		history.status = json.optInt("status",-1);

		long	now;
		long	localLeft;
		long	diff;
		now = System.currentTimeMillis()/1000;
		localLeft = history.expirationTime - now;
		L.d("current time=" + now);
		L.d("history.expirationTime = " + history.expirationTime);
		L.d("localLeft=" + localLeft);
		L.d("history.leftTime = " + history.leftTime);
		// Example: expiry 1000, now 400 and left_time 590 give localLeft 600 and diff 10.
		diff = localLeft - history.leftTime;
		L.d("diff=" + diff);
		history.leftTimeDiff = diff;

		return history;
	}

	public String getAddressText() {
		return address2+"\n"+address;
	}
	public String getAddressTextLine1() {
		return address2;
	}
	public String getAddressTextLine2() {
		return address;
	}
	/**
	 * Compares ticket ids. After parse this entry's ticketId is non-null, because optString
	 * returns empty text for a missing key.
	 */
	public boolean isSameTicket(History h) {
		if (h == null) {
			return false;
		}
		return this.ticketId.equals(h.ticketId);
	}

	/**
	 * Continuing the parse example, at now 500 this gives (1000 - 500) - 10 = 490, which the
	 * parsed leftTime of 590 does not cap.
	 */
	public long getRemainingTime() {
		long diff;
		diff = (this.expirationTime - System.currentTimeMillis()/1000) - leftTimeDiff;
		return Math.min(diff,this.leftTime);
	}
}
