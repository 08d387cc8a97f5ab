/*
 * Keeps the map of charging sites, and an index of their chargers, from a station search around a
 * fixed location, refreshed on a repeating timer. Each round decodes a base64, gzip-compressed
 * JSON array in the background and creates or updates Site objects under the map's lock. On
 * success it refreshes each site's marker, rebuilds the charger index, reapplies the stored
 * visibility settings and runs the queued callbacks; each round also starts a discount-rate fetch.
 * The visibility flag, the always-visible ids and the filter listener are stored so that every
 * refresh can apply them again.
 */
package com.taltelix.app.repository;

import android.util.Base64;

import com.taltelix.app.App;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.FilterButtonController;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.Station;
import com.taltelix.app.model.StationType;
import com.taltelix.util.GoogleMapUtil;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteRepository extends Repository {
    /**
     * Keyed by site_id; the fetch only adds or updates entries and never removes one.
     */
    private Map<String, Site> mSiteMap = new HashMap<String, Site>();
    /**
     * Charger id to charger, rebuilt from all sites and swapped in whole after each successful
     * fetch; getCharger reads it.
     */
    private Map<String, Charger> mChargers = new HashMap<>();

    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes between refreshes.
     */
    private static final int STATION_INFO_FETCH_INTERVAL = 3 * 60 * 1000; /* [msec] */

    /**
     * Last visibility settings, kept so resetVisibilityAllStations can reapply them after a
     * refresh.
     */
    private boolean markerVisible = true;
    private String[] alwaysVisibleSiteIds;

    /**
     * Static, so it is shared by every instance; each queued runnable runs once after the next
     * successful fetch and is then removed.
     */
    private static Queue<Runnable> runnableQueue = new ArrayDeque<>();

    private FilterButtonController.SiteFilterListener siteFilterListener;

    /**
     * The runnable waits for the next successful fetch even if site data is already loaded.
     */
    public static void setOnPreparedSite(Runnable runnable) {
        runnableQueue.add(runnable);
    }

    public Map<String, Site> getSiteMap() {
        return mSiteMap;
    }

    @Override
    public void init() {
        startGetStationTask();

    }

    private final static String COMPRESS_FORMAT = "gzip";

    /**
     * The task is handed to Util.setInterval with the three-minute interval and also run once
     * right away, so the first data does not wait for the interval.
     */
    private void startGetStationTask() {
        L.d("startGetStationTask");
        final Runnable getStationInfoTask = new Runnable() {
            public void run() {
                App.webApiClient.asyncRequest(true, new WebApiTask() {
                    @Override
                    public String doRequest() throws Exception {
                        // The search is always centred on the fixed SAN_JOSE point, not the car's
                        // position.
                        String resultJson = App.webApiClient.searchStations(GoogleMapUtil.SAN_JOSE, COMPRESS_FORMAT);
                        JSONObject jsonObject = new JSONObject(resultJson);
                        JSONArray jsonArray;
                        {
                            // "objects" holds base64 text of gzip-compressed JSON; it is decoded,
                            // then decompressed and read back as text.
                            String compressedJsonString = jsonObject.getString("objects");
                            byte[] base64Decoded = Base64.decode(compressedJsonString, Base64.DEFAULT);
                            try {
                                final ByteArrayInputStream bis = new ByteArrayInputStream(base64Decoded);
                                final GZIPInputStream zis = new GZIPInputStream(bis);
                                final InputStreamReader isr = new InputStreamReader(zis);
                                final BufferedReader br = new BufferedReader(isr);

                                StringBuilder sbuf = new StringBuilder();
                                // readLine drops line breaks, and joining the lines without
                                // separators keeps the JSON valid because JSON strings cannot
                                // contain raw line breaks.
                                for (; ; ) {
                                    String line = br.readLine();
                                    if (line == null) break;
                                    sbuf.append(line);
                                }
                                br.close();
                                jsonArray = new JSONArray(sbuf.toString());
                            } catch (IOException e) {
                                L.e("Failed to parse gzip json.", e);
                                // Rethrown so the request fails instead of going on without an
                                // array.
                                throw e;
                            }
                        }
                        if (jsonArray == null)
                            throw new Exception("json array is null");
                        // The same lock is held by setVisibleAllStations and updateMarkers while
                        // they copy the site values.
                        synchronized (mSiteMap) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject stationObj = jsonArray.getJSONObject(i);
                                String siteId = stationObj.getString("site_id");
                                JSONObject locationObj = stationObj.getJSONObject("location");
                                LatLng latLng = new LatLng(locationObj.getDouble("lat"), locationObj.getDouble("lng"));
                                // サイト情報の作成または更新
                                if (!mSiteMap.containsKey(siteId))
                                    mSiteMap.put(siteId, new Site(siteId, latLng));
                                // The location is used only when a site is first created; later
                                // rounds change it only through updateByJson.
                                mSiteMap.get(siteId).updateByJson(stationObj);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // Order matters: markers are refreshed before visibility is reapplied,
                        // because setVisibleAllStations skips sites without a marker, and the
                        // queued callbacks run last so they see the finished state.
                        Iterator<Site> it;

                        Map<String, Charger> temporaryChargerMap = new HashMap<String, Charger>();

                        // Site Marker for GoogleMaps
                        it = mSiteMap.values().iterator();
                        while (it.hasNext()) {
                            Site site = it.next();
                            site.updateMarker();
                            // If two sites report the same charger id, the site iterated later
                            // wins.
                            for (Charger charger : site.getChargerList(null))
                                temporaryChargerMap.put(charger.id, charger);
                        }
                        mChargers = temporaryChargerMap;

                        resetVisibilityAllStations();

                        // The loop polls until the queue is empty, so runnables queued while it
                        // runs also run here.
                        if (!runnableQueue.isEmpty()) {
                            while (true) {
                                Runnable runnable = runnableQueue.poll();
                                if (runnable == null)
                                    break;
                                runnable.run();
                            }
                        }

                    }

                    @Override
                    public void onError(String result) {
                        // none
                    }
                });

                // Started right after the site request is queued, without waiting for it; fetch
                // itself skips the network within the same hour.
                App.discountRateRepository.fetch();
            }
        };

        Util.setInterval(getStationInfoTask, STATION_INFO_FETCH_INTERVAL);
        getStationInfoTask.run();
    }

    public void setVisibleAllStations(boolean visible) {
        setVisibleAllStations(visible, null);
    }

    /**
     * The settings are stored first so a later refresh can reapply them through
     * resetVisibilityAllStations.
     */
    public void setVisibleAllStations(boolean visible, String[] alwaysVisibleSiteIds) {
        markerVisible = visible;
        this.alwaysVisibleSiteIds = alwaysVisibleSiteIds;
        // A copy, taken under the lock that the background fetch fills the map under.
        Iterator<Site> it;
        synchronized (mSiteMap) {
            it = new ArrayList<>(mSiteMap.values()).iterator();
        }
        while (it.hasNext()) {
            Site site = it.next();
            // A site the background fetch has just added gets its marker in onSuccess, which
            // reapplies this setting.
            if (site.getMarker() == null)
                continue;
            // Sites listed in alwaysVisibleSiteIds are shown whatever the visible flag and the
            // filter say.
            boolean matchForced = false;
            if (alwaysVisibleSiteIds != null) {
                for (String siteId : alwaysVisibleSiteIds) {
                    if (site.getSiteId().equals(siteId)) {
                        site.getMarker().setVisible(true);
                        matchForced = true;
                        break;
                    }
                }
            }

            if (matchForced)
                continue;

            site.getMarker().setVisible(visible);

            // The filter only narrows when visible is true: with visible true and a filter that
            // rejects a site, the site is hidden; with visible false, every site not forced is
            // hidden.
            if (visible && siteFilterListener != null) {
                site.getMarker().setVisible(siteFilterListener.isVisible(site));
            }
        }
    }

    public void resetVisibilityAllStations() {
        setVisibleAllStations(markerVisible, alwaysVisibleSiteIds);
    }

    public void setSiteFilterListener(FilterButtonController.SiteFilterListener listener) {
        this.siteFilterListener = listener;
    }

    /**
     * Returns null for unknown ids.
     */
    public Site findSiteBySiteId(String siteId) {
        if (mSiteMap.containsKey(siteId))
            return mSiteMap.get(siteId);
        else
            return null;
    }

    /**
     * 指定された充電器IDを持つサイトを検索する
     *
     * @param stationId 充電器ID
     * @return 見つけたサイト., もしくはnull.
     */
    public Site findSiteByStationId(String stationId) {
        // Linear scan; with several matches, the one returned depends on HashMap iteration order.
        Iterator<Site> it = mSiteMap.values().iterator();
        while (it.hasNext()) {
            Site site = it.next();
            if (site.hasStationId(stationId))
                return site;
        }
        return null;
    }

    /**
     * Returns the first entry of getStationListFiltered, or null if the site is unknown or has no
     * such station.
     */
    public Station findFirstStation(String siteId, StationType stationType) {
        Site site = findSiteBySiteId(siteId);
        if (site == null)
            return null;
        final List<Station> stationList = site.getStationListFiltered(stationType);
        if (stationList.size() > 0)
            return stationList.get(0);
        else
            return null;
    }


    /**
     * Unlike getCharger, this walks every site's charger list instead of the index built in
     * onSuccess.
     */
    public Charger findCharger(String chargerId) {
        Iterator<Site> it = mSiteMap.values().iterator();
        while (it.hasNext()) {
            final Site site = it.next();
            List<Charger> chargerList = site.getChargerList(null);
            for (Charger charger : chargerList) {
                if (charger.id.equals(chargerId))
                    return charger;
            }
        }
        return null;
    }

    /**
     * Null before the first successful fetch and for unknown ids.
     */
    public Charger getCharger(String chargerId) {
        return mChargers.get(chargerId);
    }

    /**
     * The values are copied under the lock and the markers are updated outside it.
     */
    public void updateMarkers() {
        Iterator<Site> it;
        synchronized (mSiteMap) {
            it = new ArrayList<>(mSiteMap.values()).iterator();
        }
        while (it.hasNext())
            it.next().updateMarker();
    }

}
