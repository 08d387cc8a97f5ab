// Stand-in for Google Maps' Polyline: keeps its points, colour, width and visibility; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polylinesOnMap;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addPolyline, which passes the map's live polyline list; the polyline adds
     * itself to it.
     */
    public Polyline(PolylineOptions options, List<Polyline> polylinesOnMap) {
        this.polylinesOnMap = polylinesOnMap;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        polylinesOnMap.add(this);
    }

    public void remove() {
        polylinesOnMap.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
