/*
 * Keeps a per-site table of discount rates fetched from the web API around the car's position, and
 * answers lookups from it. fetch reads the car position, falling back to a fixed location when
 * there is none. It skips the network when the table is non-empty and the hour of day matches the
 * last request; otherwise a background request parses each site's "date_list" into day rates and
 * swaps in a freshly built map. get, contains and walkSiteDiscountRates read whichever map is
 * current at the call, while getDates merges the dates of all sites into one sorted list without
 * repeats.
 */
package com.taltelix.app.repository;

import com.taltelix.app.App;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.SiteDiscountRate;
import com.taltelix.util.GoogleMapUtil;
import com.taltelix.util.L;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountRateRepository {
    /**
     * volatile so that the map reference assigned on the background thread in doRequest is seen by
     * callers on other threads.
     */
    private volatile LinkedHashMap<String, SiteDiscountRate> siteDiscountRateMap = new LinkedHashMap<>();
    /**
     * Hour of day (0 to 23) of the last request sent; -1 can never equal Calendar.HOUR_OF_DAY, so
     * no cached result counts until a request has been made.
     */
    private int lastHour = -1;
    private LatLng carPosition;

    /**
     * No callbacks, and existing entries are kept.
     */
    public void fetch() {
        fetch(null, null, false);
    }

    /**
     * With clear set, the map is emptied first, which also forces a new request because the cache
     * check below needs a non-empty map.
     */
    public void fetch(final Runnable onSuccess, final Runnable onError, boolean clear) {
        if (clear)
            siteDiscountRateMap.clear();
        // Stored in a field because the background task reads it later in doRequest.
        carPosition = App.mapController.getCarPosition();
        if (carPosition == null)
            carPosition = GoogleMapUtil.MILPITAS;
        else
            L.d("gps info:" + carPosition.toString());

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hourly cache: a fetch at 14:05 and another at 14:50 make one request, and the second
        // only runs onSuccess at once; a fetch at 15:01 requests again. lastHour is recorded when
        // the request is sent, not when it completes.
        if (siteDiscountRateMap.size() > 0 && currentHour == lastHour) {
            if (onSuccess != null)
                onSuccess.run();
            return;
        }
        lastHour = currentHour;
        App.webApiClient.asyncRequest(true, new WebApiTask() {

            @Override
            public String doRequest() throws Exception {
                String resultJson = App.webApiClient.chargeLinkageDiscountList(carPosition);
                JSONObject jsonObject = new JSONObject(resultJson);
                JSONArray jsonArray = jsonObject.getJSONArray("objects");
                // The whole map is replaced once filled, so sites missing from this response are
                // dropped and readers on the UI thread never see it half-built.
                LinkedHashMap<String, SiteDiscountRate> siteDiscountRateMap = new LinkedHashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String siteId = jsonObj.getString("site_id");
                    // Sites without a date_list never enter the map, so contains returns false for
                    // them.
                    JSONArray dateList = jsonObj.optJSONArray("date_list");
                    if (dateList != null) {
                        SiteDiscountRate discountRate = new SiteDiscountRate();
                        discountRate.siteId = siteId;
                        discountRate.label = jsonObj.optString("label");
                        for (int j = 0; j < dateList.length(); j++) {
                            JSONObject dayObj = dateList.getJSONObject(j);
                            // Day entries for which DayRates.parse returns null are skipped.
                            SiteDiscountRate.DayRates rate = SiteDiscountRate.DayRates.parse(dayObj);
                            if (rate != null)
                                discountRate.weeklyRates.add(rate);
                        }
                        siteDiscountRateMap.put(siteId, discountRate);
                        L.d("siteId discount:" + siteId);
                    }
                }
                DiscountRateRepository.this.siteDiscountRateMap = siteDiscountRateMap;
                L.d(resultJson);
                // The result string is not used; onSuccess only runs the caller's callback.
                return null;
            }

            @Override
            public void onSuccess(String result) {
                if (onSuccess != null)
                    onSuccess.run();
            }

            public void onError(String str) {
                if (onError != null)
                    onError.run();
            }

        });
    }

    public SiteDiscountRate get(String siteId) {
        if (siteDiscountRateMap == null)
            return null;
        // Unknown site ids give null.
        return siteDiscountRateMap.containsKey(siteId) ? siteDiscountRateMap.get(siteId) : null;
    }

    public boolean contains(String siteId) {
        if (siteDiscountRateMap == null)
            return false;
        return siteDiscountRateMap.containsKey(siteId);
    }

    /**
     * One calendar date with its weekday and holiday flag, ordered by plain string comparison of
     * the date text.
     */
    public class DiscountRateDate implements Comparable<DiscountRateDate> {
        private String date;
        private int weekday;
        private boolean holiday;

        public DiscountRateDate(String date, int weekday, boolean holiday) {
            this.date = date;
            this.weekday = weekday;
            this.holiday = holiday;
        }

        public String getDate() {
            return date;
        }

        public int getWeekday() {
            return weekday;
        }

        public boolean isHoliday() {
            return holiday;
        }

        @Override
        public int compareTo(DiscountRateDate discountRateDate) {
            return date.compareTo(discountRateDate.date);
        }
    }

    /**
     * For each distinct date string, the first site and day seen in map order supply the weekday
     * and holiday flag; later copies are dropped by the linear scan of the list built so far.
     */
    public List<DiscountRateDate> getDates() {
        List<DiscountRateDate> dates = new ArrayList<>();
        synchronized (siteDiscountRateMap) {
            for (SiteDiscountRate siteDiscountRate : siteDiscountRateMap.values()) {
                for (SiteDiscountRate.DayRates rates : siteDiscountRate.weeklyRates) {
                    String date = rates.getDate();
                    boolean alreadyExist = false;
                    for (DiscountRateDate discountRateDate : dates) {
                        if (discountRateDate.date.equals(date))
                            alreadyExist = true;
                    }
                    if (!alreadyExist) {
                        dates.add(new DiscountRateDate(rates.getDate(), rates.getWeekDay(), rates.isHoliday()));
                    }
                }
            }
        }
        Collections.sort(dates);
        return dates;
    }

    /**
     * The iterator walks the map that is current at this call; a later fetch assigns a new map and
     * does not change what this iterator sees.
     */
    public Iterator<SiteDiscountRate> walkSiteDiscountRates() {
        return siteDiscountRateMap.values().iterator();
    }

}
