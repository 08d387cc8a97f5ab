/*
 * Drives the station detail panel shown over the map: for one site and station type it loads the
 * data the panel needs, moves the map camera to the site, and fills the header, the hourly
 * discount schedule and one card per charger. tryShowingSite and tryShowingStation are the entry
 * points; a site of type BOTH first shows a type picker, and on success both paths lead to
 * showSiteInformationBody, which sets currentStationType and builds the panel inside the
 * site-update callback. The inner ChargerInfo class builds the charger cards and runs the charge
 * flow: confirmation, an optional automatic ticket for the current hour, a geofence check and then
 * the plug selector. The current site, station type and the current-hour cell arguments stored by
 * initDiscountInfo are shared state that the charge flow reads when a button is tapped. Closing
 * returns the camera to where it was before the panel opened and then rejects any pending
 * recommended ticket.
 */
package com.taltelix.app.controller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.controller.navigation.RecommendStation;
import com.taltelix.app.fragment.DiscountInfoCellContainerFragment;
import com.taltelix.app.fragment.TicketFragment;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.ChargingTicket;
import com.taltelix.app.model.CongestionPeriod;
import com.taltelix.app.model.Connector;
import com.taltelix.app.model.DiamondTicket;
import com.taltelix.app.model.RecommendedStation;
import com.taltelix.app.model.RecommendedTicket;
import com.taltelix.app.model.Site;
import com.taltelix.app.model.SiteDiscountRate;
import com.taltelix.app.model.StationType;
import com.taltelix.util.Consts;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the state of one shown site at a time in fields, so showing another site overwrites it;
 * all calls share the single panel view found in the constructor.
 */
public class StationInfoController extends AppController {
    /**
     * Five fragment containers of the schedule, filled left to right with one
     * DiscountInfoCellContainerFragment per hour; the cell loop in initDiscountInfo runs over this
     * array's length, while the hour labels use a separate six-entry array.
     */
    public static int[] DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS = {
            R.id.lStationInfoDiscountScheduleTimeLineCellContainer1,
            R.id.lStationInfoDiscountScheduleTimeLineCellContainer2,
            R.id.lStationInfoDiscountScheduleTimeLineCellContainer3,
            R.id.lStationInfoDiscountScheduleTimeLineCellContainer4,
            R.id.lStationInfoDiscountScheduleTimeLineCellContainer5,
    };

    /**
     * Site shown in the panel; set by both entry points and read by the header, schedule, charger
     * and navigation code, so it must be set before showSiteInformation runs.
     */
    private Site currentSite = null;
    /**
     * Holds EVGO or ARC once the panel is built; tryShowingSite leaves it untouched, and
     * showSiteInformationBody sets it from the chosen type.
     */
    private StationType currentStationType;
    /**
     * Non-null when the panel was opened with a recommendation; it switches the navigation button
     * to the recommender's flow and enables the recommended event after fade-in.
     */
    private RecommendStation recommendStation = null;

    /**
     * Root view of the panel; its visibility tells whether the panel is already open, which
     * decides whether the camera is saved on open and restored on close.
     */
    private View lStationInfo;

    /**
     * Camera position saved when the panel opens from a hidden state so close can jump back to it;
     * it stays null until the first open, and close skips the camera jump while it is null.
     */
    private LatLng lastCameraTarget;
    private float lastCameraZoom;

    // Arguments of the discount cell for the current hour (set while building the schedule)
    private Bundle currentHourBundle = null;

    /**
     * True for a show that came through tryShowingSite with a recommendation; tryShowingStation
     * keeps whatever value was left from an earlier show.
     */
    private boolean isRecommendedStationMode() {
        return recommendStation != null;
    }

    /**
     * Set by setChargeButton when a card's charge button ends up enabled; reset at the start of
     * ChargerInfo.init and read at its end to show or hide the tap-charge hint.
     */
    private boolean isThereEnabledChargeButton = false;

    /**
     * Caches the panel root once, so the visibility checks in showSiteInformationBody and close
     * always test the same view.
     */
    public StationInfoController() {
        super();
        lStationInfo = findViewById(R.id.lStationInfo);
    }

    /**
     * Refreshes the header text, hides the plug summary and rebuilds the charger cards;
     * showSiteInformationBody calls it before initDiscountInfo.
     */
    private void initHeaderInfo() {
        updateHeaderStationInfo();
        View tvChargeButton = findViewById(R.id.tvTapChargeButton);
        ViewGroup lPlugInfo = findViewById(R.id.lPlugInfo);
        lPlugInfo.setVisibility(View.GONE);

        new ChargerInfo().init();
    }

    /**
     * Refreshes the site's data after the user's tickets change, then rebuilds the discount
     * schedule and the charger cards so button states and the red hint reflect the new tickets;
     * the header is not rebuilt.
     */
    public void onChangeTicketInformation() {
        L.d("onChangeTicketInformation");
        // The rebuild runs only in the update callback, so cards are drawn from the refreshed site
        // data.
        currentSite.update(currentStationType, 4, getActivity(), new Runnable() {
            @Override
            public void run() {
                initDiscountInfo();
                new ChargerInfo().init();
            }
        });
    }

