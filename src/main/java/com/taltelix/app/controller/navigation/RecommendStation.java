/*
 * Represents one recommended station, built from a server JSON object, and shows it on the shared
 * map as two markers at the same point plus an optional driving route to it. init() must run
 * first: it creates the markers that updateMarkerIcon(), setVisible() and remove() use. Clicking
 * the route marker, or calling lock(), flips the selection. On the first selection drawRoute()
 * fetches the route once, stores it as colored Route segments and draws it; later selections only
 * show or hide those lines. The parent links chain stations into a multi-stop trip, read back
 * through getAncestorStations().
 */
package com.taltelix.app.controller.navigation;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.AppController;
import com.taltelix.app.listener.MyMarkerClickListener;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.Station;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendStation extends Station {

    /**
     * Fixed at construction; used as the marker point and as the end of the fetched route.
     */
    public final LatLng position;
    public RecommendStationController recommendStationController;

    /**
     * One colored stretch of the fetched route, drawn as two polylines that share the same points.
     */
    private static class Route {

        static final float LINE_WIDTH = 25f;
        /**
         * Color code the route response uses for a stretch drawn in black; the other known codes
         * are "r", "b" and "y".
         */
        static final String OUT_OF_RANGE = "o";

        Polyline polyline;
        Polyline polylineForBorder;
        String color;
        /**
         * Points in path order; drawRoute makes each segment begin at the previous segment's last
         * point.
         */
        List<LatLng> positionList = new ArrayList<>();

        void draw() {
            if (positionList.size() == 0) {
                return;
            }

            // An unknown color code yields 0, so the segment is skipped and both polylines stay
            // null; remove() and setVisible() allow for that.
            if (getColor() == 0) {
                return;
            }

            PolylineOptions polylineOptions;
            polylineOptions = new PolylineOptions()
                    .addAll(positionList).color(0xff7e7e7e)
                    .startCap(new RoundCap()).endCap(new RoundCap())
                    .width(LINE_WIDTH);
            polylineForBorder = App.mMap.addPolyline(polylineOptions);

            polylineOptions = new PolylineOptions()
                    .addAll(positionList).color(getColor())
                    .startCap(new RoundCap()).endCap(new RoundCap())
                    .width(LINE_WIDTH - 5);
            polyline = App.mMap.addPolyline(polylineOptions);
        }

        /**
         * Maps a one-letter code to an opaque ARGB color; any other string gives 0, which draw()
         * treats as "do not draw".
         */
        int getColor() {
            switch (color) {
                case "r":
                    return 0xffee4816;
                case "b":
                    return 0xff16b4ee;
                case "y":
                    return 0xffffef1f;
                case OUT_OF_RANGE:
                    return 0xff000000;
                default:
                    return 0;
            }
        }

        /**
         * The null checks cover segments that were never drawn because of an unknown color or an
         * empty list.
         */
        void remove() {
            if (polyline != null) {
                polyline.remove();
            }
            if (polylineForBorder != null) {
                polylineForBorder.remove();
            }
        }

        void setVisible(boolean visible) {
            if (polyline != null) {
                polyline.setVisible(visible);
            }
            if (polylineForBorder != null) {
                polylineForBorder.setVisible(visible);
            }
        }

    }

    /**
     * Filled by drawRoute's request, in path order from the controller's origin to this station.
     */
    List<Route> routes = new ArrayList<>();
    /**
     * Becomes true once at least one segment has been parsed. From then on drawRoute only toggles
     * visibility. An answer with no usable segments leaves it false, so the next selection asks
     * again.
     */
    boolean isCached = false;
    /**
     * Set while a route request is on its way; a selection made meanwhile waits for its answer.
     */
    private boolean isRequesting = false;
    /**
     * Set by remove(), so a route that comes back afterwards is not drawn.
     */
    private boolean isRemoved = false;

    /**
     * Missing required keys throw JSONException, so no half-built station is returned. optString
     * makes address2 an empty string when absent. For example, label "Main" at (1.5, 2.5) gives
     * key "Main:lat/lng: (1.5,2.5)".
     */
    RecommendStation(JSONObject jsonObject, RecommendStationController recommendStationController)
            throws JSONException {
        this.recommendStationController = recommendStationController;
        this.id = jsonObject.getString("site_id");
        this.label = jsonObject.getString("label");
        JSONObject sub = jsonObject.getJSONObject("location");
        this.position = new LatLng(sub.getDouble("lat"), sub.getDouble("lng"));
        this.address = sub.getString("address");
        this.address2 = sub.optString("address2");
        this.distance = jsonObject.getDouble("distance");
        this.totalDistance = jsonObject.getDouble("total_distance");
        this.direction = jsonObject.getInt("direction");
        this.isTripPlan = jsonObject.getBoolean("isTripPlan");

        L.d("station=" + label + " ll=" + position.toString());
        key = label + ":" + position.toString();
    }

    public interface OnSelectedListener {

        void OnSelected(RecommendStation recommendStation);

    }

    private OnSelectedListener onSelectedListener;

    String key;
    public double distance, totalDistance;
    /**
     * Only read in setMarker, as the base of both markers' z-index.
     */
    int index;
    public int direction;
    public Marker marker;
    Marker textMarker, routeMarker;
    public boolean selected = false;
    public boolean isTripPlan;

    /**
     * When set, updateMarkerIcon draws the label with the locked background and white text.
     */
    private boolean isLocked = false;

    /**
     * The flag is set before selectRoute flips the selection, so the icon rebuilt there already
     * has the locked look.
     */
    public void lock() {
        isLocked = true;
        selectRoute();
    }

    /**
     * Leaves the selection and any drawn route as they are; only the label look is reset.
     */
    public void unlock() {
        isLocked = false;
        updateMarkerIcon();
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Both markers start at z-index 10, which updateMarkerIcon then replaces. Each is registered
     * in the map controller's click table so that it gets its own handler.
     */
    void init() {
        textMarker = App.mMap.addMarker(new MarkerOptions()
                .position(position)
                .title(label).zIndex(10));
        App.mapController.markerEvents.put(textMarker, new MyMarkerClickListener() {
            @Override
            public boolean onClick(Marker marker) {
                App.track("recommend_stations,recommend,click,select_station");

                // If the repository has no site with this id, the click is still consumed but
                // nothing opens.
                Site site = App.siteRepository.findSiteBySiteId(id);
                if (site != null) {
                    App.stationInfoController.tryShowingSite(site, RecommendStation.this);
                }

                return true;
            }
        });

        routeMarker = App.mMap.addMarker(new MarkerOptions()
                .position(position)
                .title(label).zIndex(10));
        App.mapController.markerEvents.put(routeMarker, new MyMarkerClickListener() {
            @Override
            public boolean onClick(Marker marker) {
                selectRoute();
                return true;
            }
        });

        // Gives both markers their real icons; until then they carry the default pin.
        updateMarkerIcon();
    }

    /**
     * Flips the selection. Selecting fetches or shows the route, and deselecting only hides the
     * lines, so a later selection can reuse them.
     */
    private void selectRoute() {
        selected = !selected;
        updateMarkerIcon();
        if (selected) {
            drawRoute();
        } else {
            for (Route route : routes) {
                route.setVisible(false);
            }
        }

        if (this.onSelectedListener != null) {
            this.onSelectedListener.OnSelected(this);
        }
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * Inflates one layout and renders it twice: the route marker gets the whole picture, and the
     * text marker gets a blank square used as a tap area.
     */
    void updateMarkerIcon() {
        View view = AppController.createView(R.layout.marker_icon_station);
        TextView tvLabel = view.findViewById(R.id.tvLabel);
        view.findViewById(R.id.ivMarkerIcon).setVisibility(View.INVISIBLE);
        // The distance is rounded up, so 12.1 shows as "Approx. 13 miles".
        tvLabel.setText(label + "\n" + String.format("Approx. %d miles", (int) Math.ceil(distance)));

        if (isLocked()) {
            view.findViewById(R.id.lStationLabel).setBackground(
                    AppController.getDrawable(R.drawable.map__station_label__locked));
            tvLabel.setTextColor(AppController.getColor(R.color.white));
        }

        int iconId;
        if (selected) {
            iconId = R.drawable.ico_route_on_border;
        } else {
            iconId = R.drawable.ico_route_off;
        }
        ImageView ivRoute = view.findViewById(R.id.ivRoute);
        ivRoute.setImageDrawable(AppController.getDrawable(iconId));

        setMarker(routeMarker, view, false);
        setMarker(textMarker, view, true);
    }

    /**
     * The anchor x is 0.4 × height / width. A 300×100 bitmap gives 40 / 300 ≈ 0.133 with y at the
     * bottom edge, so the point sits under the left part of the picture.
     */
    void setMarker(Marker marker, View view, boolean isTextMarker) {
        Bitmap bitmap = Util.loadBitmapFromView(view);
        float w = (float) bitmap.getWidth();
        float h = (float) bitmap.getHeight();
        float coeff = h * 0.4f;
        float anchorX = coeff / w;

        float labelOffset = 0.0f;
        // The blank ALPHA_8 square keeps the default anchor and sits half a step above the route
        // marker.
        if (isTextMarker) {
            labelOffset = 0.5f;
            // Text marker gets an empty square icon of the label's height
            bitmap = Bitmap.createBitmap((int) h, (int) h, Bitmap.Config.ALPHA_8);
        }

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        try {
            marker.setIcon(icon);
            if (!isTextMarker) {
                marker.setAnchor(anchorX, 1.0f);
            }
            // For index 2 when selected: route marker 2 + 1000 + 0 + 1 = 1003, text marker 1003.5.
            // Selected stations stack above unselected ones, and each text marker above its own
            // route marker.
            float selectedOffset = selected ? 1000.0f : 0.0f;
            marker.setZIndex(index + selectedOffset + labelOffset + 1.0f);
        } catch (IllegalArgumentException ex) {
            L.e(ex);
        }
    }

    /**
     * isRemoved is set first, so a route answer arriving after removal is not drawn.
     */
    void remove() {
        isRemoved = true;
        App.mapController.markerEvents.remove(textMarker);
        textMarker.remove();
        App.mapController.markerEvents.remove(routeMarker);
        routeMarker.remove();

        for (Route route : routes) {
            route.remove();
        }
    }

    /**
     * Affects only the two markers; route lines keep their own visibility.
     */
    public void setVisible(boolean visible) {
        textMarker.setVisible(visible);
        routeMarker.setVisible(visible);
    }

    /**
     * The route runs from the controller's origin to this station, using the controller's SOC.
     */
    void drawRoute() {
        if (isCached) {
            for (Route route : routes) {
                route.setVisible(true);
            }

            return;
        }
        // A second selection during a request does nothing here. onSuccess reads the current
        // selected flag, so the newest choice decides visibility.
        if (isRequesting) {
            return;
        }
        isRequesting = true;

        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                LatLng from = recommendStationController.origin;
                LatLng to = position;

                String json = App.webApiClient.cruising(from, null, to, recommendStationController.soc);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Clears any earlier result so that the segments are not added twice.
                    routes.clear();

                    // The first pass keeps only objects with points, so the last kept object is
                    // the one that gets the destination appended.
                    JSONArray objects = new JSONArray();
                    JSONArray array = jsonObject.getJSONArray("objects");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        JSONArray latlng = object.getJSONArray("latlng");
                        if (latlng.length() == 0) {
                            continue;
                        }
                        objects.put(object);
                    }

                    // With origin O, segment r [p1, p2] and segment b [p3], this builds r = O, p1,
                    // p2 and b = p2, p3, station.
                    for (int i = 0; i < objects.length(); i++) {
                        JSONObject each = objects.getJSONObject(i);
                        String color = each.getString("color");
                        L.d("color=" + color);
                        JSONArray latlng = each.getJSONArray("latlng");
                        L.d("latlng.length=" + latlng.length());
                        if (latlng.length() == 0) {
                            continue;
                        }

                        Route route = new Route();
                        route.color = color;
                        // Each segment starts where the previous one ended
                        route.positionList.add(from);
                        for (int j = 0; j < latlng.length(); j++) {
                            JSONObject geo = latlng.getJSONObject(j);
                            String lat = geo.getString("lat");
                            String lng = geo.getString("lng");
                            from = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            route.positionList.add(from);
                        }
                        // Only the final segment is extended to this station's position.
                        if (i == objects.length() - 1) {
                            route.positionList.add(to);
                        }
                        routes.add(route);
                        isCached = true;
                    }
                } catch (JSONException ex) {
                    L.e(ex);
                }

                return null;
            }

            @Override
            public void onSuccess(String json) {
                // Cleared before the removal check, so a removed station is not left marked as
                // waiting.
                isRequesting = false;
                if (isRemoved) {
                    return;
                }
                // Drawn even when deselected meanwhile, so the kept lines can be shown later.
                for (Route route : routes) {
                    route.draw();
                    route.setVisible(selected);
                }
            }

            @Override
            public void onError(String errorMessage) {
                isRequesting = false;
            }

        });
    }

    /**
     * The station chosen one step earlier in a multi-stop plan; null for a first-step
     * recommendation.
     */
    public RecommendStation parent;

    public void setParent(RecommendStation parent) {
        this.parent = parent;
    }

    /**
     * Starts with this station and walks toward the root. For C → B → A it returns [C, B, A].
     */
    public Collection<RecommendStation> getAncestorStations() {
        List<RecommendStation> list = new ArrayList<>();
        for (RecommendStation s = this; s != null; s = s.parent) {
            list.add(s);
        }

        return list;
    }

}
