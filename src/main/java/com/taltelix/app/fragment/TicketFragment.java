/*
 * Shows a single ticket card built from an ITicket passed in the arguments under KEY_TICKET. The
 * layout comes from one of three type-to-layout maps, chosen by the KEY_IS_ACTIVATION and
 * KEY_IS_STATION_INFO flags. onCreateView then fills whichever discount, site and expiration views
 * that layout contains. The static getExpirationString helpers build the "Expiration : " text used
 * here.
 */
package com.taltelix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.model.ITicket;
import com.taltelix.app.model.TicketType;

import java.util.HashMap;
import java.util.Map;

public class TicketFragment extends AppFragment {
    public static final String KEY_TICKET = "TICKET";
    public static final String KEY_IS_ACTIVATION = "IS_ACTIVATION";
    public static final String KEY_IS_STATION_INFO = "IS_STATION_INFO";

    /**
     * Plain card layouts, covering six ticket types including both diamond states.
     */
    private final static Map<TicketType, Integer> mapTicketLayout = new HashMap<TicketType, Integer>() {{
        put(TicketType.DISCOUNT, R.layout.my_ticket__ticket__discount);
        put(TicketType.CHARGING, R.layout.my_ticket__ticket__charging);
        put(TicketType.SPECIAL, R.layout.my_ticket__ticket__special);
        put(TicketType.RESERVATION, R.layout.my_ticket__ticket__reservation);
        put(TicketType.DIAMOND_PRE, R.layout.my_ticket__ticket__diamond_pre);
        put(TicketType.DIAMOND_VALID, R.layout.my_ticket__ticket__diamond_valid);
    }};

    /**
     * Activation variants; unlike the plain map, this one has no DIAMOND_PRE entry.
     */
    private final static Map<TicketType, Integer> mapTicketLayoutActivation = new HashMap<TicketType, Integer>() {{
        put(TicketType.DISCOUNT, R.layout.my_ticket__ticket__discount__activation);
        put(TicketType.CHARGING, R.layout.my_ticket__ticket__charging__activation);
        put(TicketType.SPECIAL, R.layout.my_ticket__ticket__special__activation);
        put(TicketType.DIAMOND_VALID, R.layout.my_ticket__ticket__diamond_valid__activation);
        put(TicketType.RESERVATION, R.layout.my_ticket__ticket__reservation__activation);
    }};


    /**
     * Station info variants exist only for discount, charging and special tickets.
     */
    private final static Map<TicketType, Integer> mapTicketLayoutStationInfo = new HashMap<TicketType, Integer>() {{
        put(TicketType.DISCOUNT, R.layout.my_ticket__ticket__discount__station_info);
        put(TicketType.CHARGING, R.layout.my_ticket__ticket__charging__station_info);
        put(TicketType.SPECIAL, R.layout.my_ticket__ticket__special__station_info);
    }};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        ITicket ticket = (ITicket) args.getSerializable(KEY_TICKET);

        TicketType ticketType = ticket.getTicketType();
        boolean isDiamondValid = ticketType == TicketType.DIAMOND_VALID;
        // Each later assignment overwrites layoutId, so station info wins over activation, which
        // wins over the plain card. With both flags set, the station info layout is used.
        int layoutId = mapTicketLayout.get(ticketType);
        if (args.getBoolean(KEY_IS_ACTIVATION, false)) {
            layoutId = mapTicketLayoutActivation.get(ticketType);
        }
        boolean isStationInfo = args.getBoolean(KEY_IS_STATION_INFO, false);
        if (isStationInfo) layoutId = mapTicketLayoutStationInfo.get(ticketType);

        inflateRootView(inflater, container, layoutId);

        TextView tv;

        // discount rate
        TextView tvDiscountRate = rootView.findViewById(R.id.tvDiscountRate);
        TextView tvPercent = rootView.findViewById(R.id.tvPercent);
        // Not every layout has these views, so the rate is shown only when the view exists. A rate
        // of 0 shows "Charging Ticket" and 100 shows "Free", and both hide the percent view; any
        // other rate, such as 30, shows "30" beside it.
        if (tvDiscountRate != null) {
            int discountRate = ticket.getDiscountRate();
            boolean isPercent = true;
            switch (discountRate) {
                case 0:
                    tvDiscountRate.setText("Charging Ticket");
                    isPercent = false;
                    break;

                case 100:
                    tvDiscountRate.setText("Free");
                    isPercent = false;
                    break;

                default:
                    tvDiscountRate.setText(String.valueOf(discountRate));
            }

            if (!isPercent && tvPercent != null) {
                tvPercent.setVisibility(View.GONE);
            }
        }

        // site name text
        TextView tvDetail = rootView.findViewById(R.id.tvDetail);
        TextView tvDetail2 = rootView.findViewById(R.id.tvDetail2);

        if (ticketType == TicketType.DIAMOND_PRE) {
            tvDiscountRate.setTextColor(getResources().getColor(R.color.diamond_pre_text));
            tvPercent.setTextColor(getResources().getColor(R.color.diamond_pre_text));
            tvDetail.setTextColor(getResources().getColor(R.color.diamond_pre_text));
        }

        long expirationTimestamp = ticket.getExpirationTime();

        if (tvDetail != null) {
            StringBuffer detail = new StringBuffer();
            // A diamond valid ticket names no site and shows a fixed station phrase instead.
            if (isDiamondValid) {
                detail.append("at any DRIVEtheARC station");
            } else {
                detail.append(ticket.getSiteName());
            }
            tvDetail.setText(detail.toString());

            // The second detail line is left alone for DIAMOND_PRE. containsTime is false for
            // diamond valid tickets and true for every other type.
            if (ticketType != TicketType.DIAMOND_PRE && tvDetail2 != null) {
                tvDetail2.setText(getExpirationString(expirationTimestamp, !isDiamondValid));
            }
        }

        tv = rootView.findViewById(R.id.tvExpiration);
        if (tv != null) {
            // A station info card shows text built from both the start and expiration times; other
            // cards show the expiration line with the time included.
            if (isStationInfo) {
                tv.setText(AppUtil.convertCommonDateStringForStationInfo(ticket.getStartTime(), expirationTimestamp));
            } else {
                tv.setText(getExpirationString(expirationTimestamp));
            }
        }

        if (isStationInfo) {
            // Returns false, so the long click is not reported as consumed.
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DiscountInfoCellFragment.cancelChargingTicket();
                    return false;
                }
            });
        }

        return rootView;
    }

    public static String getExpirationString(long expirationTimestamp) {
        return getExpirationString(expirationTimestamp, true);
    }

    /**
     * The result is "Expiration : " followed by whatever AppUtil.convertCommonDateString returns
     * for the timestamp and flag.
     */
    public static String getExpirationString(long expirationTimestamp, boolean containsTime) {
        String expirationDate = AppUtil.convertCommonDateString(expirationTimestamp, containsTime);
        return "Expiration : " + expirationDate;
    }
}
