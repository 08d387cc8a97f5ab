/*
 * Immutable recommendation built from one JSON object plus an event id and a time supplied by the
 * caller. Missing keys take the optString, optInt and optBoolean defaults.
 */
package com.taltelix.app.model;

import com.taltelix.app.App;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class RecommendedStation {
    public final String siteId;
    public final String name;
    public final StationType stationType;
    public final String address;
    public final boolean specialDiscount;
    public final int discountRate;
    public final int waitTime;
    public final double distance;
    public final int eventId;
    public final int operativeCharger;
    public final String time;

    public RecommendedStation(JSONObject jsonObject, int eventId, String time) {
        this.eventId = eventId;
        this.time = time;
        siteId = jsonObject.optString("site_id");
        name = jsonObject.optString("name");
        stationType = StationType.parseAPIString(jsonObject.optString("station_type"));
        address = jsonObject.optString("address");
        specialDiscount = jsonObject.optBoolean("special_discount");
        discountRate = jsonObject.optInt("discount_rate");
        waitTime = jsonObject.optInt("wait_time");
        // optDouble gives NaN when distance is missing.
        distance = jsonObject.optDouble("distance");
        operativeCharger = jsonObject.optInt("operative_charger");
    }

    /**
     * Looks the site up in App.siteRepository on every call, so the site id must be present in
     * that map.
     */
    public LatLng getPosition() {
        return App.siteRepository.getSiteMap().get(siteId).location;
    }
}
