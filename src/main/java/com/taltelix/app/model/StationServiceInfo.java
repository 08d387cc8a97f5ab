/*
 * A user's station service registration, written to and read from JSON. The expiry month and year
 * are stored separately but travel as one month/year string, and the registered flag is written as
 * a string and read back leniently.
 */
package com.taltelix.app.model;

import com.taltelix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class StationServiceInfo {

    public String type;

    public String plan;

    public String cardNo;

    public String expireDateMonth;

    public String expireDateYear;

    public String email;

    public boolean registerd;

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("plan", plan);
        json.put("card_no", cardNo);
        json.put("email", email);
        // Joins the two parts with a slash, so month 08 and year 27 give "08/27"; a null part
        // prints as "null".
        json.put("expire_date", String.format("%s/%s", expireDateMonth, expireDateYear));
        // Stored as the string "true" or "false"; the getBoolean call in parseJSON accepts either
        // string or a JSON boolean.
        json.put("registerd", String.valueOf(registerd));
        L.d("station service info type=" + type + " plan=" + plan);
        return json;
    }

    public static StationServiceInfo parseJSON(JSONObject json) throws JSONException {
        StationServiceInfo service = new StationServiceInfo();
        service.type = json.getString("type");
        service.plan = json.getString("plan");
        service.cardNo = json.getString("card_no");

        if (json.has("email")) {
            service.email = json.getString("email");
        }
        String expireDate = json.getString("expire_date");
        String[] tokens = expireDate.split("/");
        // An expire_date without a slash leaves both month and year null.
        if (tokens.length > 1) {
            service.expireDateMonth = tokens[0];
            service.expireDateYear = tokens[1];
        }
        service.registerd = false;
        // A missing or unreadable registerd value leaves the flag false instead of failing the
        // whole parse.
        try {
            service.registerd = json.getBoolean("registerd");
        } catch (JSONException e) {
        }
        return service;
    }

}
