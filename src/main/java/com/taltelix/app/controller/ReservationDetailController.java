/*
 * Shows one reservation's station, asset, date and time, with buttons to navigate, cancel and go
 * back. The constructor resolves the site from the reservation's siteId and keeps the reservation
 * only if both are present. show still opens the header and container when they are missing but
 * fills in nothing. A confirmed cancel sends a request and, on success, refreshes user options,
 * clears the reservation notification and alarm, and drops the list's cached data before closing.
 * Closing returns to the reservation list when one was given and otherwise removes this screen.
 * tryShow and onNotification open it for the user's current reservation.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.Site;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;

public class ReservationDetailController extends AppController {
    /**
     * When null, close removes this screen instead of returning to a list.
     */
    private ReservationListController reservationListController = null;
    private ReservationInfo reservationInfo = null;
    private Site site;


    public ReservationDetailController(
            ReservationInfo reservationInfo,
            ReservationListController reservationListController) {
        // Both early returns leave reservationInfo null. A non-null reservationInfo therefore
        // always comes with a resolved site, which the navigate button relies on.
        if(reservationInfo == null) {
            L.e("reservationInfo is null.");
            return;
        }
        this.site = App.siteRepository.getSiteMap().get(reservationInfo.siteId);
        if(this.site == null) {
            L.e("Not found charger:"+reservationInfo.stationId);
            return;
        }
        this.reservationListController = reservationListController;
        this.reservationInfo = reservationInfo;
    }

    public void show() {
        showHeaderBar("Your Reservation", new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        // The header and container appear before the null check, so an unresolved reservation
        // still shows a closable, empty screen.
        showContainer(R.layout.reservation_detail__container);


        if (this.reservationInfo == null) {
            return;
        }

        View v = findViewById(R.id.lContainer);

        TextView tvChargerName = v.findViewById(R.id.tvChargerName);
        tvChargerName.setText(this.reservationInfo.stationName);

        TextView tvAssetId = v.findViewById(R.id.tvAssetId);
        tvAssetId.setText(this.reservationInfo.getAssetId());

        TextView tvDate = v.findViewById(R.id.tvDate);
        tvDate.setText(this.reservationInfo.getReservationDate());

        TextView tvTime = v.findViewById(R.id.tvTime);
        tvTime.setText(this.reservationInfo.getReservationTimeExpression());

        v.findViewById(R.id.tvNavigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is started only if the GPS check passes.
                if (!Util.checkGPSService(getActivity())) {
                    return;
                }

                App.stationInfoController.sendNavigationLogAndNavigation(site);
            }
        });


        v.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm("Cancellation of Reservation", "Are you sure you want to cancel your reservation?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.webApiClient.asyncRequest(new WebApiTask() {
                                    @Override
                                    public String doRequest() throws Exception {
                                        App.webApiClient.chargerReservationCancel(reservationInfo);
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(String w) {
                                        // Refreshes the user options without a follow-up callback.
                                        AppController.getUserOption(null);
                                        ReservationInfo.clearNotification();
                                        ReservationInfo.clearAlarm();
                                        if (reservationListController != null) {
                                            // Dropping the list's cached response makes the
                                            // show(false) in close fetch fresh slots, so the
                                            // cancelled slot no longer shows as the user's.
                                            reservationListController.invalidate();
                                        }
                                        close();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        alert("Error", message);
                                    }
                                });
                            }
                        }, null);
            }
        });

        v.findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Returns to the list through show(false), which skips the tutorial prompt and fetches again
     * if the cache was invalidated.
     */
    private void close() {
        if (reservationListController != null) {
            reservationListController.show(false);
        } else {
            closeHeaderBar();
            closeContainer();
        }
    }

    /**
     * Uses the user's stored reservation and whichever list is currently displayed, if any, so
     * that back leads to that list.
     */
    public static void tryShow() {
        new ReservationDetailController(App.userOption.reservationInfo, ReservationListController.shownList).show();
    }

    /**
     * The 10-minutes-before and 30- and 34-minutes-after notices open the details only while a
     * reservation still exists. The 20-minutes-after notice only shows the auto-cancel message,
     * and other ids do nothing.
     */
    public static void onNotification(int notificationId, long timestamp) {
        switch (notificationId) {
            case Consts.REQ_CD_RESERVATION_BEFORE_10MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_30MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_34MIN:
                if (ReservationInfo.hasReservationInfo()) {
                    tryShow();
                }
                break;
            case Consts.REQ_CD_RESERVATION_AFTER_20MIN:
                alert("", "As the reservation time has passed 20 minutes, your charge reservation has been automatically canceled.");
                break;
        }
    }
}
