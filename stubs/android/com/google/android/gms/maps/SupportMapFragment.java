// Stand-in for Google Maps' SupportMapFragment: a Fragment whose view draws the map's markers and shapes on a plain background (no tiles) and whose getMapAsync hands over its GoogleMap on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds one GoogleMap on the first onCreateView and posts it to getMapAsync callbacks, which
 * queue until then; its view draws less than the real map does.
 */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        FrameLayout mapView = new MapView(inflater.getContext(), map);
        map.attachTo(mapView);
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
        return mapView;
    }

    /**
     * The callback gets the map on the main looper once the fragment's view exists; until then it
     * waits.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map == null) {
            waitingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Draws, on a light background, the visible polygons (fills), polylines and marker icons (by zIndex) where the projection puts them. */
    private static final class MapView extends FrameLayout {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<BitmapDescriptor, Drawable> drawables = new WeakHashMap<>();

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFF2EFE9);
            Projection projection = map.getProjection();
            paint.setStyle(Paint.Style.FILL);
            for (Polygon polygon : map.getPolygons()) {
                if (!polygon.isVisible()) continue;
                Path path = path(projection, polygon.getPoints());
                for (List<LatLng> hole : polygon.getHoles()) path.addPath(path(projection, hole));
                path.setFillType(Path.FillType.EVEN_ODD);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
            }
            // Only polylines are stroked; a polygon gets just its fill here, whereas the real map
            // also draws its outline.
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.getPolylines()) {
                if (!line.isVisible()) continue;
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path(projection, line.getPoints()), paint);
            }
            List<Marker> markers = new ArrayList<>(map.getMarkers());
            markers.sort(Comparator.comparingDouble(Marker::getZIndex));
            for (Marker marker : markers) {
                BitmapDescriptor icon = marker.getIcon();
                // A marker with a null icon is skipped in this stub, while the real map shows the
                // default pin for it.
                if (!marker.isVisible() || icon == null || icon.getBitmap() == null && icon.getResourceId() == 0) continue;
                Drawable drawable = drawables.computeIfAbsent(icon, i -> i.getBitmap() != null ? new BitmapDrawable(getResources(), i.getBitmap())
                        : getResources().getDrawable(i.getResourceId(), null));
                Point p = projection.toScreenLocation(marker.getPosition());
                int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
                // Marker rotation is ignored here; the real map turns the icon by it about the
                // anchor.
                int left = Math.round(p.x - marker.getAnchorU() * w), top = Math.round(p.y - marker.getAnchorV() * h);
                drawable.setBounds(left, top, left + w, top + h);
                drawable.draw(canvas);
            }
        }

        private static Path path(Projection projection, List<LatLng> points) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            return path;
        }
    }
}
