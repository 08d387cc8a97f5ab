// Stand-in for Google Maps' Marker: keeps position, title, icon, anchor, rotation, visibility and zIndex; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOnMap;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean visible;
    private float zIndex;

    /**
     * Made by GoogleMap.addMarker, which passes the map's live marker list; the marker adds
     * itself to it.
     */
    public Marker(MarkerOptions options, List<Marker> markersOnMap) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.markersOnMap = markersOnMap;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
        markersOnMap.add(this);
    }

    public void remove() {
        markersOnMap.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Test hook: the icon last given (null means the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    /** For the map view: the icon's anchor as fractions of its width and height. */
    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", visible=" + visible + ", zIndex=" + zIndex + "}";
    }
}
