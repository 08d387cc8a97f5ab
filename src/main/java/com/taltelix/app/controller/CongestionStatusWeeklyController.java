/*
 * Shows one charging site's occupancy as a grid of day columns by 24 hour rows, switchable between
 * a last-seven-days view and a summary view. init shows the container, blanks the titles and calls
 * show(true); the two type tabs then call show with their mode. show requests the site's data,
 * stores objects and congestionList, and on success marks the chosen tab and calls initView.
 * initView rebuilds the hour labels, day headers and colored cells from those fields. The back
 * action is the Runnable given to the constructor.
 */
package com.taltelix.app.controller;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CongestionStatusWeeklyController extends AppController {
    /**
     * Height of one hour row in dp. Hour labels and grid cells both use it, and the auto-scroll
     * target of 312dp equals 13 of these rows.
     */
    private static final int CELL_HEIGHT = 24; // dp

    private View rootView;
    private String siteId;
    private Runnable backListener;
    /**
     * Per-day entries from the last response, read by initView and calcMonthYear after a
     * successful request.
     */
    private JSONArray congestionList;
    private JSONObject objects;
    private View lCongestionHeader;

    public CongestionStatusWeeklyController(String siteId, Runnable backListener) {
        this.siteId = siteId;
        this.backListener = backListener;
    }

    /**
     * show(true) runs before the tab listeners are set, so the last-seven-days view loads first.
     */
    public void init() {
        showHeaderBar("Station Occupancy Rate Chart", backListener);
        showContainer(R.layout.congestion_status_weekly);
        rootView = findViewById(R.id.lContainer);
        lCongestionHeader = rootView.findViewById(R.id.lCongestionHeader);
        lCongestionHeader.setVisibility(View.INVISIBLE);

        ((TextView) rootView.findViewById(R.id.tvStationName)).setText("");
        ((TextView) rootView.findViewById(R.id.tvStationDistance)).setText("");
        ((TextView) rootView.findViewById(R.id.tvMonthYear)).setText("");

        show(true);

        View tvTypeLast7days = rootView.findViewById(R.id.tvTypeLast7days);
        View tvTypeSummary = rootView.findViewById(R.id.tvTypeSummary);
        tvTypeLast7days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(true);
            }
        });

        tvTypeSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(false);
            }
        });
    }

    /**
     * Tapping the tab that is already selected does nothing, so the current mode is not fetched
     * again. Selection is set only in onSuccess, so a failed request leaves the previous tab
     * active and a retry still goes through.
     */
    private void show(final boolean last7days) {
        final View tvTypeLast7days = rootView.findViewById(R.id.tvTypeLast7days);
        final View tvTypeSummary = rootView.findViewById(R.id.tvTypeSummary);

        if(last7days && tvTypeLast7days.isSelected()) {
            return;
        }

        if(!last7days && tvTypeSummary.isSelected()) {
            return;
        }

        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                // Reads the car position at request time rather than a stored one, and sends it
                // with the site id and mode.
                String result = App.webApiClient.statsCongestionStations(
                        App.mapController.getCarPosition(),
                        siteId,
                        last7days);

                L.d("result=" + result);

                JSONObject response = new JSONObject(result);

                objects = response.getJSONObject("objects");
                congestionList = objects.getJSONArray("list");
                return null;
            }

            @Override
            public void onSuccess(String result) {
                // Tabs are marked before initView, so the tab state matches the chosen mode even
                // if building the grid throws.
                tvTypeLast7days.setSelected(last7days);
                tvTypeSummary.setSelected(!last7days);
                try {
                    initView(last7days);

                    lCongestionHeader.setVisibility(View.VISIBLE);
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
     * Rebuilds every part from objects and congestionList. Each container is cleared first because
     * switching tabs calls this again on the same views.
     */
    void initView(boolean last7days) throws JSONException {
        TextView tvStationName = rootView.findViewById(R.id.tvStationName);
        tvStationName.setText(objects.optString("name"));

        TextView tvStationDistance = rootView.findViewById(R.id.tvStationDistance);
        tvStationDistance.setText(objects.optString("distance") + " miles");

        TextView tvMonthYear = rootView.findViewById(R.id.tvMonthYear);
        tvMonthYear.setText(calcMonthYear(last7days));

        final String now_day_of_the_week = objects.optString("now_day_of_the_week");
        final int now_hour = objects.optInt("now_hour");

        final int lightGreyColor = 0xff7e7e7e;

        ViewGroup lHourList = rootView.findViewById(R.id.lWeeklyCongestionTimes);
        lHourList.removeAllViews();
        // Adds 23 right-aligned labels, each one CELL_HEIGHT tall. Index i reads as i % 12 + 1,
        // with AM below 11: 0 gives 1 AM, 10 gives 11 AM, 11 gives 12 PM and 22 gives 11 PM.
        // Labels below 4 or above 18 are white, the rest grey.
        for (int i = 0; i < 23; i++) {
            TextView hour = new TextView(getActivity());
            hour.setTextSize(10);
            hour.setText((i % 12 + 1) + " " + ((i < 11) ? "AM" : "PM"));
            hour.setHeight((int) Util.dpToPixels(getActivity(), CELL_HEIGHT));
            hour.setTypeface(Typeface.SANS_SERIF);
            hour.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) Util.dpToPixels(getActivity(), CELL_HEIGHT));

            params.gravity = Gravity.RIGHT;
            hour.setTextColor(i < 4 || 18 < i ? 0xffffffff : lightGreyColor);
            lHourList.addView(hour, params);
        }

        ViewGroup lWeeklyHeader = rootView.findViewById(R.id.lWeeklyHeader);
        lWeeklyHeader.removeAllViews();

        ViewGroup lWeeklyCongestionBody = rootView.findViewById(R.id.lWeeklyCongestionBody);
        lWeeklyCongestionBody.removeAllViews();
        for (int i = 0; i < congestionList.length(); i++) {
            JSONObject object = congestionList.getJSONObject(i);

            String day_of_the_week = object.getString("day_of_the_week");
            String day = object.getString("day");
            // Today is matched by the day-of-week string; the match selects the header item and
            // today's cells from the current hour on.
            boolean isToday = now_day_of_the_week.equals(day_of_the_week);

            ViewGroup item = createView(last7days ?
                    R.layout.congestion_status_weekly_header_last7days :
                    R.layout.congestion_status_weekly_header_summary);
            // setSelected on the item also selects its child views, and emphasisHeaderTextView
            // checks that state to bold today's labels.
            item.setSelected(isToday);

            int color = 0;
            // Saturday and Sunday headers get their own text color; other days keep the layout's
            // color.
            if (day_of_the_week.toLowerCase().equals("sat")) {
                color = 0xff50b8df;
            } else if (day_of_the_week.toLowerCase().equals("sun")) {
                color = 0xf9e56667;
            }

            TextView tvDay = item.findViewById(R.id.tvDay);
            tvDay.setText(day_of_the_week);
            if (color != 0) tvDay.setTextColor(color);
            emphasisHeaderTextView(tvDay);

            if (last7days) {
                // day is split on slashes into year, month and day, and only the third part is
                // shown. A value with fewer parts leaves the date text as laid out.
                String[] split = day.split("\\/");

                TextView tvDate = item.findViewById(R.id.tvDate);
                if (split.length >= 3) {
                    tvDate.setText(split[2]);
                }
                if (color != 0) tvDate.setTextColor(color);
                emphasisHeaderTextView(tvDate);
            }

            // Header items and body columns both use width 0 with weight 1, so each day gets an
            // equal share and the two rows of columns line up.
            lWeeklyHeader.addView(item, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            LinearLayout lWeeklyCongestion = new LinearLayout(getActivity());
            lWeeklyCongestion.setOrientation(LinearLayout.VERTICAL);
            lWeeklyCongestionBody.addView(lWeeklyCongestion,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            JSONArray congestion = object.optJSONArray("congestion");
            // A day with no congestion array still draws 24 cells; optInt on the empty array
            // returns 0, so every cell stays blank.
            if (congestion == null) {
                congestion = new JSONArray();
            }

            for (int j = 0; j < 24; j++) {
                ViewGroup lCongestionCell = createView(R.layout.congestion_status_weekly_cell);
                lWeeklyCongestion.addView(lCongestionCell, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) Util.dpToPixels(getActivity(), CELL_HEIGHT)));

                addCongestionBox(congestion.optInt(j), lCongestionCell);

                // On today, the current hour and every later hour are selected. The current hour
                // also gets a 3dp opaque bar along its top.
                if (now_hour <= j && isToday) {
                    lCongestionCell.setSelected(isToday);

                    if (now_hour == j) {
                        FrameLayout timeView = new FrameLayout(getActivity());
                        timeView.setBackgroundColor(((0xff << 24) + 0x16b4ee));
                        FrameLayout.LayoutParams timeLayoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) Util.dpToPixels(getActivity(), 3));
                        timeLayoutParams.gravity = Gravity.TOP;
                        lCongestionCell.addView(timeView, timeLayoutParams);
                    }
                }
            }
        }
        rootView.setVisibility(View.VISIBLE);

        // Runs after 100 ms so that getHeight reflects the laid-out scroll view. The target of
        // 312dp is 13 rows of 24dp, and subtracting half the viewport height centres that row
        // edge. If the viewport is 624dp or taller, the result is not positive and no scroll
        // happens. Scrolling to 0 first makes the smooth scroll start from the top each time.
        Util.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView svWeeklyCongestion = rootView.findViewById(R.id.svWeeklyCongestion);
                // body is read only for the log line below.
                LinearLayout body = rootView.findViewById(R.id.lWeeklyCongestion);

                L.d("svWeeklyCongestion.getHeight()=" + svWeeklyCongestion.getHeight());
                L.d("lWeeklyCongestion.getHeight()=" + body.getHeight());

                int scrollY = (int) Util.dpToPixels(getActivity(), 312);
                scrollY -= svWeeklyCongestion.getHeight() / 2;
                if (scrollY > 0) {
                    svWeeklyCongestion.scrollTo(0, 0);
                    svWeeklyCongestion.smoothScrollTo(0, scrollY);
                }
            }
        }, 100);

        App.tutorialController.showCongestionStatusWeeklyTutorial(rootView.findViewById(R.id.lPlugTypes));
    }

    /**
     * Only selected views, that is today's header labels, are changed; unselected labels keep the
     * layout's font.
     */
    private void emphasisHeaderTextView(View child) {
        if(!child.isSelected()) {
            return;
        }
        child.setContentDescription("ProximaNova-Bold");
        L.d("child.getContentDescription=" + child.getContentDescription());
        Util.applyFonts(child);
    }

    private void addCongestionBox(int count, ViewGroup week_cell) {
        // Values below 25 leave the cell empty. The ranges 25 to 49, 50 to 74 and 75 or more each
        // pick a color, so 60 uses the 50_75 color. The box fills the cell less 6dp on each side.
        if (count < 25) return;
        int color;
        if (count < 50) color = getColor(R.color.congestion_weekly_25_50);
        else if (count < 75) color = getColor(R.color.congestion_weekly_50_75);
        else color = getColor(R.color.congestion_weekly_75_100);

        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(color);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        int margin = (int) Util.dpToPixels(getActivity(), 6);
        layoutParams.setMargins(margin, 0, margin, 0);

        week_cell.addView(view, layoutParams);
    }

    /**
     * Builds the month title for the last-seven-days view. The summary view, and any entry with a
     * missing day or fewer than three slash parts, returns an empty string.
     */
    private String calcMonthYear(boolean last7days) throws JSONException {
        if (!last7days) return "";

        String[] monthList = new String[]{
                "January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December"};

        int minMonth = 0;
        int maxMonth = 0;

        int minYear = 0;
        int maxYear = 0;

        for (int i = 0; i < congestionList.length(); i++) {
            JSONObject object = congestionList.getJSONObject(i);
            String day = object.optString("day");
            if (day == null || day.equals("")) {
                return "";
            }
            String[] split = day.split("\\/");
            if (split.length < 3) {
                return "";
            }

            int year = Integer.parseInt(split[0]);

            // min takes the first entry's year and month. max is overwritten by each later value
            // that differs from the first, so it ends as the last differing value rather than a
            // numeric maximum. Entries in month 3 and then month 4 give min 3 and max 4.
            if (minYear == 0) {
                minYear = year;
                maxYear = minYear;
            }
            if (minYear != year) maxYear = year;

            int month = Integer.parseInt(split[1]);
            if (minMonth == 0) {
                minMonth = month;
                maxMonth = minMonth;
            }
            if (minMonth != month) maxMonth = month;
        }
        // An empty list leaves both months at 0, which fails this range check and returns an empty
        // title.
        if (!(1 <= minMonth && minMonth <= 12 && 1 <= maxMonth && maxMonth <= 12)) {
            return "";
        }

        String result;

        // One month gives the full month name and year. Two months in one year give abbreviated
        // months joined by a dash, then the year. Otherwise each abbreviated month carries its own
        // year, as when month 12 of one year runs into month 1 of the next.
        if (minYear == maxYear && minMonth == maxMonth) {
            result = monthList[minMonth - 1] + " " + minYear;
        } else if (minYear == maxYear && minMonth != maxMonth) {
            result = Consts.MONTH_ABBREVIATIONS[minMonth - 1] + " - " + Consts.MONTH_ABBREVIATIONS[maxMonth - 1] + " " + minYear;
        } else {
            result = Consts.MONTH_ABBREVIATIONS[minMonth - 1] + " " + minYear + " - " +
                    Consts.MONTH_ABBREVIATIONS[maxMonth - 1] + " " + maxYear;
        }

        return result;
    }
}
