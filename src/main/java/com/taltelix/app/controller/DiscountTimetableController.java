/*
 * Builds a full-screen discount timetable: a pager of dates on top, a column of site names, and
 * one row of 24 hourly cells per site. show inflates everything once and keeps each site's Row in
 * siteRowMap, keyed by site id. showDateDiscountRate then fills every Row for one date; it runs
 * for the first date and again each time the pager selects another page. The header and body
 * scroll views are kept at the same horizontal position and start scrolled near the current hour.
 * Cells dim hours already past and mark the current hour with a line.
 */
package com.taltelix.app.controller;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.SiteDiscountRate;
import com.taltelix.app.repository.DiscountRateRepository;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DiscountTimetableController extends AppController{

    private View lContainer;
    /**
     * Filled by show and read by showDateDiscountRate; sites without an entry are skipped when
     * rates are applied, and put replaces an earlier Row for the same site id.
     */
    private Map<String,Row> siteRowMap = new HashMap<>();


    public void show() {
        final List<DiscountRateRepository.DiscountRateDate> dates = App.discountRateRepository.getDates();
        // With no dates nothing is shown, not even the header bar.
        if (dates.size() == 0) return;

        showHeaderBar("Discount Timetable", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });

        showContainer(R.layout.discount_timetable);

        lContainer = findViewById(R.id.lContainer);

        ViewPager vpDiscountTimetableDates = findViewById(R.id.vpDiscountTimetableDates);
        DatePagerAdapter pagerAdapter = new DatePagerAdapter(dates);
        vpDiscountTimetableDates.setAdapter(pagerAdapter);

        vpDiscountTimetableDates.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                // index is the page position, which matches the order of dates handed to the
                // adapter.
                showDateDiscountRate(dates.get(index));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 駅名の枠を作成
        ViewGroup lStationNames = lContainer.findViewById(R.id.lStationNames);
        ViewGroup lDiscountTimeTable = lContainer.findViewById(R.id.lDiscountTimeTable);
        Iterator<SiteDiscountRate> sdrList = App.discountRateRepository.walkSiteDiscountRates();
        L.d("DiscountTimeTable.build ui.");
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        while (sdrList.hasNext()) {
            SiteDiscountRate sdr = sdrList.next();

            // 駅名
            ViewGroup station_layout = (ViewGroup)inflater.inflate(R.layout.discount_timetable_station_name, lStationNames, false);
            lStationNames.addView(station_layout);
            TextView tvStationName = (TextView) station_layout.findViewWithTag("station_name");
            // Every site id that has discount rates must exist in the site map, or site.name
            // throws.
            Site site = App.siteRepository.getSiteMap().get(sdr.siteId);
            tvStationName.setText(site.name);

            // タイムテーブル
            ViewGroup row_layout = (ViewGroup)inflater.inflate(R.layout.discount_timetable__tablerow, lDiscountTimeTable, false);
            lDiscountTimeTable.addView(row_layout);

            Row row = new Row();
            siteRowMap.put(sdr.siteId, row);
            // The row layout must have at least 24 children; child i becomes the cell for hour i.
            for (int i = 0; i < 24; i++) {
                View v = row_layout.getChildAt(i);
                Cell cell = new Cell((ViewGroup)v);
                row.cells[i] = cell;
            }
        }
        // フォント設定を反映
        Util.applyFonts(lStationNames);
        Util.applyFonts(lDiscountTimeTable);
        L.d("DiscountTimeTable.build ui end.");

        // showDateDiscountRate is called directly so the first date is filled without relying on
        // the page listener.
        vpDiscountTimetableDates.setCurrentItem(0);
        showDateDiscountRate(dates.get(0));

        final HorizontalScrollView hsvHeader = lContainer.findViewById(R.id.hsvHeader);
        final HorizontalScrollView hsvBody = lContainer.findViewById(R.id.hsvBody);
        // setOnScrollChangeListener exists only from API 23, so on older devices the header and
        // body scroll independently. Setting an equal scrollX fires no further change, so the two
        // listeners do not echo each other endlessly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hsvBody.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    hsvHeader.setScrollX(scrollX);
                }
            });
            hsvHeader.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    hsvBody.setScrollX(scrollX);
                }
            });
        }

        Calendar cal = Calendar.getInstance();
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Uses 40 dp per hour column and backs off 20 dp: at hour 9 the target is 340 dp, and at
        // hour 0 it is -20 dp, which scrollToCurrentHour treats as nothing to do.
        final int currentX = (int)Util.dpToPixels(getActivity(), hour * 40 - 20);

        scrollToCurrentHour(currentX, hsvHeader, hsvBody);

        Event.trigger("DISCOUNT_TIMETABLE");
    }

    /**
     * Both views get the same target, so header and body line up even on devices without the
     * scroll listeners.
     */
    private void scrollToCurrentHour(final int currentX, final HorizontalScrollView hsvHeader, final HorizontalScrollView hsvBody) {
        // Before layout the views cannot scroll and stay at 0. So the scroll is set again every
        // 100ms until either view reports a nonzero position; a target of 0 or less (hour 0)
        // stops at once.
        if (currentX <= 0 || hsvHeader.getScrollX() != 0 || hsvBody.getScrollX() != 0) {
            L.d("already set.");
            return;
        }
        L.d("currentX=" + currentX);
        hsvHeader.setScrollX(currentX);
        hsvBody.setScrollX(currentX);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToCurrentHour(currentX, hsvHeader, hsvBody);
            }
        }, 100);
    }

    /**
     * Each page is one date view; the view itself is the key returned by instantiateItem, and
     * isViewFromObject matches it by identity.
     */
    private class DatePagerAdapter extends PagerAdapter {

        private List<DiscountRateRepository.DiscountRateDate> dates;

        public DatePagerAdapter(List<DiscountRateRepository.DiscountRateDate> dates) {
            this.dates = dates;
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Context context = container.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.discount_timetable__date, container, false);
            Util.applyFonts(view);

            TextView tvDate = (TextView)view.findViewWithTag("date");
            String date = this.dates.get(position).getDate();
            tvDate.setText(convertDateToFormat(date));

            // PagerAdapter leaves adding the page to the container up to instantiateItem.
            container.addView(view);
            // Tapping a neighbouring date page makes it current, which in turn fires
            // onPageSelected and refills the table.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewPager viewPager = (ViewPager)container;
                    viewPager.setCurrentItem(position);
                }
            });

            DiscountRateRepository.DiscountRateDate drd = dates.get(position);
            int weekday = drd.getWeekday();
            int color;
            // weekday: 0 = Sunday, 6 = Saturday
            if (weekday == 0 || drd.isHoliday()) {
                color = 0xe56667;
            } else if (weekday == 6) {
                color = getColor(R.color.azure);
            } else {
                color = 0x474747;
            }
            // Below API 23 the date keeps the layout's text color; the OR forces full opacity onto
            // the fixed RGB values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvDate.setTextColor(0xff000000 | color);
            }


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * Runs whenever the primary page is set: the current date stays fully opaque and every
         * other page dims to 0.2.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            for (int i = 0, c = container.getChildCount(); i < c; i++) {
                View child = container.getChildAt(i);
                TextView tvDate = (TextView)child.findViewWithTag("date");
                if (child == object) {
                    tvDate.setAlpha(1.0f);
                } else {
                    tvDate.setAlpha(0.2f);
                }
            }
        }
    }

    /**
     * Applies one date to every Row: for each site it finds the DayRates whose date string equals
     * the page's date and writes all 24 hours.
     */
    private void showDateDiscountRate(DiscountRateRepository.DiscountRateDate drd) {
        // 年
        TextView tvYear = (TextView)lContainer.findViewWithTag("year");
        String year = convertDateToYear(drd.getDate());
        tvYear.setText(year);

        Iterator<SiteDiscountRate> sdrList = App.discountRateRepository.walkSiteDiscountRates();
        while (sdrList.hasNext()) {
            SiteDiscountRate sdr = sdrList.next();
            for (SiteDiscountRate.DayRates dayRates : sdr.weeklyRates) {
                if (!dayRates.getDate().equals(drd.getDate())) continue;
                // 日付が一致した場合
                String cm = DateFormat.format("yyyy/MM/dd HH", Calendar.getInstance()).toString();
                String siteId = sdr.siteId;
                if (!siteRowMap.containsKey(siteId)) continue;
                Row row = siteRowMap.get(siteId);
                for (int h = 0; h < 24; h++) {
                    String prefix = String.format("%s %02d", dayRates.getDate(), h);
                    int cmp = cm.compareTo(prefix);
                    row.cells[h].setDiscountRateAndCongestion(dayRates.getRate(h), dayRates.getCongestion(h), cmp);
                }
            }
        }
    }

    /**
     * Holds one hour cell's child views, found once by tag, so rates can be rewritten without
     * further lookups.
     */
    private class Cell {
        private final FrameLayout lDiscountRateContainer;
        private final TextView tvDiscountRate;
        private final TextView tvPercent;
        private final TextView tvOff;
        private final TextView tvHyphen;
        private final FrameLayout lCongestion;
        private final FrameLayout currentLine;

        public Cell(ViewGroup cell) {
            lDiscountRateContainer = (FrameLayout)cell.findViewWithTag("discount_rate_container");
            tvDiscountRate = (TextView)cell.findViewWithTag("discount_rate");
            tvPercent = (TextView)cell.findViewWithTag("percent");
            tvOff = (TextView)cell.findViewWithTag("off");
            tvHyphen = (TextView)cell.findViewWithTag("hyphen");
            lCongestion = (FrameLayout)cell.findViewWithTag("congestion");
            currentLine = (FrameLayout)cell.findViewWithTag("current_line");
        }

        /**
         * rate 100 shows "Free", any other positive rate shows the number in the rate container,
         * and 0 or below shows "-". Congestion falls into four bands split at 25, 50 and 75, so 60
         * picks the third color. cmp above 0 dims the cell to 0.2, and only cmp 0 shows the
         * current-hour line.
         */
        public void setDiscountRateAndCongestion(int rate, int congestion, int cmp) {
            if (rate == 100) {
                lDiscountRateContainer.setVisibility(View.GONE);
                tvHyphen.setVisibility(View.VISIBLE);
                tvHyphen.setText("Free");
            } else if (rate > 0) {
                lDiscountRateContainer.setVisibility(View.VISIBLE);
                tvDiscountRate.setText(String.valueOf(rate));
                tvHyphen.setVisibility(View.GONE);
            } else {
                lDiscountRateContainer.setVisibility(View.GONE);
                tvHyphen.setVisibility(View.VISIBLE);
                tvHyphen.setText("-");
            }
            int c;
            if (congestion < 25) {
                c = 0xffffff;
            } else if (congestion < 50) {
                c = 0xffe4db;
            } else if (congestion < 75) {
                c = 0xffc0ad;
            } else {
                c = 0xff8a66;
            }
            lCongestion.setBackgroundColor(0xff000000 | c);

            float alpha = cmp > 0 ? 0.2f : 1.0f;
            lDiscountRateContainer.setAlpha(alpha);
            tvHyphen.setAlpha(alpha);
            currentLine.setVisibility(cmp == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * cells[h] is the cell for hour h, from 0 to 23.
     */
    private class Row {
        public Cell[] cells = new Cell[24];
    }


    /**
     * Parses "yyyy/MM/dd" and formats it as abbreviated weekday, dot, abbreviated month, comma and
     * unpadded day, with English names on any device locale; input that cannot be parsed is
     * returned unchanged.
     */
    private String convertDateToFormat(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE. MMM, d", Locale.ENGLISH);
        try {
            Date parsed = sdf.parse(date);
            return sdf2.format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Takes the four-digit year from a "yyyy/MM/dd" string for the year label, returning the input
     * unchanged if it cannot be parsed.
     */
    private String convertDateToYear(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        try {
            Date parsed = sdf.parse(date);
            return sdf2.format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }
}
