/*
 * Models one charging site shown on the map. It holds the site's name, address and location, which
 * networks (Arc, EVgo) exist and are available, prices, congestion periods, and Station objects
 * keyed by station code that in turn hold Charger and Connector objects. updateByJson fills the
 * summary fields from site JSON. update fetches charger status, prices and wait times through
 * App.webApiClient, chosen by bit flags, merges them into the station tree and then runs a
 * callback. updateMarker lazily creates the Google Maps marker and redraws its icon only when the
 * computed IconParameter changes. The icon comes from a bit code looked up in MapPin tables, with
 * ticket and discount overlays drawn from an inflated layout. Ticket state is read from
 * App.userOption.
 */
package com.taltelix.app.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.AppController;
import com.taltelix.app.listener.MyMarkerClickListener;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site implements StationHolder {
    /**
     * Bit flags for update, combined with OR; UPDATE_FLAG_ALL is 7 and requests all three fetches.
     */
    public static final int UPDATE_FLAG_CHARGERS		= 1;
    public static final int UPDATE_FLAG_PRICE			= 2;
    public static final int UPDATE_FLAG_WAIT_TIME		= 4;
    public static final int UPDATE_FLAG_ALL = UPDATE_FLAG_CHARGERS | UPDATE_FLAG_PRICE | UPDATE_FLAG_WAIT_TIME;
    /**
     * Marks that no discount rate is known. In icon selection it is kept separate from 0 and 100,
     * which both count as discounts.
     */
    private static final int DISCOUNT_NEVER = -1;
    public String name;
    public String address;
    public String address2;
    private String siteId;
    public LatLng location;
    public boolean hasArc;
    public boolean hasEVgo;
    public boolean isAvailableArc;
    public boolean isAvailableEVgo;
    public boolean isOnlyL2;
    public String priceDcfc;
    public String priceL2;
    /**
     * Keyed by station code; prepareStation reuses entries, so repeated updates modify the same
     * Station objects.
     */
    private Map<String, Station> mStationMap = new HashMap<>();
    private Marker marker = null;
    private List<CongestionPeriod> congestionPeriodList = new ArrayList<>();
    private int discountRate = DISCOUNT_NEVER;
    /**
     * The icon state computed on this call and the state last applied. updateMarker compares the
     * two to skip redundant icon rebuilds.
     */
    private IconParameter currentIconParameter = null;
    private IconParameter lastIconParameter = null;

    public Site(String id, LatLng latLng) {
        this.siteId = id;
        this.location = latLng;
    }

    public void setDiscountRate(int discountRate) {
        this.discountRate = discountRate;
    }

    /**
     * Counts chargers of the given type whose isAvailable() is true; a null type counts every
     * station's chargers, as getChargerList allows.
     */
    public int getOperativeChargerCount(StationType stationType) {
        int count = 0;
        for (Charger charger : getChargerList(stationType)) {
            if (charger.isAvailable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Missing string keys become empty strings through optString.
     */
    public void updateByJson(JSONObject chargeSiteInfo) {
        name = chargeSiteInfo.optString("name");
        address = chargeSiteInfo.optString("address");
        address2 = chargeSiteInfo.optString("address2");
        // The network flags are reset first, so a response without "available" leaves the site
        // with no networks rather than keeping stale values.
        hasArc = false;
        hasEVgo = false;
        isAvailableArc = false;
        isAvailableEVgo = false;
        JSONObject availableInfo = chargeSiteInfo.optJSONObject("available");
        if (availableInfo != null) {
            // Assignment inside the condition: hasArc becomes true when the key exists and is not
            // JSON null, and only then is availability read.
            if (hasArc = !availableInfo.isNull("DriveTheArc")) {
                isAvailableArc = availableInfo.optBoolean("DriveTheArc");
            }
            if (hasEVgo = !availableInfo.isNull("EVgo")) {
                isAvailableEVgo = availableInfo.optBoolean("EVgo");
            }
        }
        isOnlyL2 = chargeSiteInfo.optBoolean("L2");
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * Get-or-create: a new Station is linked back to this site and stored under its code.
     */
    public Station prepareStation(String stationCode) {
        if (mStationMap.containsKey(stationCode)) {
            return mStationMap.get(stationCode);
        }
        Station station = new Station(this);
        station.id = stationCode;
        mStationMap.put(stationCode, station);
        return station;
    }

    /**
     * All fetches run inside doRequest. The callback runs on both success and error, after an
     * alert on error, so the caller is always notified. Sections run in the order chargers, price,
     * wait time. A missing required key makes getString throw, which skips the later sections.
     */
    public void update(final StationType stationType, final int flags, final Context ctx, final Runnable callback) {
        App.webApiClient.asyncRequest(false, new WebApiTask() {
            @Override public String doRequest() throws Exception {
                if ((flags & UPDATE_FLAG_CHARGERS) != 0) {
                    String result = App.webApiClient.chargerStatus(siteId, stationType);
                    L.d("result=" + result);
                    JSONObject objects = new JSONObject(result).getJSONObject("objects");
                    JSONArray stations = objects.getJSONArray("stations");
                    JSONArray images = objects.optJSONArray("images");
                    // Each "stations" entry is one charger (uid) under its station_id. Station
                    // description and status are overwritten by every entry of that station, so
                    // the last one wins, and the charger copies the station status.
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject jsonStation = stations.getJSONObject(i);
                        String chargerCodeStr = jsonStation.getString("uid");
                        String stationCodeStr = jsonStation.getString("station_id");
                        Station station = prepareStation(stationCodeStr);
                        station.description = jsonStation.getString("type");
                        station.status = jsonStation.getString("status");
                        Charger charger = station.prepareCharger(chargerCodeStr);
                        charger.assetName = jsonStation.getString("asset_name");
                        charger.status = station.status;
                        charger.isReservation = jsonStation.optBoolean("reservation");
                        JSONArray connectors = jsonStation.getJSONArray("connectors");
                        for (int k = 0; k < connectors.length(); k++) {
                            JSONObject jsonConnector = connectors.getJSONObject(k);
                            int idx = jsonConnector.getInt("id");
                            // Connectors are keyed by their numeric id, so repeated updates
                            // overwrite the same Connector.
                            Connector connector = charger.prepareConnector(idx);
                            connector.cablePlugType = jsonConnector.getString("standard");
                            connector.wattage = jsonConnector.getString("wattage");
                            connector.powerType = jsonConnector.getString("power_type");
                        }
                        // The images array belongs to the whole response. It replaces every
                        // charger's image list; when it is absent, the old lists are kept.
                        if (images != null) {
                            charger.images.clear();
                            for (int j = 0; j < images.length(); j++) {
                                charger.images.add(images.getString(j));
                            }
                        }
                    }
                }
                if ((flags & UPDATE_FLAG_PRICE) != 0) {
                    String result = App.webApiClient.chargeLinkageChargingPrice(siteId);
                    L.d("result=" + result);
                    JSONObject resObj = new JSONObject(result);
                    JSONObject objects = resObj.optJSONObject("objects");
                    // Prices change only when "objects" is present; otherwise the previous values
                    // stay.
                    if (objects != null) {
                        priceDcfc = objects.optString("dcfc");
                        priceL2 = objects.optString("l2");
                    }
                }
                if ((flags & UPDATE_FLAG_WAIT_TIME) != 0) {
                    String result = App.webApiClient.chargeLinkageWaitTime(siteId, stationType);
                    L.d("result=" + result);
                    // A null or empty response is logged and the previous congestion list is kept.
                    if (result == null || result.equals("")) {
                        L.e("congestion is empty. siteId=" + siteId);
                    } else {
                        JSONObject resObj = new JSONObject(result);
                        JSONArray objects = resObj.optJSONArray("objects");
                        // Otherwise the list is rebuilt from scratch. A missing wait_time becomes
                        // -1.
                        congestionPeriodList.clear();
                        if (objects != null) {
                            for (int i = 0; i < objects.length(); i++) {
                                JSONObject obj = objects.getJSONObject(i);
                                CongestionPeriod cp = new CongestionPeriod();
                                cp.period = obj.optString("period");
                                cp.waitTime = obj.optInt("wait_time", -1);
                                congestionPeriodList.add(cp);
                            }
                        }
                    }
                }
                return null;
            }

            @Override public void onSuccess(String result) {
                callback.run();
            }

            @Override public void onError(String errorMessage) {
                Util.alert(ctx, "Error", errorMessage);
                callback.run();
            }
        });
    }

    /**
     * The marker is created hidden with zIndex 1. The anchor fractions of the icon width and
     * height set which point of the image sits on the location.
     */
    public void updateMarker() {
        if (marker == null) {
            marker = App.mMap.addMarker(new MarkerOptions().visible(false).zIndex(1).position(location));
            final float anchorX = 0.39f;
            final float anchorY = 0.82f;
            marker.setAnchor(anchorX, anchorY);
            // The click listener always returns true, consuming the click. In recommend mode the
            // click is swallowed without showing the site.
            App.mapController.markerEvents.put(marker, new MyMarkerClickListener() {
                @Override public boolean onClick(Marker marker) {
                    if (App.searchBoxController.inRecommendMode()) {
                        return true;
                    }
                    App.stationInfoController.tryShowingSite(Site.this, null);
                    return true;
                }
            });
        }
        // getMarkerResourceId must run after the ticket flags are set, because it rewrites
        // hasDiscountTicket and hasReservationTicket to reflect only the latest ticket.
        currentIconParameter = new IconParameter();
        currentIconParameter.hasDiscountTicket = hasDiscountTicket();
        currentIconParameter.hasDiamondTicket = hasDiamondTicket();
        currentIconParameter.hasReservationTicket = hasReservationTicket();
        currentIconParameter.discountRate = discountRate;
        currentIconParameter.resourceId = getMarkerResourceId(currentIconParameter);
        // An unchanged icon state skips the bitmap rebuild and setIcon.
        if (currentIconParameter.equals(lastIconParameter)) {
            return;
        }
        lastIconParameter = currentIconParameter;
        BitmapDescriptor bitmapDescriptor = createMarkerIconBitmapDescriptor(lastIconParameter, getStationType());
        try {
            marker.setIcon(bitmapDescriptor);
        } catch (IllegalArgumentException ex) {
            // A rejected icon is logged to Crashlytics; the marker keeps its previous icon.
            Crashlytics.logException(ex);
        }
    }

    /**
     * Builds a visible marker that is stored neither in the marker field nor in markerEvents, so
     * it has no click handling here. It never shows ticket overlays and uses the recommended
     * station's type and rate.
     */
    public void createMarkerForRecommendedStation(RecommendedStation recommendedStation, GoogleMap googleMap) {
        Marker marker = googleMap.addMarker(new MarkerOptions().visible(true).zIndex(1).position(location));
        final float anchorX = 0.39f;
        final float anchorY = 0.82f;
        marker.setAnchor(anchorX, anchorY);

        IconParameter iconParameter = new IconParameter();
        iconParameter.hasDiscountTicket = false;
        iconParameter.hasDiamondTicket = false;
        iconParameter.hasReservationTicket = false;
        iconParameter.discountRate = recommendedStation.discountRate;
        iconParameter.resourceId = getMarkerResourceIdForRecommendedStation(iconParameter, recommendedStation);
        BitmapDescriptor bitmapDescriptor = createMarkerIconBitmapDescriptor(iconParameter, recommendedStation.stationType);
        try {
            marker.setIcon(bitmapDescriptor);
        } catch (IllegalArgumentException ex) {
            L.e(ex);
        }
    }

    /**
     * withLabel holds only for rates strictly between 0 and 100; for example, 30 shows the label
     * "30". withDiscount holds for any known rate, including 0 and 100. With no label and no
     * ticket, the plain resource is returned without inflating a view.
     */
    BitmapDescriptor createMarkerIconBitmapDescriptor(IconParameter iconParameter, StationType stationType) {
        boolean withLabel = iconParameter.discountRate > 0 && iconParameter.discountRate < 100;
        boolean withDiscount = iconParameter.discountRate != DISCOUNT_NEVER;
        View v = null;
        if ( ! withLabel
         && ! iconParameter.hasDiscountTicket
         && ! iconParameter.hasDiamondTicket
         && ! iconParameter.hasReservationTicket
        ) {
            return BitmapDescriptorFactory.fromResource(iconParameter.resourceId);
        }
        // Four layouts are possible: combined-site versus single-network, each in a discount and a
        // normal variant.
        if (stationType == StationType.BOTH) {
            if (withDiscount) {
                v = AppController.createView(R.layout.marker_icon_station_discount_both);
            } else {
                v = AppController.createView(R.layout.marker_icon_station_normal_both);
            }
        } else {
            if (withDiscount) {
                v = AppController.createView(R.layout.marker_icon_station_discount);
            } else {
                v = AppController.createView(R.layout.marker_icon_station_normal);
            }
        }
        ImageView ivMarkerIcon = v.findViewById(R.id.ivMarkerIcon);
        ivMarkerIcon.setImageResource(iconParameter.resourceId);
        TextView tvLabel = v.findViewById(R.id.tvLabel);
        // The label is filled only when the inflated layout has a tvLabel view.
        if (withLabel && tvLabel != null) {
            v.findViewById(R.id.lStationLabel).setVisibility(View.VISIBLE);
            String label = String.valueOf(iconParameter.discountRate);
            L.d("label:" + label);
            tvLabel.setText(label);
        }
        ImageView ivDiscountTicket = v.findViewWithTag("ticket_image");
        ImageView ivEvgoTicket = v.findViewWithTag("ticket_image_evgo");
        // On combined sites, the Arc-side image shows the discount ticket, or else the reservation
        // ticket, unless the pin resource already includes an Arc ticket; the diamond ticket goes
        // to the separate EVgo image. Single-network sites share one image with priority discount,
        // then reservation, then diamond.
        if (stationType == StationType.BOTH) {
            // skip when the pin resource already shows an Arc ticket
            if (!MapPin.hasArcTicket(iconParameter.resourceId)) {
                if (iconParameter.hasDiscountTicket) {
                    ivDiscountTicket.setImageResource(R.drawable.tk);
                } else if (iconParameter.hasReservationTicket) {
                    ivDiscountTicket.setImageResource(R.drawable.tk_reservation);
                }
            }
            if (iconParameter.hasDiamondTicket) {
                ivEvgoTicket.setImageResource(R.drawable.tk_diamond);
            }
        } else {
            if (iconParameter.hasDiscountTicket) {
                ivDiscountTicket.setImageResource(R.drawable.tk);
            } else if (iconParameter.hasReservationTicket) {
                ivDiscountTicket.setImageResource(R.drawable.tk_reservation);
            } else if (iconParameter.hasDiamondTicket) {
                ivDiscountTicket.setImageResource(R.drawable.tk_diamond);
            }
        }
        // The inflated view is rendered to a bitmap for the marker.
        return BitmapDescriptorFactory.fromBitmap(Util.loadBitmapFromView(v));
    }

    /**
     * Snapshot of everything that affects a marker icon. equals takes an IconParameter, so it
     * overloads rather than overrides Object.equals; it compares all five fields and is false for
     * null.
     */
    public static class IconParameter {
        int resourceId = Consts.INVALID_RESOURCE_ID;
        int discountRate = DISCOUNT_NEVER;
        public boolean hasDiscountTicket;
        public boolean hasDiamondTicket;
        boolean hasReservationTicket;

        boolean equals(IconParameter o) {
            if (o == null) {
                return false;
            }
            return resourceId == o.resourceId
                   && discountRate == o.discountRate
                   && hasDiscountTicket == o.hasDiscountTicket
                   && hasReservationTicket == o.hasReservationTicket
                   && hasDiamondTicket == o.hasDiamondTicket;
        }
    }

    /**
     * Builds a bit code: 0x01 Arc, 0x10 EVgo, 0x11 both, 0x40 EVgo with L2 only, 0x02 Arc
     * available, 0x20 EVgo available, plus a discount part of 0x08 for 100, 0x0c for 0 and 0x04
     * otherwise. Example: a combined site with Arc available and rate 50 gives 0x11 | 0x02 | 0x04
     * = 0x17. When both a charging and a reservation ticket exist, returnLatestTicket picks one
     * and only that flag stays set. Lookups try the reserved table, then the discount table, then
     * the general table, and fall back to INVALID_RESOURCE_ID.
     */
    private int getMarkerResourceId(IconParameter iconParameter) {
        int iconCommonIdInt = 0;
        switch (getStationType()) {
        case ARC:
            iconCommonIdInt = 0x01;
            break;
        case EVGO:
            iconCommonIdInt = 0x10;
            break;
        case BOTH:
            iconCommonIdInt = 0x11;
            break;
        default:
            break;
        }
        if (hasEvgoAndOnlyL2()) {
            iconCommonIdInt |= 0x40; /// EVgo && L2
        }
        iconCommonIdInt |= isAvailableArc ? 0x02 : 0;
        iconCommonIdInt |= isAvailableEVgo ? 0x20 : 0;
        switch (iconParameter.discountRate) {
        case DISCOUNT_NEVER:
            break;
        case 100:
            iconCommonIdInt |= 0x08;
            break;
        case 0:
            iconCommonIdInt |= 0x0c;
            break;
        default:
            iconCommonIdInt |= 0x04;
            break;
        }
        ChargingTicket cticket = getDiscountTicket();
        ReservationInfo rticket = getReservationTicket();
        ITicket ticket = App.userOption.returnLatestTicket(cticket, rticket);
        iconParameter.hasDiscountTicket = false;
        iconParameter.hasReservationTicket = false;
        if (ticket != null) {
            if (ticket == cticket) {
                iconParameter.hasDiscountTicket = true;
            }
            if (ticket == rticket) {
                iconParameter.hasReservationTicket = true;
            }
        }
        if (iconParameter.hasReservationTicket && MapPin.ICON_ID_MAP__EX_RESERVED.containsKey(iconCommonIdInt)) {
            return MapPin.ICON_ID_MAP__EX_RESERVED.get(iconCommonIdInt);
        } else if (iconParameter.hasDiscountTicket && MapPin.ICON_ID_MAP__EX_DISCOUNT.containsKey(iconCommonIdInt)) {
            return MapPin.ICON_ID_MAP__EX_DISCOUNT.get(iconCommonIdInt);
        } else if (MapPin.ICON_ID_MAP.containsKey(iconCommonIdInt)) {
            return MapPin.ICON_ID_MAP.get(iconCommonIdInt);
        }
        return Consts.INVALID_RESOURCE_ID;
    }

    /**
     * Only Arc or EVgo add a type bit, and no availability or L2 bits are added. DISCOUNT_NEVER
     * and 0 both map to 0x0c; for example, an Arc station at rate 100 gives 0x09.
     */
    private int getMarkerResourceIdForRecommendedStation(IconParameter iconParameter, RecommendedStation recommendedStation) {
        int iconCommonIdInt = 0;
        switch (recommendedStation.stationType) {
        case ARC:
            iconCommonIdInt = 0x01;
            break;
        case EVGO:
            iconCommonIdInt = 0x10;
            break;
        default:
            break;
        }
        switch (iconParameter.discountRate) {
        case DISCOUNT_NEVER:
            iconCommonIdInt |= 0x0c;
            break;
        case 100:
            iconCommonIdInt |= 0x08;
            break;
        case 0:
            iconCommonIdInt |= 0x0c;
            break;
        default:
            iconCommonIdInt |= 0x04;
            break;
        }
        if (MapPin.ICON_ID_MAP_RECOMMENDED_STATION.containsKey(iconCommonIdInt)) {
            return MapPin.ICON_ID_MAP_RECOMMENDED_STATION.get(iconCommonIdInt);
        }
        return Consts.INVALID_RESOURCE_ID;
    }

    private boolean hasDiscountTicket() {
        return getDiscountTicket() != null;
    }

    /**
     * The user's charging ticket counts only when it belongs to this siteId and
     * isEVgoAndNoDiscountTicket() is false.
     */
    private ChargingTicket getDiscountTicket() {
        if (App.userOption.chargingTicket != null && ! App.userOption.chargingTicket.isEVgoAndNoDiscountTicket()) {
            if (App.userOption.chargingTicket.siteId.equals(siteId)) {
                return App.userOption.chargingTicket;
            }
        }
        return null;
    }

    /**
     * True when any valid diamond ticket names this site; a null list gives false.
     */
    private boolean hasDiamondTicket() {
        if (App.userOption.diamondTicketList != null) {
            for (DiamondTicket ticket : App.userOption.diamondTicketList) {
                if (!ticket.valid) continue;
                if (siteId.equals(ticket.siteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasReservationTicket() {
        return getReservationTicket() != null;
    }

    /**
     * Matches the stored reservation by siteId only; unlike hasReservationInfo, it does not check
     * the 35-minute window.
     */
    private ReservationInfo getReservationTicket() {
        if (App.userOption.reservationInfo != null) {
            String ticketSiteId = App.userOption.reservationInfo.getSiteId();
            if (ticketSiteId != null && ticketSiteId.equals(siteId)) {
                return App.userOption.reservationInfo;
            }
        }
        return null;
    }

    private boolean hasEvgoAndOnlyL2() {
        return hasEVgo && isOnlyL2;
    }

    @Override public boolean isAvailable() {
        return isAvailableArc || isAvailableEVgo;
    }

    /**
     * The type follows from hasArc and hasEVgo as set by updateByJson; neither gives NONE.
     */
    @Override public StationType getStationType() {
        if (hasEVgo && hasArc) {
            return StationType.BOTH;
        } else if (hasEVgo) {
            return StationType.EVGO;
        } else if (hasArc) {
            return StationType.ARC;
        } else {
            return StationType.NONE;
        }
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * A null filter returns every station. Each call returns a new list, and its order follows the
     * HashMap, so it is unspecified.
     */
    public List<Station> getStationListFiltered(StationType filteredStationType) {
        List<Station> stationList_ = new ArrayList<>();

        for (Station station : mStationMap.values()) {
            if (filteredStationType == null || station.getStationType() == filteredStationType) {
                stationList_.add(station);
            }
        }
        return stationList_;
    }

    /**
     * Collects chargers from the matching stations and sorts them by Charger's natural ordering.
     */
    public List<Charger> getChargerList(StationType stationTypeOrNull) {
        List<Charger> list = new ArrayList<>();
        for (Station station : mStationMap.values()) {
            if (stationTypeOrNull != null && station.getStationType() != stationTypeOrNull) {
                continue;
            }
            list.addAll(station.chargerList);
        }
        Collections.sort(list);
        return list;
    }

    public boolean hasStationId(String id) {
        return mStationMap.containsKey(id);
    }

    public List<Station> getStationList() {
        return getStationListFiltered(null);
    }

    /**
     * Returns a new empty CongestionPeriod instead of null when no period matches, so callers need
     * no null check.
     */
    public CongestionPeriod findCongestionPeriod(String period) {
        for (CongestionPeriod cp : congestionPeriodList) {
            if (cp.period.equals(period)) {
                return cp;
            }
        }
        return new CongestionPeriod();
    }

    /**
     * address2 goes on the first line and address on the second.
     */
    public String getAddressText() {
        return address2 + "\n" + address;
    }
}
