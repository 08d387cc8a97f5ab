/*
 * Shows a Stats menu with one entry, which opens the congestion status list. A separate usage path
 * fetches last-week and last-month kWh from the web API and then shows two bars. Each bar animates
 * to a width set by the value divided by a fixed maximum. The header's back action returns from
 * the usage screen to the menu, and from the menu it closes the header bar and the container.
 */
package com.taltelix.app.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.Event;
import com.taltelix.util.L;

import org.json.JSONObject;

public class StatsController extends AppController {

    /**
     * Values that fill a bar completely: 25 kWh in a week gives 25 / 50 = 0.5 of the bar width.
     */
    private final static double WEEK_MAX = 50.0;
    private final static double MONTH_MAX = 100.0;

    public void show() {

        // Back from this menu closes both the header bar and the container instead of returning to
        // another screen.
        showHeaderBar("Stats", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });
        showContainer(R.layout.menu_container);
        ViewGroup lMenu = findViewById(R.id.lMenuContainer);
        appendMenuItem(lMenu, "Charging Congestion Status, Forecast & Stats", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CongestionStatusListController().show(true);
            }
        }, true);

    }


    private void showUsageStatistics() {

        // doRequest returns null, so the parsed values are kept in the task's fields for onSuccess
        // to read.
        App.webApiClient.asyncRequest(new WebApiTask() {
            double last1WeekKwh;
            double last1monthKwh;

            @Override
            public String doRequest() throws Exception {
                String r = App.webApiClient.statsData();
                L.d("stats=" + r);

                // org.json throws if "objects" or either kWh key is missing or not numeric, so
                // both values must be present in the response.
                JSONObject json = new JSONObject(r).getJSONObject("objects");

                last1WeekKwh = json.getDouble("last_1week_kwh");
                last1monthKwh = json.getDouble("last_1month_kwh");


                L.d("last1WeekKwh=%.2f", last1WeekKwh);
                L.d("last1monthKwh=%.2f", last1monthKwh);

                return null;
            }

            @Override
            public void onSuccess(String responseText) {
                showUI(last1WeekKwh, last1monthKwh);
            }

            // Failures are ignored, so the screen does not change.
            @Override
            public void onError(String errmsg) {

            }
        });
    }



    private void showUI(double last1WeekKwh, double last1monthKwh) {

        Event.trigger(getString(R.string.STATS));

        // Back from the usage screen rebuilds the Stats menu.
        showHeaderBar("Usage Statistics", new Runnable() {
            @Override
            public void run() {
                show();
            }
        });

        showContainer(R.layout.stats);

        View vBarLastOneWeek = findViewById(R.id.barLastOneWeek);
        View vBarLastOneMonth = findViewById(R.id.barLastOneMonth);

        ((TextView) vBarLastOneWeek.findViewById(R.id.tvCaption)).setText("Preceding one week");
        ((TextView) vBarLastOneMonth.findViewById(R.id.tvCaption)).setText("Preceding one month");

        ((TextView) vBarLastOneWeek.findViewById(R.id.tvBarValue)).setText(String.format("%.2f", last1WeekKwh));
        ((TextView) vBarLastOneMonth.findViewById(R.id.tvBarValue)).setText(String.format("%.2f", last1monthKwh));

        // The ratio is not clamped: 150 kWh in a month gives 150 / 100 = 1.5, a bar wider than its
        // laid-out width.
        barAnimation(vBarLastOneWeek.findViewById(R.id.lBar), last1WeekKwh / WEEK_MAX);
        barAnimation(vBarLastOneMonth.findViewById(R.id.lBar), last1monthKwh / MONTH_MAX);
    }

    private void barAnimation(View lBar, double percentage) {
        ScaleAnimation anim;
        // Scales only horizontally from 0 to the ratio, pivoting at the view's left edge (the
        // default pivot); fillAfter keeps the final width after the 700 ms run.
        anim = new ScaleAnimation(0.0f, (float) percentage, 1.0f, 1.0f);
        anim.setDuration(700);
        anim.setFillAfter(true);
        lBar.startAnimation(anim);
    }


}
