// Stand-in for Google Maps' Polygon: keeps its outline, holes, fill colour and visibility; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> polygonsOnMap;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final float strokeWidth;
    private final int fillColor;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addPolygon, which passes the map's live polygon list; the polygon adds
     * itself to it.
     */
    public Polygon(PolygonOptions options, List<Polygon> polygonsOnMap) {
        this.polygonsOnMap = polygonsOnMap;
        this.points = new ArrayList<>(options.points);
        this.holes = new ArrayList<>(options.holes);
        this.strokeWidth = options.strokeWidth;
        this.fillColor = options.fillColor;
        polygonsOnMap.add(this);
    }

    public void remove() {
        polygonsOnMap.remove(this);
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

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getFillColor() {
        return fillColor;
    }
}
