// Stand-in for Google Maps' GoogleMap: keeps markers, shapes, camera, padding and listeners in memory and runs the app's listeners as the real map would; SupportMapFragment's view draws them.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera changes take effect at once; the camera listeners (move, change, idle) and an animation's
 * CancelableCallback are run in a task posted to the main looper, as the real map reports them
 * after the call returns. The first layout of the map view with a non-zero size counts as the map
 * being rendered: the camera change and idle listeners then run once, and so does the
 * OnMapLoadedCallback.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    private View view;
    private boolean loaded = false;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final int[] padding = new int[4];
    private CancelableCallback runningAnimationCallback;

    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    /** Called by SupportMapFragment with the view it shows the map in. */
    void attachTo(View mapView) {
        this.view = mapView;
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v == view && !loaded && right - left > 0 && bottom - top > 0) {
                    loaded = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraPosition position = cameraPosition;
                            if (onCameraChangeListener != null) {
                                onCameraChangeListener.onCameraChange(position);
                            }
                            if (onCameraIdleListener != null) {
                                onCameraIdleListener.onCameraIdle();
                            }
                            OnMapLoadedCallback callback = onMapLoadedCallback;
                            onMapLoadedCallback = null;
                            if (callback != null) {
                                callback.onMapLoaded();
                            }
                        }
                    });
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, polygons);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * A camera change while an animation is still running cancels that animation, whose callback
     * then gets onCancel.
     */
    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (zoom != next.zoom) {
            next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        }

        CancelableCallback cancelled = runningAnimationCallback;
        runningAnimationCallback = callback;
        if (cancelled != null) {
            cancelled.onCancel();
        }

        cameraPosition = next;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
                if (callback != null && runningAnimationCallback == callback) {
                    runningAnimationCallback = null;
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, getViewWidth(), getViewHeight(), padding, getDensity());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    /** The deprecated listener the app still uses; called after every camera change. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * Called once, when the map is rendered; if it already is, the callback runs straight after
     * this call returns.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (loaded) {
            onMapLoadedCallback = null;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMapLoaded();
                    }
                });
            }
        } else {
            onMapLoadedCallback = callback;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        snapshot(callback, null);
    }

    /**
     * Draws the map view (which shows no tiles) into the given bitmap, or into a new one when it
     * is null or not the view's size, and hands it to the callback on the main looper. Nothing is
     * handed over while the view has no size, as no map has been rendered yet.
     */
    public void snapshot(final SnapshotReadyCallback callback, Bitmap bitmap) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        final Bitmap target;
        if (bitmap != null && bitmap.isMutable()
                && bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight()) {
            target = bitmap;
        } else {
            target = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        target.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(target));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(target);
            }
        });
    }

    // ---- Test hooks: what a test needs to see and do on the map, as a user would ----

    /** Test hook: the markers on the map now (a live, read-only list). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test hook: the polylines on the map now (a live, read-only list). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Test hook: the polygons on the map now (a live, read-only list). */
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    /**
     * Test hook: a tap on a visible marker of this map. The app's OnMarkerClickListener runs; when
     * there is none or it returns false, the map does its default: it centres on the marker and,
     * if the marker has a title, opens its info window through the InfoWindowAdapter.
     *
     * @return what the app's listener returned (false when there is none)
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            throw new IllegalStateException("Only a visible marker on this map can be tapped: " + marker);
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (marker.getTitle() != null) {
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            infoWindowMarker = marker;
            infoWindowView = window;
        }
        return false;
    }

    /** Test hook: a tap on the map away from any marker; closes an open info window first. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** Test hook: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker != null && markers.contains(infoWindowMarker) ? infoWindowMarker : null;
    }

    /**
     * Test hook: the view the InfoWindowAdapter gave for the open info window, or null when none
     * is open or the default window is shown.
     */
    public View getInfoWindowView() {
        return getInfoWindowMarker() != null ? infoWindowView : null;
    }

    /** Test hook: the padding last given to setPadding (left, top, right, bottom). */
    public int[] getPadding() {
        return padding.clone();
    }

    int getViewWidth() {
        return view != null ? view.getWidth() : 0;
    }

    int getViewHeight() {
        return view != null ? view.getHeight() : 0;
    }

    float getDensity() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
