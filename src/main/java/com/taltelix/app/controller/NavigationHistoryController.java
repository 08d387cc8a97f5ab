/*
 * Shows the signed-in user's navigation history as a paged list, where each row opens a detail
 * screen with a map of its start, waypoint and destination. show() fetches the newest page, ending
 * at the current time, and builds the list. fetchHistory calls App.webApiClient.asyncRequest,
 * parses the rows and moves nextEndTime to one second before the last row parsed. When a page
 * comes back with exactly 10 rows, addHistoryListToView arms a scroll listener that fetches the
 * next page once the bottom is reached and then removes itself; a shorter page ends the paging.
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.History;
import com.taltelix.util.Event;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationHistoryController extends AppController {
    /**
     * The page size sent to the API. A page of exactly this size is what arms loading of the next
     * one.
     */
    private static final int COUNT_PER_REQUEST = 10;

    private SupportMapFragment mMapFragment;
    /**
     * Unix time in seconds that bounds the next request. show() sets it and fetchHistory moves it
     * back; the scroll handler reads it.
     */
    private long nextEndTime;

    private interface FetchListener {
        void onFetch(List<History> list);
    }

    /**
     * Resets paging to now; for example 5,000,123 ms becomes 5,000 s. The header and container are
     * built only after the first page arrives, so on an error the alert appears over the current
     * screen.
     */
    public void show() {
        nextEndTime = System.currentTimeMillis() / 1000;

        fetchHistory(nextEndTime, new FetchListener() {
            @Override
            public void onFetch(List<History> list) {
                Event.trigger(getString(R.string.NAVIGATION_HISTORY));

                showHeaderBar("Navigation History", new Runnable() {
                    @Override
                    public void run() {
                        closeHeaderBar();
                        closeContainer();
                    }
                });

                showContainer(R.layout.history);
                addHistoryListToView(list);
            }
        });
    }

    /**
     * doRequest fills historyList and moves nextEndTime as side effects and returns null;
     * onSuccess then hands the filled list to the listener. Example: rows with t 900, 850 and 800
     * leave nextEndTime at 799 for the following request.
     */
    private void fetchHistory(final long endTime, final FetchListener fetchListener) {
        final List<History> historyList = new ArrayList<>();

        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                String result = App.webApiClient.navigationHistory(COUNT_PER_REQUEST, endTime);

                JSONObject json = new JSONObject(result);
                JSONArray historyArray = json.getJSONObject("objects").getJSONArray("history");

                for(int i = 0; i < historyArray.length(); i++) {
                    JSONObject obj = historyArray.getJSONObject(i);
                    History history = History.parse(obj);
                    historyList.add(history);
                    nextEndTime = (long) history.t - 1; // 1秒前を指定しないと次ページと重複してしまう
                }

                L.d("result=" + result);
                return null;
            }
            @Override
            public void onSuccess(String result) {
                fetchListener.onFetch(historyList);
            }
            @Override
            public void onError(String result) {
                alert("Error", result);
            }
        });
    }

    /**
     * Rows are appended to lHistoryBoxContainer, so later pages appear below earlier ones. A tap
     * on a row opens its detail screen with the same History object.
     */
    private void addHistoryListToView(List<History> historyList) {
        L.d("historyList.size()=" + historyList.size());

        ViewGroup lContainer = findViewById(R.id.lHistoryBoxContainer);

        for(final History history : historyList) {
            View v = createViewById(R.layout.history_box, R.id.lHistoryBox);
            lContainer.addView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistoryDetail(history);
                }
            });
            commonSetValue(v, history, true);
            TextView tvHistoryTime = v.findViewById(R.id.tvHistoryTime);
            tvHistoryTime.setText(AppUtil.convertCommonDateString((long) history.t));
            // Example: soc 80 gives "SOC 80%", and soc -1 gives "SOC -%".
            String soc = String.format("SOC %s", history.soc == -1 ? "-" : String.valueOf(history.soc));
            TextView tvHistorySoc = v.findViewById(R.id.tvHistorySoc);
            tvHistorySoc.setText(soc + "%");
            // A charging startTime of -1 hides both charging lines. The times are seconds; the
            // cast to long comes before the multiplication by 1000, so the product is computed in
            // long.
            if (history.charging.startTime != -1) {
                TextView tvHistoryStartTime = v.findViewById(R.id.tvHistoryStartTime);
                tvHistoryStartTime.setText("Charging start time  " + AppUtil.dateToDateString(new Date((long) history.charging.startTime * 1000), true, true));
                TextView tvHistoryEndTime = v.findViewById(R.id.tvHistoryEndTime);
                tvHistoryEndTime.setText("Charging end time  " + AppUtil.dateToDateString(new Date((long) history.charging.endTime * 1000), true, true));
            } else {
                v.findViewById(R.id.tvHistoryStartTime).setVisibility(View.GONE);
                v.findViewById(R.id.tvHistoryEndTime).setVisibility(View.GONE);
            }
        }
        // Armed after the rows are added, so the end check waits for them to be laid out.
        if(historyList.size() == COUNT_PER_REQUEST) setScrollViewListener();
    }

    /**
     * Stations that are not EVgo get the arc logo, plus the list or detail background chosen by
     * inList; EVgo keeps the layout's defaults.
     */
    private void commonSetValue(View v, History history, boolean inList) {
        // common
        if (!history.stationType.equals("EVgo")) {
            v.setBackground(getDrawable(inList ? R.drawable.history__arc : R.drawable.station_info__drive_the_arc__bg));
            ImageView ivHistoryLogo = v.findViewById(R.id.ivHistoryLogo);
            ivHistoryLogo.setImageDrawable(getDrawable(R.drawable.arc_logo_history));
        }
        TextView tvHistoryStationName = v.findViewById(R.id.tvHistoryStationName);
        setTextView(tvHistoryStationName, history.label);
    }

    // history list tap event
    private void showHistoryDetail(final History history) {
        // Going back from the detail screen calls show(), which refetches and rebuilds the list
        // from the first page.
        showHeaderBar("Navigation History Detail", new Runnable() {
            @Override
            public void run() {
                show();
            }
        });

        showContainer(R.layout.navigation_history_detail);

        // 個別文字列情報設定
        View v = findViewById(R.id.lHistoryBoxDetail);
        commonSetValue(v, history, false);
        TextView tvHistoryDetailAddressLine1 = v.findViewById(R.id.tvHistoryDetailAddressLine1);
        setTextView(tvHistoryDetailAddressLine1, history.getAddressTextLine1());
        TextView tvHistoryDetailAddressLine2 = v.findViewById(R.id.tvHistoryDetailAddressLine2);
        setTextView(tvHistoryDetailAddressLine2, history.getAddressTextLine2());

        // Each detail view puts a new map fragment in lMapHistoryDetail. commitAllowingStateLoss
        // lets the commit go through even after the activity state is saved.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        mMapFragment = SupportMapFragment.newInstance();
        transaction.replace(R.id.lMapHistoryDetail, mMapFragment);
        transaction.commitAllowingStateLoss();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Markers and the camera move are done on the first camera change, and the
                // listener then removes itself, so they are added once. Only points with a
                // non-null latLng get a marker and count toward the camera bounds.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // lMapHistoryDetailのpaddingTopに合わせて着地点をimageの中心にしている
                        googleMap.setPadding(0, (int) Util.dpToPixels(Controller.getActivity(), 164), 0, 0);
                        List<LatLng> latLngList = new ArrayList<>();
                        if (history.fromLocation.latLng != null) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(history.fromLocation.latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_here)));
                            latLngList.add(history.fromLocation.latLng);
                        }
                        if (history.wpLocation.latLng != null) {
                            // The waypoint pin follows the station type, like the logo and
                            // background in commonSetValue.
                            int wpIconId = history.stationType.equals("EVgo") ? R.drawable.mappin_evgo_ok : R.drawable.mappin_arc_ok;
                            googleMap.addMarker(new MarkerOptions()
                                    .position(history.wpLocation.latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(wpIconId)));
                            latLngList.add(history.wpLocation.latLng);
                        }
                        if (history.toLocation.latLng != null) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(history.toLocation.latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_destination)));
                            latLngList.add(history.toLocation.latLng);
                        }
                        CameraUpdate update = AppUtil.createCameraUpdate(getActivity(), latLngList);
                        googleMap.moveCamera(update);
                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            }
        });
    }

    private void setTextView(TextView tv, String historyString) {
        tv.setText(historyString);
    }

    /**
     * Armed only after a full page. The fetched page is appended, and it re-arms this listener if
     * that page is also full.
     */
    private void setScrollViewListener() {
        final ScrollViewExt scrollViewHistory = this.findViewById(R.id.scrollViewHistory);

        final Runnable onScrolled = new Runnable() {
            @Override
            public void run() {
                L.d("onScrolled");
                fetchHistory(nextEndTime, new FetchListener() {
                    @Override
                    public void onFetch(List<History> list) {
                        // The list may have been closed, or a row opened, before the page came back.
                        if (findViewById(R.id.lHistoryBoxContainer) == null) return;
                        addHistoryListToView(list);
                    }
                });
            }
        };

        // hasScrolledToEnd removes this listener after it fires, so further scrolling during the
        // request does not start a second fetch.
        scrollViewHistory.setScrollViewListener(new ScrollViewExt.ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
                hasScrolledToEnd(scrollView, onScrolled);
            }
        });

        // 一行しかない場合、onScrollChangedが呼ばれない
        hasScrolledToEnd(scrollViewHistory, onScrolled);
    }

    /**
     * Height 0 or a pending layout means the rows are not laid out yet, so no check is done.
     * Example: last child bottom 2000, height 800 and scrollY 1200 give 0, which runs the fetch
     * and drops the listener.
     */
    private void hasScrolledToEnd(ScrollViewExt scrollView, Runnable runnable) {
        if (scrollView == null)
            return;

        if (scrollView.getHeight() == 0 || scrollView.isLayoutRequested())
            return;
        // The bottom of the last child is the bottom of the scrolled content; a difference of zero
        // or less means the viewport has reached it.
        int lastChildAtBottom = scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom();
        if (lastChildAtBottom - (scrollView.getHeight() + scrollView.getScrollY()) <= 0 && runnable != null) {
            runnable.run();
            scrollView.setScrollViewListener(null);
        }
    }
}
