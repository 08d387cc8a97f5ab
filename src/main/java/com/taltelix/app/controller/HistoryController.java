/*
 * Lists History records page by page and shows a single record in detail on a map. Subclasses
 * supply fetch(endTime), and fetchHistory parses its JSON reply off the UI thread into History
 * objects, then passes the list to a FetchListener on success. nextEndTime is the shared paging
 * cursor: each parsed page moves it to just before its last record. The scroll listener requests
 * the next page from that cursor once the user reaches the bottom. showHistoryDetail swaps in a
 * detail layout holding a new map fragment, and its back action calls the subclass's show().
 */
package com.taltelix.app.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.History;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.taltelix.util.customview.ScrollViewExt;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HistoryController extends AppController {
    protected static final int COUNT_PER_REQUEST = 10;
    /**
     * Map fragment of the detail view currently shown; each call to showHistoryDetail creates a
     * new one and replaces the old one in the container.
     */
    private SupportMapFragment mMapFragment;

    /**
     * Paging cursor, used as the end time of the next request. It keeps its value when a page
     * comes back empty, so the same end time would be asked for again.
     */
    protected long nextEndTime;

    protected interface FetchListener {
        public void onFetch(List<History> list);
    }

    abstract protected void show();
    /**
     * Runs on the background thread of asyncRequest and returns the raw JSON text for records
     * ending at endTime, with the records under objects.history.
     */
    abstract String fetch(long endTime) throws IOException;

    /**
     * The list is filled only in doRequest and read only in onSuccess, so the listener gets a
     * complete page. On error the listener is not called and an alert is shown instead.
     */
    protected void fetchHistory(final long endTime, final FetchListener fetchListener) {
        final List<History> historyList = new ArrayList<>();
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                String result = fetch(endTime);
                // Records are parsed in array order, and the list keeps that order.
                JSONArray historyArray = (new JSONObject(result)).getJSONObject("objects").getJSONArray("history");
                for(int i = 0; i < historyArray.length(); i++) {
                    History history = History.parse(historyArray.getJSONObject(i));
                    historyList.add(history);
                    // This is overwritten for each record, so after the loop it holds the last
                    // record's t minus 1. For example, a page whose last record has t = 5000 makes
                    // the next request ask with 4999.
                    nextEndTime = (long) history.t - 1;
                }
                L.d("result=" + result);
                return null;
            }
            @Override
            public void onSuccess(String result) {
                fetchListener.onFetch(historyList);
            }
            @Override
            public void onError(String message) {
                Controller.alert("Error", message);
            }
        });
    }

    protected void setTextView(TextView view, String text) {
        view.setText(text);
    }

    /**
     * The Runnable reads nextEndTime when it runs, not when the listener is installed, so it uses
     * the cursor left by the latest page.
     */
    protected void setScrollViewListener(final FetchListener fetchListener) {
        ScrollViewExt historyScroll = findViewById(R.id.scrollViewHistory);
        final Runnable onScrolled = new Runnable() {
            @Override
            public void run() {
                L.d("onScrolled");
                fetchHistory(nextEndTime, fetchListener);
            }
        };
        historyScroll.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                hasScrolledToEnd(scrollView, onScrolled);
            }
        });
        // Checked once right away, because a page too short to scroll fires no scroll events and
        // would otherwise never load more.
        hasScrolledToEnd(historyScroll, onScrolled);
    }

    protected void hasScrolledToEnd(ScrollViewExt scrollView, Runnable fetchHistory) {
        if(scrollView == null) {
            return;
        }
        // A height of 0 means the scroll view is not laid out yet, so the end test below would
        // give no useful answer.
        if(scrollView.getHeight() == 0) {
            return;
        }
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // Distance in pixels from the visible bottom to the bottom of the last child. For example,
        // a child ending at 1200 in an 800 px view scrolled to 400 gives 0, which counts as the
        // end.
        int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
        if(diff <= 0 && fetchHistory != null) {
            fetchHistory.run();
            // The listener is cleared after one trigger so that further scroll events start no
            // duplicate requests. Loading another page needs setScrollViewListener to be called
            // again.
            scrollView.setScrollViewListener(null);
        }
    }

    /**
     * When the station type differs from the compared string, the background and logo are swapped,
     * and hasMappin picks between the two background drawables. The label is set in every case.
     */
    private void commonSetValue(View rootView, History history, boolean hasMappin) {
        if(!history.stationType.equals("EVgo")) {
            rootView.setBackground(getDrawable(hasMappin ? R.drawable.history__arc : R.drawable.station_info__drive_the_arc__bg));
            ((ImageView) rootView.findViewById(R.id.ivHistoryLogo)).setImageDrawable(getDrawable(R.drawable.arc_logo_history));
        }
        setTextView((TextView) rootView.findViewById(R.id.tvHistoryStationName), history.label);
    }

    /**
     * Replaces the current screen with one record's detail; the header's back action returns
     * through show().
     */
    protected void showHistoryDetail(final String title, final History history) {
        showHeaderBar(title, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        showContainer(R.layout.navigation_history_detail);

        View rootView = findViewById(R.id.lHistoryBoxDetail);
        commonSetValue(rootView, history, false);
        setTextView((TextView) rootView.findViewById(R.id.tvHistoryDetailAddressLine1), history.getAddressTextLine1());
        setTextView((TextView) rootView.findViewById(R.id.tvHistoryDetailAddressLine2), history.getAddressTextLine2());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // A new map fragment replaces any earlier one in the container. commitAllowingStateLoss
        // lets the commit go through even after the activity has saved its state.
        transaction.replace(R.id.lMapHistoryDetail, mMapFragment = SupportMapFragment.newInstance());
        transaction.commitAllowingStateLoss();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Markers and camera are set on the first camera change rather than directly in
                // onMapReady. The listener removes itself at the end, so this body runs once per
                // map.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The top padding of 164 dp makes the fitted camera keep markers out of
                        // that band at the top of the map.
                        googleMap.setPadding(0, (int) Util.dpToPixels(getActivity(), 164), 0, 0);
                        List<LatLng> latLngList = new ArrayList<>();

                        if(history.fromLocation.latLng != null) {
                            googleMap.addMarker(new MarkerOptions().position(history.fromLocation.latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_here)));
                            latLngList.add(history.fromLocation.latLng);
                        }
                        if(history.wpLocation.latLng != null) {
                            int icon = history.stationType.equals("EVgo") ? R.drawable.mappin_evgo_ok : R.drawable.mappin_arc_ok;
                            googleMap.addMarker(new MarkerOptions().position(history.wpLocation.latLng).icon(BitmapDescriptorFactory.fromResource(icon)));
                            latLngList.add(history.wpLocation.latLng);
                        }
                        if(history.toLocation.latLng != null) {
                            googleMap.addMarker(new MarkerOptions().position(history.toLocation.latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_destination)));
                            latLngList.add(history.toLocation.latLng);
                        }
                        // latLngList holds only the locations that have coordinates, in the order
                        // from, waypoint, to, and the camera is fitted to those points.
                        CameraUpdate cameraUpdate = AppUtil.createCameraUpdate(getActivity(), latLngList);
                        googleMap.moveCamera(cameraUpdate);
                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            }
        });
    }
}
