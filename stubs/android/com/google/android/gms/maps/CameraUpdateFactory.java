// Stand-in for Google Maps' CameraUpdateFactory: makes CameraUpdates for a camera position, a point and zoom, a zoom level, or bounds fitted into the map's padded view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Not called by the app; the map's default marker-click behaviour centres on the marker with it. */
    static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map view less the
     * map padding and this padding (in pixels) on each side. Like the real one it needs the map
     * view to have been laid out.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.getViewWidth();
                int height = map.getViewHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                int[] mapPadding = map.getPadding();
                double availableWidth = width - mapPadding[0] - mapPadding[2] - 2.0 * padding;
                double availableHeight = height - mapPadding[1] - mapPadding[3] - 2.0 * padding;

                double west = Projection.mercatorX(bounds.southwest.longitude);
                double east = Projection.mercatorX(bounds.northeast.longitude);
                double spanX = east - west;
                if (spanX < 0) {
                    spanX += 1;
                }
                double north = Projection.mercatorY(bounds.northeast.latitude);
                double south = Projection.mercatorY(bounds.southwest.latitude);
                double spanY = south - north;

                LatLng center = Projection.fromMercator(west + spanX / 2, (north + south) / 2);

                double worldAtZoom0 = Projection.TILE_SIZE_DP * map.getDensity();
                double zoom;
                if (availableWidth <= 0 || availableHeight <= 0) {
                    zoom = GoogleMap.MIN_ZOOM;
                } else {
                    double zoomX = spanX > 0 ? log2(availableWidth / (worldAtZoom0 * spanX)) : GoogleMap.MAX_ZOOM;
                    double zoomY = spanY > 0 ? log2(availableHeight / (worldAtZoom0 * spanY)) : GoogleMap.MAX_ZOOM;
                    zoom = Math.min(zoomX, zoomY);
                }
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(center, (float) zoom, current.tilt, current.bearing);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