    /**
     * Builds either the ticket area or the hourly discount schedule for the current site and type.
     * EVGO only shows the user's charging ticket when it matches this site; any other type gets
     * hour labels, one cell fragment per container and a red or blue hint below. Throws when no
     * discount rate is cached for the site, which showSiteInformation prevents for ARC by fetching
     * the rate first.
     */
    private void initDiscountInfo() {
        // Cleared first so an EVGO panel, which returns before building cells, keeps no
        // current-hour arguments from a previous site; the charge flow then skips the automatic
        // ticket.
        currentHourBundle = null;
        findViewById(R.id.station_info__ticket_info_container).setVisibility(View.GONE);
        // EVGO has no schedule: the ticket container stays hidden unless the charging ticket
        // matches this site and type, matched without a time.
        if (currentStationType == StationType.EVGO) {
            if (App.userOption.chargingTicket != null
                    && App.userOption.chargingTicket.isMatch(currentSite.getSiteId(), currentStationType, null)) {
                Fragment ticketFragment = new TicketFragment();
                Bundle args = new Bundle();
                args.putSerializable("TICKET", App.userOption.chargingTicket);
                args.putBoolean("IS_ACTIVATION", false);
                args.putBoolean("IS_STATION_INFO", true);
                ticketFragment.setArguments(args);

                // Replacing rather than adding keeps a single ticket fragment when the panel is
                // rebuilt after a ticket change.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.station_info__ticket_fragment_container, ticketFragment);
                fragmentTransaction.commit();
                findViewById(R.id.station_info__ticket_info_container).setVisibility(View.VISIBLE);
            }

            // Returning here leaves currentHourBundle null for EVGO.
            return;
        }
        // Six hour labels against five cell containers; the labels are written from the same start
        // hour as the cells.
        int[] lTimeLines = {R.id.tvStationInfoDiscountScheduleTimeLine1, R.id.tvStationInfoDiscountScheduleTimeLine2,
                R.id.tvStationInfoDiscountScheduleTimeLine3, R.id.tvStationInfoDiscountScheduleTimeLine4,
                R.id.tvStationInfoDiscountScheduleTimeLine5, R.id.tvStationInfoDiscountScheduleTimeLine6,
        };

        // Schedule starts one hour before the current hour
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Worked example: at 14:37 the calendar becomes 13:00:00; the labels read 1 PM to 6 PM and
        // the cells cover 13:00 to 17:00, with cell 1 being the current 14:00 hour. startCalendar
        // is a clone, so calendar itself stays at the start hour for the cells.
        Calendar startCalendar = (Calendar) calendar.clone();

        // Hour of the first cell; cell i asks the rate for the hour i hours after the schedule
        // start.
        int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < 6; i++) {
            ((TextView) findViewById(lTimeLines[i])).setText(DateFormat.format("h a", startCalendar).toString());
            startCalendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        String siteId = currentSite.getSiteId();
        SiteDiscountRate siteDiscountRate = App.discountRateRepository.get(siteId);
        // A missing rate is a hard error here; showSiteInformation fetches rates for ARC before
        // this point can be reached.
        if (siteDiscountRate == null) {
            throw new RuntimeException("siteDiscountRate is null. siteId = " + siteId);
        }
        // Empty means no red message; later steps overwrite it and the last writer wins: a
        // charging ticket matching some cell, then an invalid diamond ticket matching some cell,
        // then any recommended ticket.
        String redText = "";
        RecommendedTicket recommendedTicket = App.userOption.getRecommendedTicket();
        for (int i = 0; i < DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS.length; i++) {
            Bundle args = new Bundle();
            args.putInt("INDEX", i);
            // Rate for this cell's hour; the cell also receives its index, time string, congestion
            // wait time, site, type and the ticket flags below.
            args.putInt("RATE", siteDiscountRate.getTodayRateByHour(hour + i));
            // Each cell clones the schedule start and adds i hours, so the ticket matching below
            // is done per cell hour.
            Calendar c = (Calendar) calendar.clone();
            c.add(Calendar.HOUR_OF_DAY, i);
            String time = Util.formatHourString(c);
            args.putString("TIME", time);
            // Index 1 is the current hour because the schedule starts an hour earlier; the charge
            // flow reads this bundle's RATE and TIME to request an automatic ticket.
            if (i == 1) {
                currentHourBundle = args;
            }

            // cp.waitTime is read directly, so this code relies on findCongestionPeriod returning
            // a period for every cell time string.
            CongestionPeriod cp = currentSite.findCongestionPeriod(time);
            // The key is a string resource value rather than a literal, so the cell fragment has
            // to read it through the same resource.
            args.putInt(getString(R.string.congestion_wait_time), cp.waitTime);
            args.putString("SITE_ID", siteId);
            args.putString("STATION_TYPE", currentStationType.name());

            if (recommendedTicket != null) {
                args.putSerializable("RECOMMENDED_STATION", recommendedTicket);
            }

            boolean hasChargingTicket = false;
            boolean hasSpecialDiscount = false;
            // Both flags stay false without a charging ticket; the match is checked for this
            // cell's hour, while the special-discount flag is the same for every cell.
            if (App.userOption.chargingTicket != null) {
                hasChargingTicket = App.userOption.chargingTicket.isMatch(currentSite.getSiteId(), currentStationType, c);
                hasSpecialDiscount = App.userOption.chargingTicket.isSpecialDiscount();
            }
            if (hasChargingTicket) {
                redText = getString(R.string.cancel_ticket_message);
            }
            args.putBoolean("HAS_CHARGING_TICKET", hasChargingTicket);
            args.putBoolean("HAS_SPECIAL_DISCOUNT", hasSpecialDiscount);

            // Fetched for each cell; only its match depends on the cell time.
            DiamondTicket diamondTicket = App.userOption.getDiamondTicket(false);
            boolean hasDiamondTicket = false;
            if (diamondTicket != null) {
                hasDiamondTicket = diamondTicket.isMatch(siteId, currentStationType, c);
            }
            args.putBoolean("HAS_DIAMOND_TICKET", hasDiamondTicket);

            // An invalid diamond ticket that matches this hour replaces the charging-ticket
            // message.
            if (hasDiamondTicket) {
                if (diamondTicket.valid == false) {
                    redText = "Please tap button at EVgo station";
                }
            }

            // replace keeps one cell fragment per container across rebuilds such as
            // onChangeTicketInformation.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment fragment = new DiscountInfoCellContainerFragment();
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(DISCOUNT_SCHEDULE__CELL_CONTAINER_IDS[i], fragment);
            fragmentTransaction.commit();
        }


        // A recommended ticket overrides any message set inside the loop.
        if (recommendedTicket != null) {
            redText = "Please tap button and get special chance to get ticket";
        }

        TextView vTvRedText = findViewById(R.id.tvDiscountScheduleRedText);
        TextView vTvBlueText = findViewById(R.id.tvDiscountScheduleBlueText);
        // Red and blue hints are exclusive: a non-empty red message hides the blue text, and an
        // empty one shows the blue text instead.
        if (!redText.equals("")) {
            vTvRedText.setVisibility(View.VISIBLE);
            vTvRedText.setText(redText);
            vTvBlueText.setVisibility(View.GONE);
        } else {
            vTvRedText.setVisibility(View.GONE);
            vTvBlueText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the charger cards of the current site and type and handles the charge flow; a new
     * instance is created for every rebuild, which also resets the one-shot event flag.
     */
    private class ChargerInfo {
        /**
         * Makes STATION_INFO__CHARGE_BUTTON__ENABLED fire at most once per rebuild, for the first
         * enabled button.
         */
        private boolean isChargeButtonEnabledEventFired;

        /**
         * Clears the container and inflates one card per charger, reserved chargers using their
         * own layout; each card gets a status colour, a reserve handler, its charge button state,
         * a details tap for ARC, the asset name and one row per connector. Both flags are reset
         * first because setChargeButton only ever sets them to true.
         */
        private void init() {
            isChargeButtonEnabledEventFired = false;
            isThereEnabledChargeButton = false;

            ViewGroup chargerListContainer = findViewById(R.id.lChargerListContainer);
            // Removes the cards of the previous rebuild so onChangeTicketInformation doesn't
            // duplicate them.
            chargerListContainer.removeAllViews();
            for (final Charger charger : currentSite.getChargerList(currentStationType)) {
                ViewGroup vChargerCard = Controller.createView(charger.isReservation
                        ? R.layout.station_info__charger_card__reserved
                        : R.layout.station_info__charger_card, chargerListContainer);
                TextView vTvChargerStatus = vChargerCard.findViewById(R.id.tvChargerStatus);
                vTvChargerStatus.setText(charger.status);
                // Unavailable chargers get red status text and a not-available background; for a
                // reserved charger the background is then overwritten below, while the red text
                // remains.
                if (!charger.isAvailable()) {
                    vTvChargerStatus.setTextColor(getColor(R.color.tomato_two));
                    vChargerCard.setBackground(Controller.getDrawable(R.drawable.station_info__charger__bg_not_available));
                }

                final TextView vTvReserve = vChargerCard.findViewById(R.id.tvReserve);
                // Only reserved chargers get a reserve handler; guests are asked to log in instead
                // of opening the reservation list.
                if (charger.isReservation) {
                    vChargerCard.setBackground(Controller.getDrawable(R.drawable.station_info__charger__bg_reserved_bar));
                    vTvReserve.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!App.isLogined) {
                                loginConfirm("Charger Reservation", null, null);
                            } else {
                                new ReservationListController(charger).show(true);
                            }
                        }
                    });
                }
                // Decides this card's button state and click flow, and may set
                // isThereEnabledChargeButton, which is read after the loop.
                setChargeButton(vChargerCard, charger);

                // Only ARC cards open charger details; other types get no card handler and their
                // arrow is made invisible.
                if(StationInfoController.this.currentStationType.equals(StationType.ARC)){
                    vChargerCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            App.chargerInfoController.show(charger);
                        }
                    });
                }else{
                    vChargerCard.findViewById(R.id.ivChargerArrow).setVisibility(View.INVISIBLE);
                }

                ((TextView) vChargerCard.findViewById(R.id.tvChargerAssetID)).setText(charger.assetName);

                ViewGroup vChargerPlugs = vChargerCard.findViewById(R.id.lChargerPlugs);
                // Emptied before one plug view is added per connector.
                vChargerPlugs.removeAllViews();
                for (Connector connector : charger.connectorList) {
                    ViewGroup vPlug = Controller.createView(R.layout.station_info__plug, vChargerPlugs);
                    ((TextView) vPlug.findViewById(R.id.tvPlugType)).setText(connector.cablePlugType);
                    ((TextView) vPlug.findViewById(R.id.tvPlugTypePower)).setText(connector.wattage);
                    ImageView ivPlugIcon = vPlug.findViewById(R.id.ivPlugIcon);
                    // J1772 is the fallback icon; the combo check runs last, so a connector
                    // reporting both CHAdeMO and combo shows the combo icon.
                    int id = R.drawable.ico_j1772;
                    if (connector.isCHAdeMO()) {
                        id = R.drawable.ico_chademo;
                    }
                    if (connector.isCombo()) {
                        id = R.drawable.ico_combo;
                    }
                    ivPlugIcon.setImageDrawable(Controller.getDrawable(id));
                }

                final TextView tvCharge = vChargerCard.findViewById(R.id.tvCharge);
                View vTvCharge = vChargerCard.findViewById(R.id.tvChargeContainer);
                // The container views are optional in the card layouts; when present, a tap on
                // them is forwarded to the inner text view so the whole area acts as the button.
                if (vTvCharge != null) {
                    vTvCharge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvCharge.performClick();
                        }
                    });
                }

                View vReserveContainer = vChargerCard.findViewById(R.id.tvReserveContainer);
                // Forwards to the reserve text, which has a handler only on reserved cards.
                if (vReserveContainer != null) {
                    vReserveContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vTvReserve.performClick();
                        }
                    });
                }
            }
            // Shown only when at least one card in this rebuild got an enabled charge button.
            findViewById(R.id.tvTapChargeButtonMessage).setVisibility(!isThereEnabledChargeButton ? View.GONE : View.VISIBLE);
        }

        /**
         * Keeps the other three margins and replaces only the right one; the cast requires the
         * view's parent to use margin layout params.
         */
        private void updateRightMargin(View view, int rightMargin) {
            ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParam.setMargins(marginLayoutParam.leftMargin, marginLayoutParam.topMargin, rightMargin, marginLayoutParam.bottomMargin);
            view.setLayoutParams(marginLayoutParam);
        }

        /**
         * True when the user's charging ticket matches this site and type, matched without a time.
         * With checkTime it must also be within its expiration time right now. The button state
         * uses the form without time; the diamond flow uses the timed form to decide whether a new
         * ticket is needed.
         */
        private boolean hasValidCheckInTicket(boolean checkTime) {
            ChargingTicket ticket = App.userOption.chargingTicket;

            if (ticket == null || !ticket.isMatch(currentSite.getSiteId(), currentStationType,null)) {
                return false;
            }

            if (!checkTime) {
                return true;
            }

            return ticket.withinExpirationTime(Calendar.getInstance());
        }

        /**
         * Decides whether this card's charge button is enabled and wires the charge flow. L2-only
         * chargers stay disabled. A reserved charger is enabled only when the user's reservation
         * is at this site; any other charger when the charging ticket matches this site, or on ARC
         * when the user holds a diamond ticket.
         */
        private void setChargeButton(View vChargerCard, final Charger charger) {
            final TextView tvCharge = vChargerCard.findViewById(R.id.tvCharge);
            // Disabled by default; the branches below can only enable it.
            tvCharge.setEnabled(false);

            if (!charger.isOnlyL2()) {
                if (charger.isReservation) {
                    if (App.userOption.reservationInfo != null) {
                        String siteId = App.userOption.reservationInfo.getSiteId();
                        if (siteId != null) {
                            if (siteId.equals(currentSite.getSiteId())) {
                                tvCharge.setEnabled(true);
                            }
                        } else {
                            // A reservation without a site id leaves the button disabled and logs
                            // the asset id.
                            L.w("siteId is null. assetId=" + App.userOption.reservationInfo.assetId);
                        }
                    }
                } else {
                    if (hasValidCheckInTicket(false)) {
                        tvCharge.setEnabled(true);
                    }

                    if (currentStationType == StationType.ARC) {
                        if (App.userOption.hasDiamondTicket()) {
                            tvCharge.setEnabled(true);
                        }
                    }
                }
            }
            // Only enabled buttons get the click flow, so disabled ones have no handler.
            if (tvCharge.isEnabled()) {
                isThereEnabledChargeButton = true;
                tvCharge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String message = String.format(
                                "Are you sure you want to start charging with %s?\n\n"
                                        + "Tips for a successful charging session:\n"
                                        + "1. Keep your EV unplugged.\n"
                                        + "2. Tap \"Charge\" & \"Start\" buttons to start a charging session.\n"
                                        + "3. After \"Approved\" screen appears, plug in your EV.", charger.assetName
                        );

                        // Everything below runs only after the user accepts the charging
                        // confirmation.
                        confirmIfNeeded("", "Charging", message, new Runnable() {
                            @Override
                            public void run() {
                                // Final step of every branch: check the car is inside the
                                // station's geofence, then open the plug selector; when the
                                // geofence is rejected, the error callback reloads the user option
                                // and ticket info.
                                final Runnable runnableGeoFenceAndPlugSelector = new Runnable() {
                                    @Override
                                    public void run() {
                                        checkGeoFence(charger.isReservation, new Runnable() {
                                            @Override
                                            public void run() {
                                                App.activateChargerController.showPlugSelector(charger);
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                getUserOption(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        onChangeTicketInformation();
                                                    }
                                                });
                                            }
                                        });

                                    }
                                };

                                // Diamond-ticket flow for non-EVGO, non-reserved chargers: get a
                                // check-in ticket for the current hour unless a valid one already
                                // exists. Example: with no cancellable tickets a ticket is fetched
                                // at once; with a ticket valid now the flow goes straight to the
                                // geofence; otherwise the user is asked first, because the new
                                // ticket cancels the current one.
                                if (App.userOption.hasDiamondTicket() && StationInfoController.this.currentStationType != StationType.EVGO && !charger.isReservation) {
                                    // Without the current-hour cell arguments there is no rate or
                                    // time to request a ticket with, so only the geofence step
                                    // runs.
                                    if (currentHourBundle == null) {
                                        runnableGeoFenceAndPlugSelector.run();
                                        return;
                                    }
                                    final Runnable runnableGetTicket = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The arguments are read when the runnable runs, so
                                            // the latest built schedule is used.
                                            int rate = currentHourBundle.getInt("RATE");
                                            String time = currentHourBundle.getString("TIME");
                                            getTicketAuto(time, rate, runnableGeoFenceAndPlugSelector);
                                        }
                                    };
                                    // No ticket to cancel: obtain a new one directly
                                    if (App.userOption.getMyTicketsForCancel().size() == 0) {
                                        runnableGetTicket.run();
                                        return;
                                    }
                                    // A ticket matching this site and valid now needs no
                                    // replacement.
                                    if (hasValidCheckInTicket(true)) {
                                        runnableGeoFenceAndPlugSelector.run();
                                    } else {
                                        confirmIfNeeded("OBTAIN_NEW_TICKET", "New Check-in Ticket", "If you get a new Check-in Ticket, your current Check-in Ticket will be cancelled.", new Runnable() {
                                            @Override
                                            public void run() {
                                                runnableGetTicket.run();
                                            }
                                        });
                                    }
                                    // Stops here so the plain geofence path below doesn't run as
                                    // well.
                                    return;
                                }

                                runnableGeoFenceAndPlugSelector.run();
                            }
                        });

                    }
                });

                // Fires once per ChargerInfo instance, passing the first enabled button.
                if (!isChargeButtonEnabledEventFired) {
                    isChargeButtonEnabledEventFired = true;
                    Event.trigger("STATION_INFO__CHARGE_BUTTON__ENABLED", tvCharge);
                }
            }
            // Greys out a disabled button; enabled buttons keep their layout styling.
            updateButton(tvCharge);

            // EVGO cards get a 20 dp right margin on the buttons and status containers, and the
            // buttons container is hidden when charging isn't possible.
            if (currentStationType == StationType.EVGO) {
                View vChargerContainer = vChargerCard.findViewById(R.id.lChargerButtonsContainer);
                View vChargerStatusContainer = vChargerCard.findViewById(R.id.tvChargerStatusContainer);

                updateRightMargin(vChargerContainer, (int) Util.dpToPixels(Controller.getActivity(), 20));
                updateRightMargin(vChargerStatusContainer, (int) Util.dpToPixels(Controller.getActivity(), 20));

                vChargerContainer.setVisibility(!tvCharge.isEnabled() ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Requests a charging ticket for this site at the given hour string and rate, then reloads
         * the user option, rebuilds ticket info and runs onSuccess, which in the charge flow is
         * the geofence step. On error it only alerts, so the charge flow stops there.
         */
        private void getTicketAuto(final String time, final int rate, final Runnable onSuccess) {
            App.webApiClient.asyncRequest(new WebApiTask() {
                @Override
                public String doRequest() throws Exception {
                    // doRequest returns null; the response of the ticket call is not read.
                    App.webApiClient.chargeLinkageChargingChargingTicket(currentSite.getSiteId(), time, rate, false, currentStationType, -1);
                    return null;
                }

                @Override
                public void onSuccess(String response) {
                    getUserOption(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the schedule and cards before continuing so the new ticket
                            // is reflected on screen.
                            App.stationInfoController.onChangeTicketInformation();

                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Util.alert(getActivity(), "Error", error);
                }
            });
        }

        /**
         * Null-tolerant; only changes disabled buttons, giving them white text without a shadow.
         */
        private void updateButton(TextView button) {
            if (button == null) {
                return;
            }
            if (!button.isEnabled()) {
                button.setTextColor(getColor(R.color.white_two));
                button.setShadowLayer(0, 0, 0, 0);
            }
        }

        /**
         * Sends the car position to the geofence check and reads objects.result and objects.reason
         * from the JSON reply. Result 0 runs callbackSuccess; any other value shows the reason in
         * an alert that is given callbackError. A failed request only logs and alerts, running
         * neither callback.
         */
        private void checkGeoFence(final boolean isReservation, final Runnable callbackSuccess, final Runnable callbackError) {
            App.webApiClient.asyncRequest(new WebApiTask() {
                // Starts at -1, which onSuccess treats as failure, so only an explicit 0 from the
                // reply lets charging continue.
                private int result = -1;

                @Override
                public String doRequest() throws Exception {
                    String json = App.webApiClient.activationGeoFence(App.mapController.getCarPosition(), isReservation);
                    JSONObject objects = new JSONObject(json).getJSONObject("objects");
                    result = objects.getInt("result");
                    return objects.optString("reason");
                }

                @Override
                public void onSuccess(String reason) {
                    if (result != 0) {
                        Util.alert(Controller.getActivity(), "Error", reason, callbackError, null);
                    } else {
                        callbackSuccess.run();
                    }
                }

                @Override
                public void onError(String error) {
                    L.e(error);
                    Controller.alert("Error", error);
                }
            });
        }
    }

    /**
     * Adds a plug-type icon with its count, for example count 3 gives the text x3; a count of 0
     * still adds a row, and only negative counts are skipped.
     */
    private void appendPlugInfo(int count, int iconResourceID, ViewGroup container) {
        if (count >= 0) {
            ViewGroup stationInfoPlugCount = Controller.createView(R.layout.station_info__plug_count, container);

            ImageView imagePlugType = stationInfoPlugCount.findViewById(R.id.StationInfoPlugTypeImage);
            Drawable drawable = getDrawable(iconResourceID);
            imagePlugType.setImageDrawable(drawable);

            TextView textPlugCount = stationInfoPlugCount.findViewById(R.id.StationInfoPlugTypeCount);
            String text = "x" + count;
            textPlugCount.setText(text);
        }
    }

    /**
     * Fills the name, address and the two price fields from the current site; the name is set to
     * scroll horizontally rather than wrap.
     */
    private void updateHeaderStationInfo() {
        TextView tvStationNavName = findViewById(R.id.tvHeaderStationName);
        tvStationNavName.setText(currentSite.name);
        tvStationNavName.setHorizontallyScrolling(true);
        TextView tvStationNavAddress = findViewById(R.id.tvHeaderStationAddress);
        tvStationNavAddress.setText(currentSite.getAddressText());
        TextView tvPriceDCFC = findViewById(R.id.tvPriceDCFC);
        tvPriceDCFC.setText(currentSite.priceDcfc);
        TextView tvPriceL2 = findViewById(R.id.tvPriceL2);
        tvPriceL2.setText(currentSite.priceL2);
    }

    /**
     * Entry point for a site from the map or a recommendation. Closes the discount rate panel if
     * present, stores the recommendation (null clears it), and for a BOTH site lets the user pick
     * EVGO or ARC first.
     */
    public void tryShowingSite(Site site, RecommendStation recommendStation) {
        if (App.discountRateController != null) {
            App.discountRateController.close();
        }

        this.recommendStation = recommendStation;

        currentSite = site;
        StationType stationType = site.getStationType();
        if (stationType == StationType.BOTH) {
            showSelectSiteType();
        } else {
            showSiteInformation(stationType);
        }
    }

    /**
     * Entry point when the type is already known; rejects null input and BOTH, which has no panel
     * of its own, and leaves recommendStation as it was.
     */
    public void tryShowingStation(Site site, StationType stationType) {
        if (stationType == null) {
            throw new RuntimeException("StationType is null.");
        }
        if (stationType == StationType.BOTH) {
            throw new RuntimeException("Invalid station type=both.");
        }
        if (site == null) {
            throw new RuntimeException("site is null.");
        }
        currentStationType = stationType;
        currentSite = site;
        showSiteInformation(stationType);
    }

    /**
     * Shows the type picker overlay; picking a type continues as for a single-type site, and
     * tapping the overlay background closes it.
     */
    private void showSelectSiteType() {
        closeHeaderBar();
        selectContents(null, null, R.id.lSiteTypeSelect, new Runnable() {
            @Override
            public void run() {
                ViewGroup lSiteTypeSelect = findViewById(R.id.lSiteTypeSelect);
                lSiteTypeSelect.findViewById(R.id.lStationTypeEvgo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSiteInformation(StationType.EVGO);
                    }
                });
                lSiteTypeSelect.findViewById(R.id.lStationTypeArc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSiteInformation(StationType.ARC);
                    }
                });
                lSiteTypeSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSelectSiteType();
                    }
                });
            }
        });
    }

    /**
     * Returns true when the picker was showing and has now been closed, false when nothing was
     * done.
     */
    public boolean closeSelectSiteType() {
        if (findViewById(R.id.lSiteTypeSelect).isShown()) {
            closeContents();
            return true;
        }
        return false;
    }

    /**
     * Gathers what the panel needs before building it. For ARC the site's discount rate must be
     * cached, because initDiscountInfo throws without it, so a missing rate is fetched and checked
     * again; a fetch that fails or still has no rate shows an error and the panel isn't shown.
     * Logged-in users get their user option refreshed first so ticket state is current.
     */
    private void showSiteInformation(final StationType stationType) {
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                if (App.isLogined) {
                    getUserOption(new Runnable() {
                        @Override
                        public void run() {
                            showSiteInformationBody(stationType);
                        }
                    });
                } else {
                    showSiteInformationBody(stationType);
                }
            }

        };
        if (stationType == StationType.ARC) {
            final Runnable onError = new Runnable() {
                @Override
                public void run() {
                    alert("Stations Data Error", "Station data error occurred. Please try again.");
                }
            };

            SiteDiscountRate discountRate = App.discountRateRepository.get(currentSite.getSiteId());
            if (discountRate == null) {
                App.discountRateRepository.fetch(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (App.discountRateRepository.get(currentSite.getSiteId()) != null) {
                                    show.run();
                                } else {
                                    onError.run();
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                onError.run();
                            }
                        },
                        true
                );
            } else {
                show.run();
            }
        } else {
            show.run();
        }
    }

    /**
     * Builds and shows the panel. The camera is saved only while the panel is hidden, so moving
     * from one site to another keeps the original position for close. The views are built in the
     * update callback, after the site data is fresh.
     */
    private void showSiteInformationBody(final StationType stationType) {
        currentStationType = stationType;
        if (lStationInfo.getVisibility() != View.VISIBLE) {
            lastCameraZoom = App.mMap.getCameraPosition().zoom;
            lastCameraTarget = App.mMap.getCameraPosition().target;
        }
        App.mapController.jump(currentSite.location, Consts.ZOOM_LEVEL);

        // Inside the callback, initHeaderInfo builds the charger cards and then initDiscountInfo
        // stores the current-hour arguments that a charge tap reads.
        currentSite.update(stationType, 7, getActivity(), new Runnable() {
            @Override
            public void run() {
                switch (stationType) {
                    case ARC:
                        App.track("station_detail_taltelix");
                        break;
                    case EVGO:
                        App.track("station_detail_evgo");
                        break;
                }


                int headerStationInfoBackground = R.drawable.station_info__evgo__bg;
                int headerStationInfoLogo = R.drawable.logo_e_vgo_select_station;
                if (stationType == StationType.ARC) {
                    headerStationInfoBackground = R.drawable.station_info__drive_the_arc__bg;
                    headerStationInfoLogo = R.drawable.arc_logo_charger;
                }

                ViewGroup vLHeaderStationInfo = findViewById(R.id.lHeaderStationInfo);
                closeHeaderBar();
                vLHeaderStationInfo.setBackgroundResource(headerStationInfoBackground);
                ImageView vIvLogo = vLHeaderStationInfo.findViewById(R.id.ivLogo);
                vIvLogo.setImageDrawable(getDrawable(headerStationInfoLogo));

                final View vIvQR = vLHeaderStationInfo.findViewById(R.id.ivQR);
                vIvQR.setVisibility(View.GONE);
                final TextView vTvStationInfoNav = findViewById(R.id.tvStationInfoNav);

                // Dims the QR and navigation views for guests; it runs now and again after a login
                // started from the navigation button.
                final Runnable switchActivated = new Runnable() {
                    @Override
                    public void run() {
                        disableWhenGuest(vIvQR, 0.3f);
                        disableWhenGuest(vTvStationInfoNav, 0.3f);
                    }
                };
                switchActivated.run();

                findViewById(R.id.tvStationInfoCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.track("detail,click,btn_cancel");
                        close();
                    }
                });

                vTvStationInfoNav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.track("detail,click,btn_navigation");
                        // Guests are asked to log in and the dimming is redone afterwards;
                        // logged-in users also need GPS enabled.
                        if (!App.isLogined) {
                            loginConfirm("Navigate to the station", null, switchActivated);
                        } else {
                            if (!Util.checkGPSService(getActivity())) {
                                return;
                            }

                            // Recommended mode hands navigation to the recommender; otherwise the
                            // navigation log is sent before navigating.
                            if (isRecommendedStationMode()) {
                                recommendStation.recommendStationController
                                        .navigation(recommendStation, false);
                            } else {
                                sendNavigationLogAndNavigation(currentSite);
                            }
                        }
                    }
                });

                initHeaderInfo();
                // Time slots are shown only for non-EVGO types, matching initDiscountInfo, which
                // builds no schedule for EVGO.
                if (currentStationType == StationType.EVGO) {
                    findViewById(R.id.lTimeSlotsContainer).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.lTimeSlotsContainer).setVisibility(View.VISIBLE);
                }
                initDiscountInfo();

                selectContents(R.id.lHeaderStationInfo, null, 0, null);

                // The recommended-station event fires only after the 500 ms fade-in finishes.
                Util.fadeIn(lStationInfo, 500, new Runnable() {
                    @Override
                    public void run() {
                        triggerStationDetailRecommendedIfNeeded();
                    }
                });

                // Hidden for a locked recommendation; its label changes when the recommender is in
                // the trip planner.
                vTvStationInfoNav.setVisibility(isRecommendedStationMode() && recommendStation.isLocked() ? View.GONE : View.VISIBLE);
                vTvStationInfoNav.setText(isRecommendedStationMode() && recommendStation.recommendStationController.inTripPlanner ? "Select the Station" : "Navigate to the Station");

                ((ScrollView) findViewById(R.id.lStationInfoScrollView)).scrollTo(0, 0);

                if (stationType == StationType.ARC) {
                    Event.trigger("DTA_STATION_INFO_OPENED");
                }
            }
        });
    }

    private void triggerStationDetailRecommendedIfNeeded() {
        if (isRecommendedStationMode()) {
            Event.trigger(getString(R.string.ON_STATION_DETAIL_RECOMMENDED));
        }
    }

    /**
     * Closes the panel and, once the camera is back, rejects any pending recommended ticket.
     */
    public void close() {
        close(new Runnable() {
            @Override
            public void run() {
                rejectRecommendedTicket();
            }
        });
    }

    /**
     * Tells the server the recommended ticket is rejected and clears it locally on success; errors
     * are ignored, so the ticket stays set and can be sent again on a later close.
     */
    public void rejectRecommendedTicket() {
        final RecommendedTicket recommendedTicket = App.userOption.getRecommendedTicket();
        if (recommendedTicket != null) {
            App.webApiClient.asyncRequest(new WebApiTask() {
                @Override
                public String doRequest() throws Exception {
                    App.webApiClient.chargeLinkageRejectRecommend(recommendedTicket.siteIdFrom);
                    return null;
                }

                @Override
                public void onSuccess(String response) {
                    App.userOption.setRecommendedTicket(null);
                }

                @Override
                public void onError(String error) {
                }
            });
        }
    }

    /**
     * Restores the saved camera only when the panel is visible and a position was saved; the
     * callback runs only when that camera move finishes, not when it is cancelled or skipped.
     * Fade-out and closing the contents happen in every case.
     */
    public void close(final Runnable callback) {
        if (lStationInfo.getVisibility() == View.VISIBLE && lastCameraTarget != null) {
            App.mapController.jump(lastCameraTarget, lastCameraZoom, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.run();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
        Util.fadeOut(lStationInfo);
        closeContents(true);
    }

    /**
     * Builds a two-line CSV of header and one data row. Time is epoch seconds with six zero
     * decimals, for example 12345678.000000; SOC is empty when App.getSoc() returns -1; ticket_id
     * is empty, leaving a trailing comma.
     */
    private String createNaviCsv(Site site) {
        String csvFormat = "time,latitude,longitude,alt,SOC,to_latitude,to_longitude,station_id,station_type,ticket_id\r\n%d.000000,%f,%f,%f,%s,%f,%f,%s,%s,";
        String csv = String.format(csvFormat,
                System.currentTimeMillis() / 1000,
                App.mapController.carPosition.latitude,
                App.mapController.carPosition.longitude,
                MapController.currentAlt,
                App.getSoc() == -1 ? "" : String.valueOf(App.getSoc()),
                site.location.latitude,
                site.location.longitude,
                site.getSiteId(),
                currentStationType.toStringForAPI(),
                ""
        );

        L.d("CSV(Navigation)=" + csv);
        return csv;
    }

    /**
     * After the map-launch confirmation, sends the navigation log and then starts navigation.
     * Without a car position doRequest returns null without sending the log. A failed request
     * alerts and doesn't navigate.
     */
    public void sendNavigationLogAndNavigation(final Site site) {
        confirmLaunchGoogleMapIfNeeded(new Runnable() {
            @Override
            public void run() {
                App.webApiClient.asyncRequest(false, new WebApiTask() {
                    @Override
                    public String doRequest() throws IOException {
                        if (App.mapController.carPosition == null) {
                            return null;
                        }
                        return App.webApiClient.navigationLog(createNaviCsv(site));
                    }

                    @Override
                    public void onSuccess(String response) {
                        navigation(site);
                    }

                    @Override
                    public void onError(String error) {
                        L.e(error);
                        alert("Error", "Navigation error.:" + error);
                    }
                });
            }
        });
    }


    /**
     * Null sites are ignored; otherwise navigation starts to the site's location and the main
     * screen is shown.
     */
    public void navigation(Site site) {
        if (site == null) {
            return;
        }
        App.mapController.navigation(site.location, site.name);
        showMain();
    }

    /**
     * Passes the list as an array, with the current site and type and the callback, to the
     * recommended stations controller.
     */
    public void tryShowingRecommendedStations(List<RecommendedStation> arrayList, int currentBattery, int travelBattery, int carRange, Runnable callback) {
        App.recommendedStationsController.init(arrayList.toArray(new RecommendedStation[0]), currentSite, currentStationType, callback);
    }

}
