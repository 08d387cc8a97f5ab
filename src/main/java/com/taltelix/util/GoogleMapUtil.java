/*
 * Stateless geometry helpers built on the Google Maps Android API and its SphericalUtil: ring
 * points around a centre, metres per screen pixel, an eastward offset, distance between two
 * points, a point a set distance along a route, and distance from speed and time.
 */
package com.taltelix.util;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapUtil {

    public static final LatLng SAN_JOSE =
            new LatLng(37.3280975d, -121.8946554d);

    public static final LatLng MILPITAS =
            new LatLng(37.432308, -121.919360);

    public static final double RADIUS_OF_EARTH_METERS = 6371009;

    public static List<LatLng> GenerateHolePoints(LatLng center, double radius) {

        List<LatLng> circle = new ArrayList<LatLng>();
        Double degree = 0d;
        // One point per whole degree, 0 through 359, giving 360 points; the ring is left unclosed.
        while (degree < 360) {
            circle.add(SphericalUtil.computeOffset(center, radius, degree));
            degree = degree + 1;
        }

        return circle;
    }

    public static double PixcelToMeters(GoogleMap map, float radius) {
        double result = 0d;

        // Ground length of one horizontal pixel at the top-left corner, scaled by the pixel count.
        LatLng base = map.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng base_right = map.getProjection().fromScreenLocation(new Point(1, 0));

        result = SphericalUtil.computeDistanceBetween(base, base_right);

        return result * radius;
    }

    public static LatLng ToRadiusLatLng(LatLng center, double radiusInMeters){
        double latRadian = Math.toRadians(center.latitude);

        // 半径(m)を経度の差分(度)に換算する
        double deltaLng = Math.toDegrees(radiusInMeters / RADIUS_OF_EARTH_METERS) / Math.cos(latRadian);

        return new LatLng(center.latitude,center.longitude + deltaLng);
    }

    public static double ToRadiusMeters(LatLng latLng1, LatLng latLng2) {
        float[] results = new float[1];
        Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, results);
        return results[0];
    }

    public static LatLng getWaypointPlaceByDistance(ArrayList<LatLng> routes, double distance) {
        LatLng waypoint = null;
        LatLng prev = null;
        double total = 0;

        for (LatLng route : routes) {
            if (prev == null) {
                prev = route;
                continue;
            }

            double dist = SphericalUtil.computeDistanceBetween(prev, route);
            double nextTotal = total + dist;

            // Returns null if routes has fewer than two points or is shorter than distance. With
            // legs of 100 m and 200 m and a distance of 250, the second leg crosses it and the
            // point lies 150 m along that leg.
            if (nextTotal < distance) {
                prev = route;
                total = nextTotal;
                continue;
            }

            double heading = SphericalUtil.computeHeading(prev, route);
            waypoint = SphericalUtil.computeOffset(prev, distance - total, heading);
            break;
        }

        return waypoint;
    }

    public static double computeDistanceBySpeedAndTime(double speed, double time) {
        double distance;
        // km/hなのでm/sに変換
        distance = speed * 1000 / 3600;
        // 時間を掛けて距離にする
        distance = distance * time;
        return distance;
    }
}
