/*
 * Loads the reservation timeslots for a charger's station, keeps the parsed response in
 * jsonResult, and renders date headers followed by timeslot boxes styled by their status. A free
 * slot leads through a confirmation dialog to a reservation request. The user's own slot opens
 * ReservationDetailController with this list as the place to return to. The static shownList
 * points at the list currently rendered, so the detail screen and notifications can come back to
 * it. invalidate clears the cache so that the next show fetches again, which is what happens after
 * a successful reservation.
 */
package com.taltelix.app.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.Station;
import com.taltelix.util.Consts;
import com.taltelix.util.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationListController extends AppController {
    public Charger charger;
    /**
     * Parsed server response. It is set in doRequest before onSuccess renders from it; null means
     * the next show must fetch.
     */
    private JSONObject jsonResult;

    public ReservationListController(Charger charger) {
        this.charger = charger;
    }

    public void invalidate() {
        jsonResult = null;
    }

    /**
     * Renders at once from the cache, or fetches first and renders on success. A fetch error shows
     * an alert and renders nothing.
     */
    public void show(final boolean showTutorial) {
        Runnable doShow = new Runnable() {
            @Override
            public void run() {
                try {
                    renderReservationList();

                    if (showTutorial) {
                        // The tutorial prompt is requested only when showTutorial is true.
                        // Returning from the detail screen or after reserving passes false.
                        confirmIfNeeded("RESERVATION_NO_NEED_TICKET_CONFIRMATION", "Reservation",
                                "Tap a timeslot to reserve your charging session time. You do not need to additionally get a Check-in Ticket.",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        App.tutorialController.showReservationListTutorial();
                                    }
                                }, false);
                    }
                } catch (JSONException e) {
                    alert("Error", e.getMessage());
                    L.e(e);
                }
            }
        };
        if (jsonResult != null) {
            doShow.run();
        } else {
            App.webApiClient.asyncRequest(new WebApiTask() {
                @Override
                public String doRequest() throws Exception {
                    // The request sends the car position and station id, and the raw result is
                    // parsed into jsonResult on the request side.
                    String result = App.webApiClient.chargerReservation(App.mapController.getCarPosition(), charger.getStation().id);
                    L.d("result=" + result);
                    jsonResult = new JSONObject(result);
                    return null;
                }

                @Override
                public void onSuccess(String w) {
                    doShow.run();
                }

                @Override
                public void onError(String message) {
                    alert("Error", message);
                }
            });
        }
    }

    /**
     * Set whenever a list is rendered and cleared only by this list's header close.
     * ReservationDetailController.tryShow reads it.
     */
    public static ReservationListController shownList = null;

    public void renderReservationList() throws JSONException {
        shownList = this;

        showContainer(R.layout.reservation__container);

        showHeaderBar("Reservation", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
                shownList = null;
            }
        });

        // getJSONObject and getJSONArray throw when a key is missing, while the optString reads
        // fall back to empty text.
        JSONObject objects = jsonResult.getJSONObject("objects");

        final String assetName = objects.optString("asset_name");
        final String name = objects.optString("name");

        View v = findViewById(R.id.lContainer);

        TextView tvChargerName = v.findViewById(R.id.tvChargerName);
        tvChargerName.setText(name);

        TextView tvAssetId = v.findViewById(R.id.tvAssetId);
        tvAssetId.setText(assetName);

        JSONArray reservations = objects.getJSONArray("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);

            // Every date header and timeslot box is appended to the same list view in order, so
            // each date's slots follow its header.
            LinearLayout dateRowView = findViewById(R.id.reservation_list);

            ViewGroup reservationDate = createView(R.layout.reservation__date, dateRowView);
            TextView tvDate = (TextView) reservationDate.getChildAt(0);
            String date = reservation.optString("date");
            tvDate.setText(date);

            String[] spl = date.split("/");
            // Only dates with exactly three parts are rewritten; any other shape keeps the raw
            // server text.
            if (spl.length == 3) {
                // 2018/7/5 ==> Jul 5, 2018
                tvDate.setText(Consts.MONTH_ABBREVIATIONS[Integer.parseInt(spl[1]) - 1] + " " + spl[2] + ", " + spl[0]);
            }

            JSONArray times = reservation.optJSONArray("times");

            // A date without a times array shows only its header.
            if (times == null) {
                continue;
            }

            for (int j = 0; j < times.length(); j++) {
                JSONObject reservationTime = times.getJSONObject(j);

                ViewGroup timeViewGroup = createView(R.layout.reservation__item_box, dateRowView);
                TextView tvTime = timeViewGroup.findViewById(R.id.tvTime);
                String time = reservationTime.optString("time");
                tvTime.setText(time);


                // A slot is expected to read like "9:00 AM - 9:30 AM". Both ends are parsed
                // against the same date and stored as epoch seconds.
                String[] spl2 = time.split(" - ");
                final long[] ts = new long[2];
                try {
                    // Locale.ENGLISH lets the AM/PM marker parse whatever the device language is.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd h:mm a", Locale.ENGLISH);

                    ts[0] = sdf.parse(date + " " + spl2[0]).getTime() / 1000L;
                    ts[1] = sdf.parse(date + " " + spl2[1]).getTime() / 1000L;
                    // End time past midnight belongs to the next day
                    if (ts[1] < ts[0]) {
                        // For example, "11:30 PM - 12:00 AM" first gives an end 23.5 hours before
                        // the start, and adding 86400 seconds moves it to 30 minutes after.
                        ts[1] += 86400L;
                    }
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    L.e(e);
                    alert("Error", e.getMessage());
                    // break abandons the remaining slots of this date only; later dates still
                    // render.
                    break;
                }

                final TextView tvYouHaveReserved = timeViewGroup.findViewById(R.id.tvYouHaveReserved);
                final TextView tvReserved = timeViewGroup.findViewById(R.id.tvReserved);
                // Both labels start hidden, and only the status cases below reveal one.
                tvYouHaveReserved.setVisibility(View.GONE);
                tvReserved.setVisibility(View.GONE);

                // A missing "val" reads as 0, so the slot is treated as free and reservable.
                int val = reservationTime.optInt("val");
                switch (val) {
                    case 0:
                        // Not reserved
                        timeViewGroup.setBackground(getDrawable(R.drawable.reservation__bg_default));
                        timeViewGroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The raw slot text and the parsed epoch seconds are captured per
                                // slot for the confirmation flow.
                                tryReservation(time, ts);
                            }
                        });
                        break;
                    case 1:
                        // Current user has reserved
                        timeViewGroup.setBackground(getDrawable(R.drawable.reservation__bg_mine));
                        tvYouHaveReserved.setVisibility(View.VISIBLE);
                        timeViewGroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reuses the stored reservation when its asset matches this
                                // charger. Otherwise a reservation is built from this charger's
                                // station and the slot's times with status 0, enough for the
                                // detail screen to display and cancel.
                                ReservationInfo reservationInfo = App.userOption.reservationInfo;

                                if (reservationInfo == null || !reservationInfo.assetId.equals(assetName)) {
                                    Station station = charger.getStation();
                                    Site site = station.getSite();

                                    reservationInfo = new ReservationInfo();
                                    reservationInfo.siteId = site.getSiteId();
                                    reservationInfo.stationId = station.id;
                                    reservationInfo.assetId = assetName;
                                    reservationInfo.stationName = site.name;
                                    reservationInfo.startTs = ts[0];
                                    reservationInfo.endTs = ts[1];
                                    reservationInfo.status = 0;
                                }
                                // Passing this list makes the detail screen's close return here.
                                new ReservationDetailController(reservationInfo, ReservationListController.this).show();
                            }
                        });
                        break;
                    // Case 2 falls through to case 3, so both get the greyed background and text
                    // and no click listener, and only case 2 also shows the "Reserved" label. Any
                    // other value keeps the layout's default look and cannot be tapped.
                    case 2:
                        // Reserved by anyone
                        tvReserved.setVisibility(View.VISIBLE);
                    case 3:
                        timeViewGroup.setBackground(getDrawable(R.drawable.reservation__bg_others));
                        // ARGB colour with alpha 0x80, a half-transparent grey.
                        tvTime.setTextColor(0x807E7E7E);
                        break;
                }
            }
        }
    }


    /**
     * Refreshes user options first, then refuses if the user already has an activated reservation.
     * Otherwise it opens a dialog summarising the slot date and times, station, charger number and
     * address before any request is sent.
     */
    private void tryReservation(final String time, final long[] ts) {
        getUserOption(new Runnable() {
            @Override
            public void run() {
                if (ReservationInfo.hasReservationInfo() &&
                        App.userOption.reservationInfo.isActivated()) {
                    alert("Reservation Failure", "Additional reservation at the same station is not possible.\nPlease make a new reservation after finishing the current charging session.");
                } else {

                    FragmentActivity activity = getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View confirmationFormView = createView(R.layout.dialog_for_reservation);
                    builder.setView(confirmationFormView);

                    Station station = charger.getStation();

                    String timeLine = String.format("%s from %s through %s\n",
                            ReservationInfo.convertTimestampToDate(ts[0]),
                            ReservationInfo.convertTimestampToHHMM(ts[0]).toLowerCase(),
                            ReservationInfo.convertTimestampToHHMM(ts[1]).toLowerCase());
                    String chargerLine = String.format("%s (Charger # %s)\n", station.getSite().name, charger.assetName);
                    String address2Line = station.getSite().address2 + "\n";
                    String addressLine = station.getSite().address;

                    TextView tvReservationInformation = confirmationFormView.findViewById(R.id.tvReservationInformation);
                    tvReservationInformation.setText(timeLine + chargerLine + address2Line + addressLine);

                    builder.setPositiveButton("Reserve", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is dismissed before the asynchronous request starts, so a
                            // failure alert is not stacked on top of it.
                            dialog.cancel();

                            requestReservation(ts);
                        }
                    });
                    builder.setCancelable(true);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    builder.create().show();
                }
            }
        });
    }

    /**
     * Sends the slot's start and end epoch seconds for the charger's station. On success the
     * notification is set up after the user options refresh, while the list is invalidated and
     * re-rendered at once so the new slot shows as the user's.
     */
    private void requestReservation(final long[] ts) {
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                App.webApiClient.chargerReservationRequest(
                        App.mapController.getCarPosition(), charger.getStation().id, ts[0], ts[1]
                );
                return null;
            }

            @Override
            public void onSuccess(String w) {
                getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        ReservationInfo.setupNotification(
                                getActivity(),
                                ReservationInfo.NotificationMode.Reservation);
                    }
                });

                invalidate();
                show(false);
            }

            @Override
            public void onError(String message) {
                // Status 409 from the last request gets a message asking the user to recheck
                // availability; every other failure shows the server's message.
                if (App.webApiClient.lastWebApiException.statusCode == 409) {
                    alert("Reservation Failure", "Reservation failed. Please check the reservation status and try again.");
                } else {
                    alert("Error", message);
                }
            }
        });
    }
}
