/*
 * Shows a status box for the user's latest ticket, or no view at all when there is none. A
 * reservation gets the reservation layout with its asset id. Other tickets get the discount text
 * and, for EVGO stations, a different background. A click opens the station for the ticket and
 * then calls the tutorial controller.
 */
package com.taltelix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.model.ITicket;
import com.taltelix.app.model.ITicketReservation;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.StationType;

public class TicketStatusBoxFragment extends AppFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final ITicket latestTicket = App.userOption.getLatestTicket();
        // Returning null gives the fragment no view at all.
        if (latestTicket == null) return null;

        boolean isReservation = latestTicket instanceof ITicketReservation;
        inflateRootView(inflater, container, isReservation ? R.layout.status_box__reservation : R.layout.status_box__ticket);

        TextView tv = (TextView) findViewById(R.id.tvTime);
        TextView tvDate = (TextView) findViewById(R.id.tvDate);

        long timestamp = latestTicket.getStartTime();
        // Both lines come from the start time: the time text is followed by " -" and the date text
        // by ", ".
        tv.setText(ReservationInfo.convertTimestampToHHMM(timestamp) + " -");
        tvDate.setText(ReservationInfo.convertTimestampToDate(timestamp) + ", ");

        String siteName = latestTicket.getSiteName();
        tv = (TextView) findViewById(R.id.tvStationName);
        tv.setText(siteName);

        if (isReservation) {
            TextView tvAssetId = (TextView) findViewById(R.id.tvReservationAssetId);
            tvAssetId.setText(((ITicketReservation) latestTicket).getAssetId());
        } else {
            TextView tvDiscountInfo = (TextView) findViewById(R.id.tvDiscountInfo);
            int discountRate = latestTicket.getDiscountRate();
            // A rate of 100 shows "Free" and 25 shows "25% OFF". A rate of 0 would show "0% OFF",
            // but that view is hidden just below.
            String discountRateString = (discountRate == 100) ? "Free" : String.format("%d%% OFF", discountRate);
            tvDiscountInfo.setText(discountRateString);
            if (discountRate == 0) tvDiscountInfo.setVisibility(View.GONE);
            if(latestTicket.getStationType() == StationType.EVGO)
            {
                rootView.setBackgroundResource(R.drawable.status_box__ticket__bg_evgo);
            }
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reservation opens the site named in App.userOption.reservationInfo rather than
                // the ticket's own site, always as an ARC station, and nothing opens when that
                // info is null. Other tickets open their own site with their own station type.
                if (latestTicket instanceof ITicketReservation) {
                    if (App.userOption.reservationInfo != null) {
                        Site site = App.siteRepository.getSiteMap().get(App.userOption.reservationInfo.siteId);
                        App.stationInfoController.tryShowingStation(site, StationType.ARC);
                    }
                } else {
                    String siteId = latestTicket.getSiteId();
                    Site site = App.siteRepository.getSiteMap().get(siteId);
                    App.stationInfoController.tryShowingStation(site, latestTicket.getStationType());
                }

                // Runs after either branch, even when no station was opened.
                App.tutorialController.closeOrRunChain();
            }
        });


        return rootView;
    }
}
