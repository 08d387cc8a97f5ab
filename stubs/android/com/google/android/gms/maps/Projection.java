// Stand-in for Google Maps' Projection: a snapshot of the camera and view size that turns screen pixels into LatLng and back with the Web Mercator projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** Width of the whole world at zoom 0, in dp. */
    static final double TILE_SIZE_DP = 256;

    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding.clone();
        this.density = density;
    }

    /**
     * The camera target sits at the centre of the view less the map padding; bearing and tilt are
     * always 0 on this map.
     */
    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(camera.target.longitude) + (point.x - centerX()) / worldSize();
        double y = mercatorY(camera.target.latitude) + (point.y - centerY()) / worldSize();
        return fromMercator(x, y);
    }

    /** The inverse of fromScreenLocation. */
    public Point toScreenLocation(LatLng location) {
        double x = centerX() + (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * worldSize();
        double y = centerY() + (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private double worldSize() {
        return TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
    }

    private double centerX() {
        return padding[0] + (width - padding[0] - padding[2]) / 2.0;
    }

    private double centerY() {
        return padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** Longitude to a fraction of the world's width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double clampedY = Math.max(0, Math.min(1, y));
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - clampedY) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360 - 180);
    }
}
