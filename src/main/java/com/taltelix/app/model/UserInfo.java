/*
 * A user's profile, vehicle and station service registrations, converted to and from JSON. toJson
 * builds a body string that nests each StationServiceInfo and the optional settings.
 * parseJSONString reads the same fields from under an "objects" wrapper, and getStationServiceInfo
 * then finds a registration by type.
 */
package com.taltelix.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public String userId;

    public String password;

    public String passwordConfirm;

    public String email;

    public String phone;

    public String lastName;

    public String firstName;

    public String homeCity;

    public String workCity;

    public Vehicle vehicle = new Vehicle();

    public List<StationServiceInfo> stationServiceInfoList = new ArrayList<StationServiceInfo>();

    public double cruisingRange = 0;
    public boolean isHomeCharging = false;

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // In org.json, put with a null value removes the key, so unset string fields are left out
        // of the output.
        json.put("user_id", userId);
        json.put("password", password);
        json.put("email", email);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        json.put("phone", phone);
        json.put("home_city", homeCity);
        json.put("work_city", workCity);
        json.put("car_id", vehicle.vehicleId);

        JSONObject settingExpansion = new JSONObject();
        // Only a positive range writes setting_expansion; zero, a negative value or NaN leaves out
        // the whole object.
        if(cruisingRange > 0){
            settingExpansion.put("cruising_range", cruisingRange);
            json.put("setting_expansion", settingExpansion);
        }

        // survey is always written, with false when the flag was never set.
        json.put("survey", new JSONObject().put("is_home_charging", isHomeCharging));

        JSONArray array = new JSONArray();
        for (StationServiceInfo service : stationServiceInfoList) {
            JSONObject obj = service.toJsonObject();
            array.put(obj);
        }
        // Always present, as an empty array when there are no registrations.
        json.put("station_service_info", array);

        return json.toString();
    }

    public static UserInfo parseJSONString(String jsonString) throws JSONException {
        JSONObject root = new JSONObject(jsonString);
        // The fields sit under "objects", and each getString below throws JSONException when its
        // key is missing.
        JSONObject json = root.getJSONObject("objects");
        UserInfo info = new UserInfo();
        info.userId = json.getString("user_id");
        info.password = json.getString("password");
        info.email = json.getString("email");
        info.firstName = json.getString("first_name");
        info.lastName = json.getString("last_name");
        info.phone = json.getString("phone");
        info.homeCity = json.getString("home_city");
        info.workCity = json.getString("work_city");
        info.vehicle.vehicleId = json.getString("car_id");

        JSONObject settingExpansion = json.optJSONObject("setting_expansion");
        if(settingExpansion != null) {
            // When setting_expansion exists without cruising_range, optDouble yields NaN, which
            // toJson then treats as unset because NaN > 0 is false.
            info.cruisingRange = settingExpansion.optDouble("cruising_range");
        }

        JSONObject survey = json.optJSONObject("survey");
        if(survey != null) {
            info.isHomeCharging = survey.optBoolean("is_home_charging");
        }

        JSONArray serviceInfoArray = json.optJSONArray("station_service_info");
        if (serviceInfoArray != null) {
            for (int i = 0; i < serviceInfoArray.length(); i++) {
                JSONObject serviceInfoJson = serviceInfoArray.getJSONObject(i);
                // A malformed entry throws and aborts the whole parse.
                StationServiceInfo serviceInfo = StationServiceInfo.parseJSON(serviceInfoJson);
                info.stationServiceInfoList.add(serviceInfo);
            }
        }

        return info;
    }

    public StationServiceInfo getStationServiceInfo(String type) {
        for (StationServiceInfo stationServiceInfo : stationServiceInfoList) {
            // Returns the first registration whose type equals the argument, or null; each stored
            // type must be non-null.
            if (stationServiceInfo.type.equals(type)) {
                return stationServiceInfo;
            }
        }
        return null;
    }

}
