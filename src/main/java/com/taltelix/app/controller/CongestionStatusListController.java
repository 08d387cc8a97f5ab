/*
 * Shows a list of nearby charging sites. Each row has a stacked bar for the current charger
 * statuses and three bars for predicted occupancy in later hours. show(true) reads the car
 * position, asks the web API for sites around it and stores the parsed hours and sites in fields.
 * onSuccess then builds the rows through initView and initBodyView. show(false) skips the request
 * and rebuilds the rows from those stored fields, so it depends on an earlier successful
 * show(true). Tapping a row hands that site's id to CongestionStatusWeeklyController, whose back
 * action calls show(false).
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CongestionStatusListController extends AppController {
    private View rootView;
    private View lCongestionHeader;
    private LatLng position;

    /**
     * Header times and the site array from the last successful response; they are kept so that
     * show(false) can redraw the list without another request.
     */
    private JSONObject hours;
    private JSONArray sites;
    /**
     * Number of prediction bars per row: graphViews index 0 is the current bar, and indexes 1 to
     * this value hold hour_later 1 to this value.
     */
    private static final int LATER_HOURS_COUNT = 3;

    /**
     * One colored segment of a stacked bar: its status key plus the count or percentage that
     * becomes its layout weight.
     */
    private static class CongestionStatus implements Comparable {
        public static final String AVAILABLE = "available";
        public static final String IN_USE = "in_use";
        public static final String ERROR = "error";
        public static final String UNAVAILABLE = "unavailable";

        /**
         * Keys read from each prediction entry, which carries no unavailable share.
         */
        public static final String[] STATUS_LABELS = {
                AVAILABLE,
                IN_USE,
                ERROR
        };
        /**
         * Keys read from current_statuses; a key that is absent or zero draws no segment.
         */
        public static final String[] STATUS_LABELS_FOR_NOW = {
                AVAILABLE,
                IN_USE,
                ERROR,
                UNAVAILABLE
        };
        public String status;
        public float weight;
        public boolean nowOrPrediction;

        public CongestionStatus(String status, int weight, boolean nowOrPrediction) {
            this.status = status;
            this.weight = weight;
            this.nowOrPrediction = nowOrPrediction;
        }

        @Override
        public int compareTo(Object o) {
            // Sorts ascending by getDisplayOrder, so segments stack top to bottom as error (order
            // 0), unavailable, in use, then available. The orders are 0 to 3, so the subtraction
            // cannot overflow.
            return (this.getDisplayOrder() - ((CongestionStatus) o).getDisplayOrder());
        }

        /**
         * Maps the status to its color resource; an unrecognised status is logged and the method
         * returns 0.
         */
        public int getStatusColor() {
            int color = 0;

            switch (status) {
                case IN_USE:
                    color = getColor(R.color.congestion_list_in_use);
                    break;
                case UNAVAILABLE:
                    color = getColor(R.color.congestion_list_unavailable);
                    break;
                case AVAILABLE:
                    color = getColor(R.color.congestion_list_available);
                    break;
                case ERROR:
                    color = getColor(R.color.congestion_list_malfunction);
                    break;
                default:
                    L.e("Unknown status:"+status);
            }
            return color;
        }

        public int getDisplayOrder() {
            switch (status) {
                case UNAVAILABLE:
                    return 1;
                case IN_USE:
                    return 2;
                case AVAILABLE:
                    return 3;
            }
            // Error and any unknown status fall through to 0 and sort first.
            return 0;
        }

        public void addViewTo(ViewGroup view) {
            FrameLayout box = new FrameLayout(getActivity());
            box.setBackgroundColor(getStatusColor());
            // A height of 0 with a weight makes the parent LinearLayout share its height by
            // weight: with available 2 and in_use 1, the boxes take two thirds and one third. A
            // box with weight 0 takes no height.
            view.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
        }
    }

    /**
     * With globalProgress true, a car position is required and fresh data is fetched; with false,
     * hours and sites from an earlier fetch are reused. A missing position returns before any view
     * is shown, and the alert appears only when GPS is on.
     */
    public void show(boolean globalProgress) {
        if (globalProgress) {
            boolean gpsOn = Util.checkGPSService(getActivity());
            position = App.mapController.getCarPosition();
            L.d("position =" + position);
            if (position == null) {
                if (gpsOn) {
                    alert("Error", getString(R.string.failed_to_get_your_location));
                }
                return;
            }
        }

        showHeaderBar("Station Status Graph (Current & Forecast)", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });

        showContainer(R.layout.congestion_status_list);
        rootView = findViewById(R.id.lContainer);
        lCongestionHeader = rootView.findViewById(R.id.lCongestionHeader);
        // The column header stays hidden until initView has filled the rows.
        lCongestionHeader.setVisibility(View.INVISIBLE);

        if (globalProgress) {
            fetchCongestionStatus();
        } else {
            try {
                initView();
            } catch (JSONException e) {
                L.e(e);
            }
        }
    }

    /**
     * doRequest parses the response and stores hours and sites in the fields; onSuccess only
     * builds views from those fields.
     */
    private void fetchCongestionStatus() {
        App.webApiClient.asyncRequest(new WebApiTask() {

            @Override
            public String doRequest() throws Exception {
                String result = App.webApiClient.statsCongestionStations(position, true);
                L.d("result=" + result);

                JSONObject response = new JSONObject(result);
                JSONObject objects = response.getJSONObject("objects");
                hours = objects.getJSONObject("hours");
                sites = objects.getJSONArray("sites");

                return null;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    initView();
                } catch (JSONException e) {
                    L.e(e);
                }
            }

            @Override
            public void onError(String message) {
                alert("Error", message);
            }
        });
    }

    /**
     * Builds the rows first, then reveals the header and starts the tutorial step anchored on the
     * graph container.
     */
    private void initView() throws JSONException {
        initBodyView();

        lCongestionHeader.setVisibility(View.VISIBLE);

        App.tutorialController.
                showCongestionStatusListTutorial1(
                        rootView.findViewById(R.id.lCongestionGraphContainer));
    }

    /**
     * Styles a plug type option as selected or not. A null view or label makes this do nothing,
     * and the check icon is optional.
     */
    private void updatePlugType(View view, TextView textView, View checkedIcon, boolean selected) {
        if(view == null || textView == null) {
            return;
        }
        if (selected) {
            view.setBackground(getDrawable(R.drawable.congestion_list__plug_type));
            textView.setTextColor(0xff16b4ee);
        } else {
            view.setBackground(null);
            textView.setTextColor(0xff7e7e7e);
        }
        if (checkedIcon != null) {
            checkedIcon.setSelected(selected);
        }
    }

    private void initBodyView() throws JSONException {
        TextView tvTimeNow = rootView.findViewById(R.id.tvTimeNow);
        tvTimeNow.setText(hours.optString("now"));

        // now labels the current bar and boundary supplies the four column labels; optString
        // leaves a label empty when the array is shorter.
        JSONArray boundary = hours.getJSONArray("boundary");
        ((TextView) rootView.findViewById(R.id.tvTime1)).setText(boundary.optString(0));
        ((TextView) rootView.findViewById(R.id.tvTime2)).setText(boundary.optString(1));
        ((TextView) rootView.findViewById(R.id.tvTime3)).setText(boundary.optString(2));
        ((TextView) rootView.findViewById(R.id.tvTime4)).setText(boundary.optString(3));

        ViewGroup lStationsList = rootView.findViewById(R.id.lStationsList);
        // Clearing is needed because show(false) rebuilds the list into the same container.
        lStationsList.removeAllViews();

        for (int i = 0; i < sites.length(); i++) {
            final JSONObject siteObject = sites.getJSONObject(i);

            final ViewGroup item = createView(R.layout.congestion_status_item);
            lStationsList.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.tutorialController.closeOrRunChain();
                    String siteId = siteObject.optString("site_id");
                    // Opens the weekly chart for this site. Its back action calls show(false),
                    // which redraws this list from the stored data without a new request.
                    new CongestionStatusWeeklyController(siteId, new Runnable() {
                        @Override
                        public void run() {
                            show(false);
                        }
                    }).init();
                }
            });

            TextView tvStationName = item.findViewById(R.id.tvStationName);
            tvStationName.setText(siteObject.optString("name"));

            TextView tvStationDistance = item.findViewById(R.id.tvStationDistance);
            // getString and getInt throw when distance or charger_num is missing. The
            // JSONException then stops the whole list build, leaving later sites undrawn.
            tvStationDistance.setText(siteObject.getString("distance") + "miles");

            int chargerNum = siteObject.getInt("charger_num");
            TextView tvChargerCount = item.findViewById(R.id.tvChargerCount);
            tvChargerCount.setText("x" + chargerNum);

            ViewGroup lCongestionGraphNow = item.findViewById(R.id.lCongestionGraphNow);
            ViewGroup[] graphViews = new ViewGroup[] {
                    lCongestionGraphNow,
                    (ViewGroup) item.findViewById(R.id.lCongestionGraph1),
                    (ViewGroup) item.findViewById(R.id.lCongestionGraph2),
                    (ViewGroup) item.findViewById(R.id.lCongestionGraph3)
            };

            for (View view : graphViews) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Bar height scales at 16dp per charger, so a site with 3 chargers gets 48dp bars,
                // which the segments then divide.
                params.height = (int) Util.dpToPixels(getActivity(), 16 * chargerNum);
                view.setLayoutParams(params);
            }

            List<CongestionStatus> list = new ArrayList<>();
            JSONObject current_statuses = siteObject.getJSONObject("current_statuses");

            for (String label : CongestionStatus.STATUS_LABELS_FOR_NOW) {
                // Current values are whole charger counts, so with 3 chargers, 2 available and 1
                // in use fill the bar as two thirds and one third.
                int weight = current_statuses.optInt(label);
                if (weight > 0) {
                    list.add(new CongestionStatus(label, weight, true));
                }
            }

            Collections.sort(list);
            for (CongestionStatus status : list) {
                status.addViewTo(lCongestionGraphNow);
            }

            JSONArray predictions = siteObject.optJSONArray("predictions");

            if (predictions != null) {
                // For each later hour, the first prediction whose hour_later matches is used; an
                // hour with no match leaves its bar empty.
                for (int hourLater = 1; hourLater <= LATER_HOURS_COUNT; hourLater++) {

                    // find JSONObject for hourLater
                    for (int j = 0; j < predictions.length(); j++) {
                        JSONObject prediction = predictions.getJSONObject(j);
                        if (hourLater != prediction.optInt("hour_later")) {
                            continue;
                        }

                        List<CongestionStatus> listLater = new ArrayList<>();
                        int allWeight = 0;
                        for (String label : CongestionStatus.STATUS_LABELS) {
                            // Prediction values are expected to be percentages. getInt throws if a
                            // key is missing, and zero values are kept but take no height.
                            int weight = prediction.getInt(label);
                            listLater.add(new CongestionStatus(label, weight, false));

                            allWeight += weight;
                        }

                        // A sum other than 100 is only logged; the bar is still drawn with heights
                        // proportional to the values that arrived.
                        if (allWeight != 100) {
                            L.e("Invalid weight sum:"+allWeight
                                    + " (" + siteObject.optString("name") + ')');
                        }

                        Collections.sort(listLater);
                        for (CongestionStatus status : listLater) {
                            // graphViews[hourLater] lines up because index 0 is the current bar
                            // and hours start at 1.
                            status.addViewTo(graphViews[hourLater]);
                        }

                        // Stopping after the first match keeps a duplicate entry for the same hour
                        // from being stacked a second time.
                        break;
                    }
                }
            }
        }
    }
}
