/*
 * Holds a site's hourly discount rates, one DayRates per day, and reads them from JSON.
 * DayRates.parse fills two 24-slot arrays, rates and congestions, using each entry's hour as the
 * index. getTodayRateByHour picks the day from the hour and reads that slot.
 */
package com.taltelix.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteDiscountRate {

    public String siteId;

    public String label;

    public List<DayRates> weeklyRates = new ArrayList<DayRates>();

    // hours 0-23 are today, 24 and above fall into the next day
    public int getTodayRateByHour(int hour) {
        // Index 0 of weeklyRates is today and index 1 is the next day, so the list needs both
        // entries; hour 26 reads weeklyRates.get(1) at slot 2.
        DayRates today = hour < 24 ? weeklyRates.get(0) : weeklyRates.get(1);
        return today.getRate(hour % 24);
    }

    public static class DayRates {
        private String date;
        private int weekday = 0;
        private boolean holiday;
        /**
         * Indexed by hour 0 to 23; any hour missing from hour_list stays 0.
         */
        private int[] rates = new int[24];
        private int[] congestions = new int[24];

        public static DayRates parse(JSONObject json)
                throws JSONException {
            DayRates dayRates = new DayRates();
            JSONArray hours = json.optJSONArray("hour_list");
            // Without hour_list the whole day is dropped and callers get null rather than an
            // all-zero day.
            if (hours == null) {
                return null;
            }
            dayRates.date = json.optString("date");
            dayRates.weekday = json.optInt("weekday");
            dayRates.holiday = json.optBoolean("holiday");

            for (int i = 0; i < hours.length(); i++) {
                JSONObject hourObj = hours.getJSONObject(i);
                // An hour outside 0 to 23 throws ArrayIndexOutOfBoundsException, and a repeated
                // hour keeps its last entry. A missing hour, rate or congestion key throws
                // JSONException.
                int hr = hourObj.getInt("hour");
                int rate = hourObj.getInt("rate");
                dayRates.rates[hr] = rate;
                dayRates.congestions[hr] = hourObj.getInt("congestion");
            }
            return dayRates;
        }

        public int getRate(int hour) {
            return rates[hour];
        }

        public int getCongestion(int hour) {
            return congestions[hour];
        }

        public String getDate() {
            return date;
        }

        public int getWeekDay() {
            return weekday;
        }

        public boolean isHoliday() {
            return holiday;
        }
    }

}
