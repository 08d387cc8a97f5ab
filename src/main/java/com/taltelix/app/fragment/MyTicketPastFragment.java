/*
 * Shows the user's past tickets grouped by month. onCreateView inflates the screen and asks the
 * web API client for the ticket history, and doRequest parses the JSON reply into
 * ticketHistoryMonths. When the request succeeds, showHistory sets up a ViewPager with one page
 * per month and starts on the last month. showMonth rebuilds the ticket rows whenever a page is
 * selected, picking each row's icon, description layout and discount text from the ticket's type,
 * state and discount rate. A click on a row goes to the registered OnHistoryClickListener. The
 * parser, the pager adapter and the page listener share the month list, so it must be filled
 * before showHistory runs.
 */
package com.taltelix.app.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.model.TicketHistory;
import com.taltelix.app.model.TicketHistoryMonth;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTicketPastFragment extends AppFragment {
    /**
     * Holds months in the order the server sent them, and the last entry is the one shown first.
     * The request in onCreateView fills it, and the pager adapter and the page listener read it by
     * position.
     */
    List<TicketHistoryMonth> ticketHistoryMonths = new ArrayList<>();
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    private OnHistoryClickListener onHistoryClickListener;

    public void setOnHistoryClickListener(OnHistoryClickListener onHistoryClickListener) {
        this.onHistoryClickListener = onHistoryClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateRootView(inflater, container, R.layout.my_ticket__past);
        // The request starts on every view creation, so each time the view is rebuilt the history
        // is fetched again.
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                String result = App.webApiClient.chargeLinkageTicketHistory();
                L.d("ticket history=" + result);
                // The reply is an object whose "objects" array holds months, each with "period",
                // "total" and a "tickets" array. A missing key makes the org.json getters throw a
                // JSONException, which ends the parsing.
                JSONObject jsonTicketHistoryList = new JSONObject(result);
                JSONArray jsonArrayTicketHistories = jsonTicketHistoryList.getJSONArray("objects");

                // Cleared first so a repeated request replaces the months instead of adding them
                // twice. Months fully parsed before a failing entry stay in the list.
                ticketHistoryMonths.clear();
                for (int i = 0; i < jsonArrayTicketHistories.length(); i++) {
                    TicketHistoryMonth ticketHistoryMonth = new TicketHistoryMonth();
                    JSONObject jsonTicketHistoryMonth = jsonArrayTicketHistories.getJSONObject(i);
                    ticketHistoryMonth.period = jsonTicketHistoryMonth.getString("period");
                    ticketHistoryMonth.total = jsonTicketHistoryMonth.getString("total");

                    JSONArray jsonArrayTicketHistory = jsonTicketHistoryMonth.getJSONArray("tickets");
                    for (int j = 0; j < jsonArrayTicketHistory.length(); j++) {
                        JSONObject jsonTicketHistory = jsonArrayTicketHistory.getJSONObject(j);
                        L.d("history=" + jsonTicketHistory.toString());
                        TicketHistory ticketHistory = new TicketHistory();
                        // Every field is kept as the server's string, including numbers such as
                        // cost and discount rate, which showMonth then matches as text.
                        ticketHistory.date = jsonTicketHistory.getString("date");
                        ticketHistory.siteId = jsonTicketHistory.getString("site_id");
                        ticketHistory.description = jsonTicketHistory.getString("description");
                        ticketHistory.chargingTime = jsonTicketHistory.getString("charging_time");
                        ticketHistory.discountRate = jsonTicketHistory.getString("discount_rate");
                        ticketHistory.cost = jsonTicketHistory.getString("cost");
                        ticketHistory.chargeAmount = jsonTicketHistory.getString("charge_amount");
                        ticketHistory.type = jsonTicketHistory.getString("type");
                        ticketHistory.state = jsonTicketHistory.getString("state");
                        ticketHistoryMonth.ticketHistoryList.add(ticketHistory);
                    }
                    ticketHistoryMonths.add(ticketHistoryMonth);
                }
                // The parsed months reach the UI through the shared field, not through this return
                // value.
                return null;
            }

            @Override
            public void onSuccess(String result) {
                // The user may have left the screen while the history was on its way.
                if (getContext() == null) return;
                showHistory();
            }

            @Override
            public void onError(String message) {

            }
        });

        return rootView;
    }

    private void showHistory() {
        // With no months, nothing is set up and the row area stays as inflated.
        if (ticketHistoryMonths.size() == 0) return;

        ViewPager vp = (ViewPager) findViewById(R.id.vpTicketHistoryPastMonths);
        PagerAdapter adapter = new MonthPagerAdapter(ticketHistoryMonths);
        // The adapter holds the same list object as the field, so its page count follows the
        // field.
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position maps straight to the list index because the adapter has one page per
                // month in list order.
                showMonth(ticketHistoryMonths.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Starts on the newest month, the last list entry; with three months the pager moves to
        // page 2.
        vp.setCurrentItem(vp.getAdapter().getCount() - 1);

        // Called directly because onPageSelected fires only when the page changes. With a single
        // month the pager stays on page 0, so no rows would appear otherwise. If showMonth also
        // runs from the listener, running it twice is harmless because it clears the container
        // first.
        showMonth(ticketHistoryMonths.get(ticketHistoryMonths.size() - 1));
    }

    /**
     * Rebuilds the ticket rows for one month.
     */
    private void showMonth(TicketHistoryMonth ticketHistoryMonth) {
        ViewGroup container = rootView.findViewById(R.id.lTicketHistoryContainer);
        // Cleared so that switching months replaces the rows rather than appending to them.
        container.removeAllViews();

        TextView tvTotal = (TextView) findViewById(R.id.tvTicketHistoryTotal);
        tvTotal.setText(ticketHistoryMonth.total);

        for (int i = 0; i < ticketHistoryMonth.ticketHistoryList.size(); i++) {
            final TicketHistory ticketHistory = ticketHistoryMonth.ticketHistoryList.get(i);

            // One row view per ticket is made from the row layout, with the container as its
            // parent.
            ViewGroup r = Controller.createView(R.layout.my_ticket__past__history, container);

            TextView tvDateTime = r.findViewById(R.id.tvTicketHistoryDateTime);
            tvDateTime.setText(ticketHistory.date);

            TextView tv = r.findViewById(R.id.tvTicketHistoryStationName);
            tv.setText(ticketHistory.getLabel());
            tv = r.findViewById(R.id.tvTicketHistoryChargingTime);
            tv.setText(ticketHistory.chargingTime);
            tv = r.findViewById(R.id.tvTicketHistoryChargeAmount);
            tv.setText(ticketHistory.chargeAmount);
            tv = r.findViewById(R.id.tvTicketHistoryDiscount);
            tv.setText(ticketHistory.discountRate);
            tv = r.findViewById(R.id.tvTicketHistoryChargeCost);
            tv.setText(ticketHistory.cost);

            int ticketIconImageResourceId = Consts.INVALID_RESOURCE_ID;
            int ticketIconLayoutResourceId = Consts.INVALID_RESOURCE_ID;
            // A type not listed here leaves both resource ids at 0, so the icon image is left as
            // inflated and no description is added.
            switch (ticketHistory.type) {
                case "charging":
                    ticketIconImageResourceId = R.drawable.past_discount_blank;
                    ticketIconLayoutResourceId = R.layout.ticket_history__past_icon_charging;
                    break;

                case "diamond":
                    ticketIconImageResourceId = R.drawable.past_diamond_blank;
                    ticketIconLayoutResourceId = R.layout.ticket_history__past_icon_special;
                    break;

                case "reservation":
                    ticketIconImageResourceId = R.drawable.past_reservation_blank;
                    ticketIconLayoutResourceId = R.layout.ticket_history__past_icon_reservation;
                    break;

                case "special":
                    ticketIconImageResourceId = R.drawable.past_discount_blank;
                    ticketIconLayoutResourceId = R.layout.ticket_history__past_icon_special;
                    break;
            }

            // An expired or canceled state replaces the type's icon image but keeps its
            // description layout. It also fades every TextView in the row to black at alpha 0x32
            // (about 20%) and puts the capitalised state in the cost column; for example
            // "CANCELED" becomes "Canceled".
            switch (ticketHistory.state) {
                case "expired":
                case "canceled":
                    ticketIconImageResourceId = R.drawable.past_canceled_blank;
                    Util.walkViewGroup(r, new Util.WalkViewGroupListener() {
                        @Override
                        public void callback(View childView) {
                            if (childView instanceof TextView) {
                                TextView tv = (TextView) childView;
                                tv.setTextColor(0x32000000);
                            }
                        }
                    });
                    String expression = ticketHistory.state;
                    expression = expression.substring(0, 1).toUpperCase() + expression.substring(1).toLowerCase();
                    tv = r.findViewById(R.id.tvTicketHistoryChargeCost);
                    tv.setText(expression);
                    break;
            }


            // Maps the rate text to the description. "100%" shows "Free" and "0%" or "--" shows
            // "Check-in", and both of these hide the percent sign view. Any other value loses its
            // "%", so "25%" shows "25" next to the percent view.
            String discountExpression = "";
            boolean isDiscountPercent = true;
            switch (ticketHistory.discountRate) {
                case "100%":
                    discountExpression = "Free";
                    isDiscountPercent = false;
                    break;

                case "0%":
                case "--":
                    discountExpression = "Check-in";
                    isDiscountPercent = false;
                    break;

                default:
                    discountExpression = ticketHistory.discountRate.replace("%", "");
            }

            ImageView ivTicketIcon = r.findViewWithTag("ivTicketIcon");
            // Context.getDrawable(int) exists from API 21 on, so older devices keep the inflated
            // icon.
            if (ticketIconImageResourceId != Consts.INVALID_RESOURCE_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivTicketIcon.setImageDrawable(getContext().getDrawable(ticketIconImageResourceId));
            }

            // The description layout is added to the row's tagged container only for known types,
            // so for other types the discount text is never shown.
            if (ticketIconLayoutResourceId != Consts.INVALID_RESOURCE_ID) {
                ViewGroup vgDescriptionContainer = Controller.createView(ticketIconLayoutResourceId,
                        (ViewGroup) r.findViewWithTag("ticketIconDescriptionContainer"));

                tv = vgDescriptionContainer.findViewWithTag("tvDiscountExpression");
                tv.setText(discountExpression);
                if (!isDiscountPercent) {
                    tv = vgDescriptionContainer.findViewWithTag("tvDiscountExpressionPercent");
                    // A description layout without the percent view is simply skipped here.
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            // The listener is read at click time, so a listener set after the rows were built
            // still receives this row's entry.
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onHistoryClickListener != null) {
                        onHistoryClickListener.onClick(ticketHistory);
                    }
                }
            });
        }
    }

    public interface OnHistoryClickListener {
        void onClick(TicketHistory ticketHistory);
    }

    /**
     * Gives one page per month that shows only the period label; the ticket rows live outside the
     * pager and showMonth rebuilds them.
     */
    private class MonthPagerAdapter extends PagerAdapter {
        private List<TicketHistoryMonth> monthList;

        public MonthPagerAdapter(List<TicketHistoryMonth> monthList) {
            super();
            this.monthList = monthList;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.my_ticket__past__month, container, false);
            Util.applyFonts(view);
            ((TextView) view.findViewWithTag("month")).setText(monthList.get(position).getPeriodExpression());
            container.addView(view);
            // A click on a page moves the pager to that page, so tapping a neighbouring month
            // selects it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewPager)container).setCurrentItem(position);
                }
            });
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes the object as a view.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return monthList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Checks every child of the pager each time the primary page is set: the current
            // page's label turns azure and every other label is faded. getColor(int, Theme) needs
            // API 23, so older devices keep the inflated colours.
            for (int i = 0, len = container.getChildCount(); i < len; ++i) {
                View childView = container.getChildAt(i);
                TextView tv = childView.findViewWithTag("month");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (childView == object) {
                        tv.setTextColor(getResources().getColor(R.color.azure, null));
                    } else {
                        tv.setTextColor(0x32000000);
                    }
                }
            }
        }
    }
}
