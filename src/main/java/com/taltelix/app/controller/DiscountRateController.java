/*
 * Shows a four-cell hour timeline for site discount rates and pushes the chosen hour's rate to
 * every site marker. Pressing the schedule button records the current hour, labels the timeline,
 * sets showDiscount and shows the bar; tapping a cell moves showIdx; close hides the bar and
 * clears the flag. Each of these ends in update, which highlights the selected cell and posts a
 * pass over all sites that stores getDiscountRate for thisHour plus showIdx and refreshes each
 * marker.
 */
package com.taltelix.app.controller;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.SiteDiscountRate;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.util.Calendar;
import java.util.Map;

public class DiscountRateController extends AppController{

    private View rootView;
    /**
     * showIdx indexes this array, so it stays within 0 to 3.
     */
    private int[] cellIds = new int[] { R.id.lDiscountScheduleTimeLineCell1, R.id.lDiscountScheduleTimeLineCell2, R.id.lDiscountScheduleTimeLineCell3, R.id.lDiscountScheduleTimeLineCell4 };

    private int showIdx;
    private int thisHour;
    private View lDiscountScheduleTimeLine;
    private View lFooterIconContainer;
    private boolean onMap;
    private boolean showDiscount = false;

    /**
     * Returns -1 while the timeline is hidden or the site has no rates; update writes that value
     * to the site just like a real rate.
     */
    private int getDiscountRate(String site_id) {
        if (!showDiscount) return -1;
        SiteDiscountRate sdr = App.discountRateRepository.get(site_id);
        if (sdr == null) return -1;
        return sdr.getTodayRateByHour(thisHour + showIdx);
    }

    /**
     * showDiscount must be false before update runs so the posted pass writes -1 to every site.
     */
    public void close() {
        if (!showDiscount) return;
        hide();
        showDiscount = false;
        update();
    }

    public void init(int rootResId, boolean onMap) {
        this.onMap = onMap;
        rootView = findViewById(rootResId);
        lDiscountScheduleTimeLine = rootView.findViewById(R.id.lDiscountScheduleTimeLine);
        lDiscountScheduleTimeLine.setVisibility(View.GONE);
        lFooterIconContainer = findViewById(R.id.lFooterIconContainer);

        rootView.findViewById(R.id.ivDiscountScheduleClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        rootView.findViewById(R.id.lDiscountScheduleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is ignored unless hasShown returns true for this tutorial key.
                if (!App.tutorialController.hasShown("DISCOUNT_SCHEDULE_TUTORIAL", true)) return;
                onClickDiscountScheduleButton();
            }
        });
    }


    /**
     * thisHour is read before the calendar is advanced; at 14:xx the five labels read 2 PM through
     * 6 PM in the "h a" format, and cell i then stands for hour thisHour + i.
     */
    private void onClickDiscountScheduleButton() {
        showIdx = 0;

        int[] tvIds = new int[] { R.id.tvDiscountScheduleTimeLine1, R.id.tvDiscountScheduleTimeLine2, R.id.tvDiscountScheduleTimeLine3, R.id.tvDiscountScheduleTimeLine4, R.id.tvDiscountScheduleTimeLine5 };
        Calendar cal = Calendar.getInstance();
        thisHour = cal.get(Calendar.HOUR_OF_DAY);
        for (int tvId : tvIds) {
            TextView tv = rootView.findViewById(tvId);
            tv.setText(DateFormat.format("h a", cal).toString());
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
        showDiscount = true;
        update();

        // Cell listeners are reattached on each press; setOnClickListener replaces the earlier
        // one, and each listener captures its own index.
        for (int i = 0; i < cellIds.length; i++) {
            final int idx = i;
            rootView.findViewById(cellIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdx = idx;
                    L.d("showIdx:" + showIdx);
                    update();
                }
            });
        }
        show();
    }

    private void show() {
        lDiscountScheduleTimeLine.setVisibility(View.VISIBLE);
        // Lifts the footer icons 45 dp while the timeline is visible; hide sets the offset back to
        // 0.
        lFooterIconContainer.setTranslationY(Util.dpToPixels(getActivity(), -45));
        App.mapController.updateBlur();
        if (onMap) Event.trigger("DISCOUNT_SCHEDULE_SHOW");
    }


    private void hide() {
        lDiscountScheduleTimeLine.setVisibility(View.GONE);
        lFooterIconContainer.setTranslationY(Util.dpToPixels(getActivity(), 0));
        App.mapController.updateBlur();
        if (onMap) Event.trigger("DISCOUNT_SCHEDULE_HIDE");
    }

    private void update() {
        for (int i = 0; i < cellIds.length; i++) {
            rootView.findViewById(cellIds[i]).setSelected(false);
        }
        rootView.findViewById(cellIds[showIdx]).setSelected(true);

        // Rates are read when the message runs, so they reflect showDiscount and showIdx at that
        // moment rather than when it was posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Site> entry : App.siteRepository.getSiteMap().entrySet()) {
                    int discount_rate = getDiscountRate(entry.getKey());
                    Site site = entry.getValue();
                    site.setDiscountRate(discount_rate);
                    site.updateMarker();
                }
            }
        });
    }
}
