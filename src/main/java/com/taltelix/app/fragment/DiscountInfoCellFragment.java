/*
 * Renders one time slot of a station's discount schedule and lets the user get, activate or cancel
 * tickets from it. onCreateView reads the slot's arguments into fields and picks a layout. A held
 * charging ticket comes first, then a diamond ticket, then a recommended ticket for this exact
 * time, then the default cell. The matching show method binds text and click handlers. The
 * handlers post WebApiTask requests through App.webApiClient. After a change they reload user
 * options with AppController.getUserOption and then call
 * App.stationInfoController.onChangeTicketInformation, so the schedule is rebuilt from fresh data.
 */
package com.taltelix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.AppController;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.controller.StationInfoController;
import com.taltelix.app.model.DiamondTicket;
import com.taltelix.app.model.RecommendedStation;
import com.taltelix.app.model.RecommendedTicket;
import com.taltelix.app.model.StationType;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountInfoCellFragment extends AppFragment {
    private String siteId;
    private StationType stationType;
    private String time;
    private int waitTime;
    private boolean hasChargingTicket;
    private boolean hasSpecialDiscount;
    private boolean hasDiamondTicket;
    /**
     * Discount percent for this slot. In the default cell 0 shows the charge label, 100 shows the
     * free label, and anything else shows the number. When a recommended ticket matches this slot,
     * its rate replaces this value.
     */
    private int rate;
    private int headingCountResourceId;
    /**
     * Position of the slot. Index 0 always gives a disabled default cell, and the recommended cell
     * uses it to pick which container to raise.
     */
    private int index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();

        index = args.getInt("INDEX");
        siteId = args.getString("SITE_ID");
        time = args.getString("TIME");
        // Same string-resource key that the container fragment uses for the wait time.
        waitTime = args.getInt(getString(R.string.congestion_wait_time));
        hasChargingTicket = args.getBoolean("HAS_CHARGING_TICKET");
        hasSpecialDiscount = args.getBoolean("HAS_SPECIAL_DISCOUNT");
        hasDiamondTicket = args.getBoolean("HAS_DIAMOND_TICKET");
        rate = args.getInt("RATE");
        // STATION_TYPE must hold the name of a StationType constant, or valueOf throws.
        stationType = StationType.valueOf(args.getString("STATION_TYPE"));
        headingCountResourceId = args.getInt("headingCountResourceId");

        // The value stored under RECOMMENDED_STATION is used as a RecommendedTicket. If it is
        // absent, recommendedTicket stays null and the recommended branch is skipped.
        Serializable serializable = args.getSerializable("RECOMMENDED_STATION");
        if (serializable != null)
            recommendedTicket = (RecommendedTicket) serializable;

        // The charging-ticket layouts need both the HAS_CHARGING_TICKET flag and a ticket in the
        // user options. EVgo stations get the empty-ticket layout instead of the rate display.
        if (hasChargingTicket && App.userOption.chargingTicket != null) {
            if (stationType == StationType.EVGO) {
                inflateRootView(inflater, container, R.layout.station_info__discount_schedule__cell_empty_ticket);
                showEmptyTicket();
            } else {
                int layoutId;
                if (hasSpecialDiscount)
                    layoutId = R.layout.station_info__discount_schedule__cell_discount_ticket_special;
                else
                    layoutId = R.layout.station_info__discount_schedule__cell_discount_ticket;
                inflateRootView(inflater, container, layoutId);
                showChargingTicket();
            }
        } else if (hasDiamondTicket) {
            inflateRootView(inflater, container, R.layout.station_info__discount_schedule__cell_diamond);
            showDiamondTicket();
        } else if (recommendedTicket != null && recommendedTicket.time.equals(time)) {
            rate = recommendedTicket.discountRate;
            inflateRootView(inflater, container, R.layout.station_info__discount_schedule__cell_recommended);
            showRecommendedCell();

            // Gives the container at this slot's index elevation 10 and every other listed
            // container 0, so the recommended slot stands out. This needs API 21 or higher for
            // setElevation, and the containers are looked up in the activity's view tree.
            for (int i = 0; i < StationInfoController.DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS.length; i++) {
                int idContainer = StationInfoController.DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS[i];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getActivity().findViewById(idContainer).setElevation(i == index ? 10 : 0);
            }

            Event.trigger("STATION_INFO__SPECIAL_DISCOUNT_TICKET", rootView);
        } else {
            inflateRootView(inflater, container, R.layout.station_info__discount_schedule__cell_default);
            showDefaultCell();
        }

        return rootView;
    }

    /**
     * Recommended ticket from the arguments, or null. Besides choosing the layout, it disables
     * every default cell and is read again by getTicket and by the recommended-cell click.
     */
    RecommendedTicket recommendedTicket;

    /**
     * A cell is disabled at index 0 or whenever any recommended ticket exists. For example, with a
     * recommendation at a later slot, all default cells are greyed out and only the recommended
     * cell reacts to taps.
     */
    private void showDefaultCell() {
        boolean disabled = (index == 0 || recommendedTicket != null);

        if (disabled) {
            rootView.setBackground(getResources().getDrawable(R.drawable.station_info__discount_schedule__cell_bg_disabled));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                rootView.setElevation(0);

            TextView tvRate = rootView.findViewById(R.id.tvDiscountRateCellCharge);
            tvRate.setTextColor(0x32000000);
            ((TextView) rootView.findViewById(R.id.tvDiscountRateCellRate)).setTextColor(0x32000000);
            ((TextView) rootView.findViewById(R.id.tvDiscountRateCellRatePercent)).setTextColor(0x32000000);
        }

        View tvRateCharge = rootView.findViewById(R.id.tvDiscountRateCellCharge);
        View tvRateFree = rootView.findViewById(R.id.tvDiscountRateCellFree);
        TextView tvRate = rootView.findViewById(R.id.tvDiscountRateCellRate);
        TextView tvRatePercent = rootView.findViewById(R.id.tvDiscountRateCellRatePercent);
        // Hides all four labels and then shows one form. For example, rate 0 shows the charge
        // label, 100 shows the free label, and 30 shows "30" with the percent sign.
        tvRateCharge.setVisibility(View.GONE);
        tvRateFree.setVisibility(View.GONE);
        tvRate.setVisibility(View.GONE);
        tvRatePercent.setVisibility(View.GONE);

        if (rate == 0)
            tvRateCharge.setVisibility(View.VISIBLE);
        else if (rate == 100)
            tvRateFree.setVisibility(View.VISIBLE);
        else {
            tvRate.setVisibility(View.VISIBLE);
            tvRate.setText(String.valueOf(rate));
            tvRatePercent.setVisibility(View.VISIBLE);
        }

        // The anonymous listener needs final copies, so the rate is fixed when the cell is bound.
        final int finalRate = rate;
        final boolean isDisabled = disabled;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap checks run in order: disabled, logged in, EVgo account linked, then confirm
                // replacing existing tickets, and only then the request for a new ticket.
                if (isDisabled)
                    return;

                // A user who is not logged in goes through loginConfirm, which refreshes the
                // ticket information afterwards; the tap itself is not retried.
                if (!App.isLogined) {
                    AppController.loginConfirm("Check-in Ticket", null, new Runnable() {
                        @Override
                        public void run() {
                            App.stationInfoController.onChangeTicketInformation();
                        }
                    });
                    return;
                }

                if (!App.userOption.evgoCollab) {
                    Util.confirm(getActivity(), "EVgo Account Link Failure", "EVgo account link with DRIVEtheARC mobile app is required. Please sign in or sign up for an EVgo account.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.evgoAccountController.show();
                        }
                    }, null, "Sign up", "Close");

                    return;
                }

                // If the user holds tickets that can be cancelled, the request goes through
                // confirmIfNeeded under the key OBTAIN_NEW_TICKET, because a new ticket cancels
                // the current one.
                if (App.userOption.getMyTicketsForCancel().size() > 0) {
                    final Runnable runnableObtainTicket = new Runnable() {
                        @Override
                        public void run() {
                            tryObtainTicket(finalRate, waitTime);
                        }
                    };
                    App.stationInfoController.confirmIfNeeded("OBTAIN_NEW_TICKET", "New Check-in Ticket", "If you get a new Check-in Ticket, your current Check-in Ticket will be cancelled.", runnableObtainTicket);
                } else {
                    tryObtainTicket(finalRate, waitTime);
                }
            }
        });
    }

    /**
     * Asks the server whether better stations exist for this site, time, wait time and car
     * position. With more than one station returned, the user is offered a comparison. Otherwise,
     * or on error, the ticket is requested at originalRate.
     */
    private void tryObtainTicket(final int originalRate, final int originalWaitTime) {
        App.webApiClient.asyncRequest(new WebApiTask() {
            // Filled by doRequest from the response and read later by onSuccess and by the
            // comparison dialog.
            int eventId;
            List<RecommendedStation> recommendedStations = new ArrayList<RecommendedStation>();

            @Override
            public String doRequest() throws Exception {
                String result = App.webApiClient.chargeLinkageChargingRecommendedStation(siteId, time, waitTime, App.mapController.getCarPosition());
                // A null or empty reply goes to onError, which logs it and takes the ticket
                // directly.
                if (result == null || result.equals(""))
                    throw new Exception("result is empty.");

                L.d("result=" + result);
                // The response must have objects.event as an integer, or getInt throws and onError
                // runs. objects.stations is optional, and each element becomes a
                // RecommendedStation tagged with the event id and this slot's time.
                JSONObject jo = new JSONObject(result).getJSONObject("objects");
                eventId = jo.getInt("event");
                JSONArray stations = jo.optJSONArray("stations");
                if (stations != null) {
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject js = stations.getJSONObject(i);
                        RecommendedStation recommendedStation = new RecommendedStation(js, eventId, time);
                        recommendedStations.add(recommendedStation);
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(String result) {
                final Runnable runnablePositiveButton = new Runnable() {
                    @Override
                    public void run() {
                        getTicket(time, originalRate, false, null);
                    }
                };
                // Two or more stations open the comparison dialog; zero or one takes the ticket at
                // once. The direct-ticket runnable is passed both as the fallback for the
                // comparison screen and as the dialog's second callback.
                if (recommendedStations.size() > 1) {
                    // The wait-time text is lowercased to fit inside the sentence.
                    String message = String.format("Expected wait time of the charging station is %s.\n\nThere are better charging stations of shorter expected wait time for the same or lower cost nearby.\nDo you see comparisons of the charging stations?", AppUtil.convertWaitTimeExpr(waitTime).toLowerCase());
                    Util.confirm(getContext(), "Better Charging Stations", message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.stationInfoController.tryShowingRecommendedStations(recommendedStations, eventId, originalRate, originalWaitTime, runnablePositiveButton);
                        }
                    }, runnablePositiveButton);
                } else {
                    runnablePositiveButton.run();
                }
            }

            @Override
            public void onError(String message) {
                L.e(message);
                // Without a recommendation the ticket is taken directly, as with no better station.
                getTicket(time, originalRate, false, null);
            }
        });
    }

    /**
     * A long press asks to cancel the charging ticket. If the layout has no tvDiscountRate, only
     * that listener is set. Rate 0 shows "Check-in", 100 shows "Free", and any other value shows
     * the number, for example 25 as "25". The percent sign is hidden for the two text labels.
     */
    private void showChargingTicket() {
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DiscountInfoCellFragment.cancelChargingTicket();
                return true;
            }
        });

        TextView tv = rootView.findViewById(R.id.tvDiscountRate);
        if (tv == null)
            return;

        int rate = App.userOption.chargingTicket.discountRate;
        boolean isText = false;
        String text = String.format("%d", rate);
        if (rate == 0) {
            isText = true;
            text = "Check-in";
        } else if (rate == 100) {
            isText = true;
            text = "Free";
        }
        if (isText) {
            TextView tvPercent = rootView.findViewById(R.id.tvDiscountRatePercent);
            if (tvPercent != null)
                tvPercent.setVisibility(View.GONE);
        }
        tv.setText(text);
    }

    /**
     * A long press cancels the diamond ticket and a tap activates it. The rate shown comes from
     * getDiamondTicket(false).
     */
    private void showDiamondTicket() {
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelDiamondTicket();
                return true;
            }
        });

        TextView tv = rootView.findViewById(R.id.tvDiscountRate);
        if (tv != null)
            tv.setText(String.valueOf(App.userOption.getDiamondTicket(false).discountRate));

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateDiamond();
            }
        });
    }

    /**
     * The EVgo empty-ticket cell only responds to a long press, which cancels the charging ticket.
     */
    private void showEmptyTicket() {
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelChargingTicket();
                return true;
            }
        });

    }

    /**
     * With rate 20 the label reads "Get", "20%OFF", "Ticket" on three lines. A tap clears the
     * stored recommended ticket in the user options, then requests a special-discount ticket.
     * After the refresh, a ticket that is not an ARC ticket adds an alert, using this fragment's
     * own recommendedTicket.
     */
    private void showRecommendedCell() {
        TextView tv = rootView.findViewById(R.id.tvDiscountRate);
        tv.setText(String.format("Get\n%d%%OFF\nTicket", rate));

        final int finalRate = rate;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.userOption.setRecommendedTicket(null);
                getTicket(time, finalRate, true, new Runnable() {
                    @Override
                    public void run() {
                        if (!recommendedTicket.isArc()) {
                            Util.alert(getContext(), "", "You can get a Check-in Ticket for DRIVEtheARC station.\nPlease tap “Confirm” button to redeem this ticket.", null, null, "Confirm");
                        }
                    }
                });
            }
        });
    }

    /**
     * The server call is skipped only when all three hold: special discount, an EVgo station and a
     * recommended ticket present. Even then onSuccess reloads the user options and refreshes the
     * schedule. -1 is passed as the final argument.
     */
    private void getTicket(final String time, final int rate, final boolean specialDiscount, final Runnable onSuccess) {
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                if (!specialDiscount || stationType != StationType.EVGO || recommendedTicket == null)
                    App.webApiClient.chargeLinkageChargingChargingTicket(siteId, time, rate, specialDiscount, stationType, -1);
                return null;
            }

            @Override
            public void onSuccess(String result) {
                // User options are reloaded before onChangeTicketInformation, so the rebuilt cells
                // see the new ticket; the caller's onSuccess runs last.
                AppController.getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        App.stationInfoController.onChangeTicketInformation();

                        if (onSuccess != null)
                            onSuccess.run();
                    }
                });
            }

            @Override
            public void onError(String message) {
                // Failures show the server message in an alert; no refresh happens.
                Util.alert(getActivity(), "Error", message);
            }
        });
    }

    /**
     * Static so that the static cancelChargingTicket can use it. It takes its context from
     * AppController.getActivity() rather than a fragment, and it runs the runnable only on "Yes".
     */
    private static void cancelConfirm(final Runnable runnable) {
        Util.confirm(AppController.getActivity(), "Cancellation of your Check-in Ticket", "Tap “Yes” button to cancel your Check-in Ticket.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runnable.run();
                    }
                }, null, "Yes", "No");
    }

    /**
     * Public and static, so other screens can start the cancel flow without an instance. After the
     * delete request, doRequest waits one second before the success path reloads options. On error
     * the schedule is still refreshed, so the cells match the server state.
     */
    public static void cancelChargingTicket() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                App.webApiClient.asyncRequest(new WebApiTask() {
                    @Override
                    public String doRequest() throws Exception {
                        App.webApiClient.chargeLinkageChargingChargingTicketDelete();
                        Util.sleep(1000);
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {
                        AppController.getUserOption(new Runnable() {
                            @Override
                            public void run() {
                                App.stationInfoController.onChangeTicketInformation();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        App.stationInfoController.onChangeTicketInformation();
                    }
                });
            }
        };
        cancelConfirm(runnable);
    }

    /**
     * Same flow as the charging-ticket cancel, but for the diamond ticket and without the delay.
     */
    private void cancelDiamondTicket() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                App.webApiClient.asyncRequest(new WebApiTask() {
                    @Override
                    public String doRequest() throws Exception {
                        App.webApiClient.chargeLinkageChargingDiamondTicketDelete();
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {
                        AppController.getUserOption(new Runnable() {
                            @Override
                            public void run() {
                                App.stationInfoController.onChangeTicketInformation();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        App.stationInfoController.onChangeTicketInformation();
                    }
                });
            }
        };
        cancelConfirm(runnable);
    }

    /**
     * Sends the car position to activate the diamond ticket, then reloads the user options and
     * reads the ticket with getDiamondTicket(true). A null ticket is logged and no dialog is
     * shown. Confirm closes the dialog, closes station info, and only then opens the ticket list.
     */
    private void activateDiamond() {
        App.webApiClient.asyncRequest(new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                App.webApiClient.chargeLinkageChargingDiamondTicketActivate(App.mapController.getCarPosition());
                return null;
            }

            @Override
            public void onSuccess(String result) {
                AppController.getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        DiamondTicket ticket = App.userOption.getDiamondTicket(true);
                        if (ticket == null) {
                            L.e("diamond ticket is null.");
                            return;
                        }
                        // For example, a discount rate of 15 gives "You got 15% discount ticket!"
                        // followed by the ARC station line.
                        String message = String.format("You got %d%% discount ticket!\nYou can use this ticket at any DRIVEtheARC station.",
                                ticket.discountRate);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View view = Controller.createView(R.layout.dialog_with_diamond);
                        builder.setView(view);
                        final TextView tvBody = view.findViewWithTag("dialog_body");
                        tvBody.setText(message);
                        final TextView tvDiscountRate = view.findViewById(R.id.tvDiscountRate);
                        final TextView tvExpiration = view.findViewById(R.id.tvExpiration);
                        tvDiscountRate.setText(String.valueOf(ticket.discountRate));
                        tvExpiration.setText(TicketFragment.getExpirationString(ticket.getExpirationTime()));
                        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                App.stationInfoController.close(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.myTicketController.show(true);
                                    }
                                });
                            }
                        });
                        builder.create().show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                // Activation failures show the server message in an alert.
                Util.alert(getContext(), "Error", message);
            }
        });
    }
}
