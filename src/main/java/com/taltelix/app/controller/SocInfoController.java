/*
 * Shows the battery state of charge from App as a text label, a coloured arc and an "… ago" age
 * line. showSocInfo chooses the text, colours and arc from App.getSoc(), where -1 means no value,
 * then refreshes the age line. A 10-second interval keeps recomputing that line. Once the value is
 * two days old, it is reset to -1 and the display is redrawn. Tapping the block starts SOC input
 * in the wizard.
 */
package com.taltelix.app.controller;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.util.Event;
import com.taltelix.util.Util;
import com.taltelix.util.customview.ArcViewSmall;

import java.io.File;
import java.util.Date;

public class SocInfoController extends Controller {

    /**
     * Indexed by the level from AppUtil.getSocLevel. Index 3 is used when no value is entered, and
     * index 4 is the text colour for every level except 0.
     */
    private static final String[] SOC_BAR_COLORS = {
        getString(R.color.soc_bar_red),
        getString(R.color.soc_bar_yellow),
        getString(R.color.soc_bar_blue),
        getString(R.color.soc_bar_no),
        getString(R.color.soc_bar_black)
    };

    private TextView tvSOC = findViewById(R.id.tvSoc);
    private TextView tvSOCInfo = findViewById(R.id.tvSOCInfo);
    private ArcViewSmall lSocBar = findViewById(R.id.lSocBar);

    public SocInfoController() {
        Util.setInterval(new Runnable() {

            @Override
            public void run() {
                updateSocLastUpdatedTime();
            }
        }, 1000 * 10);

        findViewById(R.id.lSOC).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Event.trigger(getString(R.string.ON_CLICK_SOC_INFO));
                App.track("map,main,click,btn_soc");
                App.wizardController.initInputSoc();
            }
        });
        showSocInfo();
    }

    public void setVisible(boolean visible) {
        findViewById(R.id.lSOC).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showSocInfo() {

        int soc = App.getSoc();

        int socLevel = AppUtil.getSocLevel(soc);

        String strSoc;
        // With no value, the message and arc use the index 3 colour, and the arc is drawn full at
        // 100.
        if (soc == -1) {
            strSoc = "SOC is not entered";
            socLevel = 3;
            soc = 100;
            tvSOC.setTextColor(Color.parseColor(SOC_BAR_COLORS[3]));
            tvSOCInfo.setTextColor(Color.parseColor(SOC_BAR_COLORS[3]));
        } else {
            strSoc = "" + soc + "%";
            if (socLevel == 0) {
                tvSOC.setTextColor(Color.parseColor(SOC_BAR_COLORS[socLevel]));
                tvSOCInfo.setTextColor(Color.parseColor(SOC_BAR_COLORS[socLevel]));
            } else {
                // Levels other than 0 colour the texts with index 4, while the arc keeps the
                // level's own colour.
                tvSOC.setTextColor(Color.parseColor(SOC_BAR_COLORS[4]));
                tvSOCInfo.setTextColor(Color.parseColor(SOC_BAR_COLORS[4]));
            }
        }

        tvSOC.setText(strSoc);
        lSocBar.setPercentage(soc, SOC_BAR_COLORS[socLevel]);

        updateSocLastUpdatedTime();
    }

    private void updateSocLastUpdatedTime() {

        if (App.getSoc() == -1) {
            tvSOCInfo.setText("");
            return;
        }

        // With a value but no timestamp, the age text is left unchanged.
        if (App.getSocUpdatedTime() == null) return;

        Date now = new Date();
        long socUpdatedTimeInMiliSeconds = App.getSocUpdatedTime().getTime();

        long diffInMinutes = (now.getTime() - socUpdatedTimeInMiliSeconds) / 1000 / 60;

        // a SOC older than two days is discarded
        if (diffInMinutes >= 60 * 24 * 2) {
            // After the reset, showSocInfo draws the no-value state. Its call back into this
            // method then clears the age text and returns.
            App.setSoc(-1);
            showSocInfo();
            return;
        }

        String socInfo = createElapsedTimeExpression(diffInMinutes);

        tvSOCInfo.setText(socInfo);
    }

    /**
     * Shows only the largest unit, with a "!" prefix above 1440 minutes. For example, 45 gives "45
     * min. ago", 90 gives "1 hour ago" (minutes 30, totalHours 1, days 0), and 1500 gives "! 1 day
     * ago" (totalHours 25, days 1). The caller passes fewer than 2880 minutes, so days is 0 or 1
     * there.
     */
    private String createElapsedTimeExpression(long elapsedMinutes) {

        StringBuilder strElapsed = new StringBuilder();

        if (elapsedMinutes > 60 * 24) {
            strElapsed.append("! ");
        }

        // m holds first the minutes of the hour, then the hours of the day.
        long m = elapsedMinutes % 60;
        long totalHours = (elapsedMinutes - m) / 60;

        m = totalHours % 24;
        long days = (totalHours - m) / 24;

        long hoursOfDay = m;
        long minutesOfHour = elapsedMinutes % 60;

        if (days == 1) {
            strElapsed.append(String.format("%d day", days));
        } else {
            if (hoursOfDay > 0) {
                strElapsed.append(String.format("%d hour", hoursOfDay));
                if (hoursOfDay > 1) {
                    strElapsed.append("s");
                }
            } else {
                strElapsed.append(String.format("%d min.", minutesOfHour));
            }
        }
        strElapsed.append(" ago");

        return strElapsed.toString();
    }

    @SuppressWarnings("unused")
    private void testCreateElapsedTimeExpression() {
        File file = new File(getDailyDirectoryName() + "/testCreateElapsedTimeExpression.log");

        for (long min=0; min<=3000; min++) {
            Util.appendFileContents(file, String.format("min=%d, result=%s\r\n", min, createElapsedTimeExpression(min)));
        }
    }
}
