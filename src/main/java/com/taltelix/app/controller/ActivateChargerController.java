/*
 * Runs the charger activation flow: plug choice, an optional ticket choice, a start confirmation,
 * then the activation request and its animated result. showPlugSelector leads to
 * showTicketSelector or showStartConfirm, and the start button there calls tryActivation. Its
 * outcome goes to initAccepted, initWelcome or initError, and the last two offer Try Again using
 * the stored arguments. When ENABLE_SESSION_CTRL is true, a successful activation also schedules
 * repeated checkChargingStatus calls that refresh fields shared with the status panel.
 * finishCharging cancels that schedule and posts a notification once the charger reports
 * stop_charging or available.
 */
package com.taltelix.app.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltelix.app.App;
import com.taltelix.app.MainActivity;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiException;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.fragment.TicketFragment;
import com.taltelix.app.model.Charger;
import com.taltelix.app.model.ChargingTicket;
import com.taltelix.app.model.Connector;
import com.taltelix.app.model.DiamondTicket;
import com.taltelix.app.model.ITicket;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.Station;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.taltelix.util.customview.CircleAnimationView;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateChargerController extends AppController {
    /**
     * Gates all session handling: status polling, the charging layout and the status panel. It is
     * a static field with no initializer, so it starts false, and showStatus then returns at once.
     */
    private static boolean ENABLE_SESSION_CTRL;

    /**
     * Arguments of the latest tryActivation call, kept in fields so setTryAgainEvent can repeat
     * the same request.
     */
    private String chargerInfo;
    private boolean useDiamond;
    private boolean isReservation;
    private String stationId;
    private int connectorId;

    /**
     * Shared display data for the status panel. The activation response resets it, and each status
     * poll overwrites it before setChargerStatusData reads it.
     */
    private String chargerId;
    private String status;
    private String transferred = null;
    private String networkLastUpdated;
    private String assetId;
    private String location;

    public boolean isCharging() {
        return isCharging;
    }

    /**
     * True only between the start of polling in the activation success path and the finishCharging
     * call that clears the interval.
     */
    private boolean isCharging = false;

    private interface OnSuccessGettingChargerStatusListener {
        void onSuccess(String status);
    }

    /**
     * Stores its arguments first so a later retry reuses them. It then swaps in an empty
     * container, closes the navigation drawer and sends the activation request.
     */
    private void tryActivation(String chInfo, boolean uDiamond, String sId, int cId, boolean isRes) {
        chargerInfo = chInfo;
        useDiamond = uDiamond;
        stationId = sId;
        connectorId = cId;
        isReservation = isRes;
        showContainer(R.layout.empty_container);
        L.d("tryActivation");
        showHeaderBar("Activate Charger", null);
        App.navigationDrawerController.close();

        App.webApiClient.asyncRequest(false, new WebApiTask() {
            private String resultCode;
            private String resultDescription;
            private String sessionId = "";

            @Override
            public String doRequest() throws IOException {
                // The charger's asset name from showStartConfirm is passed as chargerInfo, with
                // the station and connector ids.
                String result = App.webApiClient.chargerActivation(chargerInfo, useDiamond, stationId, connectorId, isReservation);
                L.d("activation:response=" + result);
                try {
                    JSONObject jsonModel = new JSONObject(result).getJSONObject("objects");
									// optString yields an empty string for a missing key, so
									// resultCode and resultDescription are never null when
									// onSuccess compares them. charger_id and charger_status use
									// getString, so a missing key throws and becomes an
									// IOException below.
									resultCode=jsonModel.optString("result_code");
									resultDescription=jsonModel.optString("result_description");
                    sessionId = jsonModel.optString("session_id");
                    chargerId = jsonModel.getString("charger_id");
                    status = jsonModel.getString("charger_status");
                    // Resets the panel fields on every attempt so values from an earlier session
                    // never show. The "-" placeholders stay if the repository has no charger or
                    // station for the returned id.
                    networkLastUpdated = "";
                    transferred = null;
                    assetId = "-";
                    location = "-";
                    Charger charger = App.siteRepository.getCharger(chargerId);
                    Station station = null;
                    if (charger != null) {
                        station = charger.getStation();
                        assetId = charger.assetName;
                    }
                    if (station != null) {
                        // Joins both address lines with a newline so the location label shows two
                        // lines.
                        location = station.address + "\n" + station.address2;
                    }
                } catch (JSONException e) {
                    L.e(e);
                    throw new IOException(e);
                }
                L.d("activation:sessionId=" + sessionId);
                // With session control on, an empty session id turns into an IOException, because
                // polling needs a session id.
                if (ENABLE_SESSION_CTRL && (sessionId == null || sessionId.equals(""))) {
                    throw new IOException("Session Id is empty.");
                }
                return sessionId;
            }

            @Override
            public void onSuccess(final String sessionId) {
                // Cancels any polling left from an earlier activation. It passes false twice, so
                // no contents are closed and no notification is posted.
                finishCharging(false, false);
                if (ENABLE_SESSION_CTRL) {
                    // Each tick fetches session data. A status that lowercases to stop_charging or
                    // available ends polling, closes the contents and notifies. The panel is
                    // refreshed on every tick either way.
                    chargingIntervalFunc = Util.setInterval(new Runnable() {
                        @Override
                        public void run() {
                            checkChargingStatus(sessionId, new OnSuccessGettingChargerStatusListener() {
                                @Override
                                public void onSuccess(String chargerStatus) {
                                    L.d("activation:chargerStatus=" + chargerStatus);
                                    final String stat = chargerStatus.toLowerCase();
                                    if (stat.equals("stop_charging") || stat.equals("available")) {
                                        finishCharging(true, true);
                                    }
                                    setChargerStatusData();
                                }
                            });
                        }
                    }, 30 * 1000, 5 * 1000);
                    isCharging = true;
                    selectContents(null, null, R.id.lCharging, null);
                    prepareLoading3();
                    // The show-status button reopens the status panel that showStatus otherwise
                    // hides behind it.
                    findViewById(R.id.tvShowStatus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStatus();
                        }
                    });
									
                }
									boolean reserved = false;
									// A reservation start is detected only when result_code is
									// exactly "-1" and result_description is exactly "Reserve".
									// Only that case gets the parking reminder alert and the
									// reservation notification in initAccepted.
									if (resultCode.equals("-1") && resultDescription.equals("Reserve")) reserved = true;
                initAccepted(reserved);
            }

            @Override
            public void onError(String msg) {
                WebApiException ex = App.webApiClient.lastWebApiException;
                // HTTP 400 with API code 2013 goes to the welcome screen and shows the server's
                // description. Every other failure goes to the animated error screen with the
                // message.
                if (ex != null && ex.statusCode == 400 && ex.responseCode == 2013) {
                    initWelcome(ex.description);
                } else {
                    initError(msg);
                }
            }
        });
    }

    /**
     * Handle returned by Util.setInterval. It is non-null only while polling is scheduled, and
     * finishCharging uses that to decide whether to act.
     */
    private Runnable chargingIntervalFunc = null;

    /**
     * Does nothing unless polling is active, so repeated calls, such as a second terminal status
     * tick, cannot clear the interval twice or post a duplicate notification.
     */
    public void finishCharging(boolean closeContentsOnFinish, boolean showNotification) {
        L.d("finishCharging");
        L.d("activation:finishCharging chargingIntervalFunc=" + chargingIntervalFunc);
        if (chargingIntervalFunc != null) {
            isCharging = false;
            if (closeContentsOnFinish) closeContents();
            Util.clearInterval(chargingIntervalFunc);
            chargingIntervalFunc = null;
            if (showNotification) {
                Intent resultIntent = new Intent(getActivity(), MainActivity.class);
                // SINGLE_TOP lets an existing MainActivity at the top receive the intent instead
                // of a new instance. REQ_CD tells it to open the charging status.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("REQ_CD", Consts.REQ_CD_CHARGING_STATUS);
                // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and replaces its
                // extras with the ones set here.
                PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Drawable icon = getDrawable(R.drawable.ic_launcher);
                // The cast requires the launcher drawable to be a BitmapDrawable, because the
                // large icon must be a Bitmap.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                Notification.Builder notification = new Notification.Builder(getActivity())
                        .setContentTitle("Started charging")
                        .setContentText("Tap to view your charging information")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(bitmap)
                        .setContentIntent(pendingIntent);
                notificationBuilderSetup(notification,"charging");
                Notification n = notification.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // Posting under a fixed id replaces any earlier charging-status notification
                // rather than stacking them.
                notificationManager.notify(Consts.NOTIFICATION_ID_CHARGING_STATUS, n);
            }
        }
    }

    public void start(String param) {
    }

    /**
     * Closes the header bar and container opened for the activation screens. initAccepted and
     * initWelcome call it before showing what follows.
     */
    public void end() {
        closeHeaderBar();
        closeContainer();
    }

    /**
     * Shows the status panel (a no-op without session control) and plays the success animation.
     * After the animation it tears down the activation screen.
     */
    private void initAccepted(final boolean reserved) {
        showStatus();
        approvedAnimation(new Runnable() {
            @Override
            public void run() {
                end();
                // Follow-up work after a start: the rating prompt, closing the station info
                // screen, and the questionnaire when no diamond ticket was used.
                Runnable closeProc = new Runnable() {
                    @Override
                    public void run() {
                        suggestRatingIfNeeded();
                        if (App.stationInfoController!=null) {
                            App.stationInfoController.close();
                        }
                        if (!useDiamond) App.questionnaireController.tryShow();
                    }
                };
										// For a reservation, closeProc waits until the user
										// confirms the reminder alert. Otherwise it runs at once.
										if (reserved) {
																Util.alert(getActivity(), "Charging", "You've successfully started charging.\n\nAfter your charging session ends, please promptly exit the parking space for the next timeslot user.", closeProc, null);  
										}
										else {
																closeProc.run();
										}
										// Runs whether or not the alert is still open. After the
										// user options reload, the callback sets the reservation
										// activation notification and refreshes the station info
										// ticket display.
										AppController.getUserOption(
																new Runnable() {
																		public void run() {
																				if (reserved) ReservationInfo.setupNotification(getActivity(),ReservationInfo.NotificationMode.Activation);
																				App.stationInfoController.onChangeTicketInformation();
																		}
																}
										);
                
            }
        });
    }

    /**
     * A per-user flag suppresses the prompt. It is saved only when Rate is tapped, so choosing Not
     * Now asks again after the next successful activation.
     */
    private void suggestRatingIfNeeded() {
        if (loadFlagByUser("RATE_OUR_APP")) {
            return;
        }
        Util.confirm(getActivity(), "", "Rate Our App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startAppDetailInPlayStore();
                saveFlagByUser("RATE_OUR_APP");
            }
        }, null, "Rate", "Not Now");
    }

    /**
     * The expanding circle gets no callback and runs alongside the text sequence. The first result
     * text fades in and then fades out. The second text fades in and runs four translations, then
     * is hidden before the callback runs, so the caller's teardown follows the last animation.
     */
    public void approvedAnimation(final Runnable callback) {
        // The color is an ARGB int with alpha 0xff, so the circle is opaque.
        motionCircle(0xff16b4ee, null);
        final TextView tvActivationResult = findViewById(R.id.tvActivationResult);
        Animation animFadein = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_fadein);
        Util.startAnimations(tvActivationResult, 200, animFadein, 400, new Runnable() {
            @Override
            public void run() {
                Animation animFadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_fadeout);
                Util.startAnimations(tvActivationResult, animFadeout);
                final TextView tvActivationResult2 = findViewById(R.id.tvActivationResult2);
                tvActivationResult2.setVisibility(View.VISIBLE);
                Animation animFadein2 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_fadein);
                Animation animT1 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_translate1);
                Animation animT2 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_translate2);
                Animation animT3 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_translate3);
                Animation animT4 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_translate4);
                Util.startAnimations(tvActivationResult2, animFadein2, 200, animT1, animT2, animT3, animT4, new Runnable() {
                    @Override
                    public void run() {
                        tvActivationResult2.setVisibility(View.GONE);
                        callback.run();
                    }
                });
            }
        });
    }

    /**
     * Unlike the success path, the caller's callback is chained to the circle animation itself.
     * Alpha 0xe6 makes the circle slightly translucent.
     */
    public void failedAnimation(final Runnable callback) {
        motionCircle(0xe6ed4816, callback);
    }

    /**
     * Recolors and shows the circle view, then runs the expand animation followed by a fade-out
     * through Util.startAnimations. The callback, which may be null, is handed to that call.
     */
    private void motionCircle(final int backgroundColor, final Runnable callback) {
        final CircleAnimationView view = findViewById(R.id.lCircleAnimationView);
        view.setColor(backgroundColor);
        view.setVisibility(View.VISIBLE);
        Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.circle_expand);
        Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.activation_fadeout);
        Util.startAnimations(view, anim1, 250, anim2, callback);
    }

    /**
     * Brings up the status panel, fills it from the shared fields and wires its close button. The
     * show-status button fades out while the panel is up.
     */
    public void showStatus() {
        if (!ENABLE_SESSION_CTRL) return;
        L.d("showStatus");
        selectContents(null, R.id.lChargingStatus, null, null);
        setChargerStatusData();
        findViewById(R.id.tvChargerStatusClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing animates the panel out, then sets it GONE and fades the show-status
                // button back in, so exactly one of the two is visible.
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.status_hide);
                Util.startAnimations(findViewById(R.id.lChargingStatus), anim, new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.lChargingStatus).setVisibility(View.GONE);
                        Util.fadeIn(findViewById(R.id.tvShowStatus));
                    }
                });
            }
        });
        Util.fadeOut(findViewById(R.id.tvShowStatus));
    }

    /**
     * Returns early when the asset label is absent, so a polling tick that arrives when the status
     * layout is not on screen changes nothing.
     */
    private void setChargerStatusData() {
        View tv = findViewById(R.id.tvChargerStatus_AssetID);
        if (tv == null) return;
        ((TextView) tv).setText(assetId);
        ((TextView) findViewById(R.id.tvChargerStatus_Location)).setText(location);
        // Status and last-update time share one label. Right after activation the time is "", so
        // the label is the status plus an empty second line.
        final String stat = status + "\n" + networkLastUpdated;
        ((TextView) findViewById(R.id.tvChargerStatus_Status)).setText(stat);
        String amount = "-";
        if (transferred != null) {
            L.d("try parse=" + transferred);
            try {
                // The kWh value is truncated, not rounded. For example, "12.7" parses to 12.7 and
                // the int cast gives 12, shown as "12 kWh". A null or unparsable value leaves "-",
                // shown as "- kWh".
                amount = String.valueOf((int) Double.parseDouble(transferred));
            } catch (NumberFormatException e) {
                L.e("parse error=" + transferred, e);
            }
        }
        ((TextView) findViewById(R.id.tvChargerStatus_Transferred)).setText(amount + " kWh");
    }

    /**
     * Plays the failed circle, then waits 500 ms before showing the error layout with the message.
     */
    private void initError(final String msg) {
        failedAnimation(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showContainer(R.layout.activate_charger3_error);
                        // The wizard root is made transparent for the error layout. The back
                        // handler restores the wizard_bg color, so a later screen is not left
                        // transparent.
                        findViewById(R.id.lRootWizard).setBackgroundColor(Color.TRANSPARENT);
                        View v = findViewById(R.id.lActivationFailed);
                        v.findViewById(R.id.tvBackToMenu).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeContainer();
                                findViewById(R.id.lRootWizard).setBackgroundColor(getColor(R.color.wizard_bg));
                            }
                        });
                        setTryAgainEvent(v);
                        TextView tvError = v.findViewById(R.id.tvError);
                        tvError.setText(msg);
                        
                			// Reloads the user options with no completion callback.
                			AppController.getUserOption(null);                
                    }
                }, 500);
            }
        });
    }

    /**
     * A delay of 0 still posts the work to run on a later pass of the handler's queue, not during
     * the error callback itself.
     */
    private void initWelcome(final String message) {
        handler.postDelayed(new Runnable() {
            public void run() {
                end();
                showContainer(R.layout.activate_charger5_welcome);
                View v = findViewById(R.id.lActivationWelcome);
                v.findViewById(R.id.tvBackToMenu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeContainer();
                    }
                });
                setTryAgainEvent(v);
                // Splits into at most three parts: the first line becomes the title, the second is
                // skipped, and the rest becomes the message. For example, "Welcome\n\nPlease sign
                // up" gives the title "Welcome" and the message "Please sign up". With fewer than
                // three parts, the message label keeps its layout text.
                String[] msgs = message.split("\n", 3);
                ((TextView) v.findViewById(R.id.tvTitle)).setText(msgs[0].trim());
                if (msgs.length > 2) {
                    ((TextView) v.findViewById(R.id.tvMessage)).setText(msgs[2].trim());
                }
            }
        }, 0);
    }

    private void setTryAgainEvent(final View v) {
        v.findViewById(R.id.tvTryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // Clicking Back first closes the current container (and, on the error screen,
                // restores the background) before the retry opens a new one.
                v.findViewById(R.id.tvBackToMenu).performClick();
                tryActivation(chargerInfo, useDiamond, stationId, connectorId, isReservation);
            }
        });

    }

    private int requestCounterForTest = 0;

    /**
     * Fetches session data and writes it into the shared panel fields, calling the listener only
     * when the request succeeds.
     */
    private void checkChargingStatus(final String sessionIdFinal, final OnSuccessGettingChargerStatusListener listener) {

        App.webApiClient.asyncRequest(false, new WebApiTask() {
            private String sessionId;

            @Override
            public String doRequest() throws IOException {
                this.sessionId = sessionIdFinal;
                String res = App.webApiClient.getChargerSessionInfomation(sessionId, false);
                try {
                    // All four keys are read with getString, so if any is missing the
                    // JSONException is logged and null is returned instead of the status. Fields
                    // read before the missing key keep their new values.
                    JSONObject jsonModel = new JSONObject(res).getJSONObject("objects");
                    assetId = jsonModel.getString("asset_name");
                    status = jsonModel.getString("charger_status");
                    transferred = jsonModel.getString("kwh_transferred");
                    networkLastUpdated = jsonModel.getString("network_last_updated");
                    L.d("activation:information=" + res);
                    L.d("activation:charger_status=" + status);
                    return status;
                } catch (JSONException e) {
                    L.e(e);
                }
                return null;
            }

            @Override
            public void onSuccess(final String status) {
                listener.onSuccess(status);
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    /**
     * Builds one selectable row per connector of the charger inside the container tagged
     * plug_selector_plugs_container. The header's back action closes the whole flow.
     */
    public void showPlugSelector(final Charger charger) {
        showContainer(R.layout.activation__plug_select__container);
        showHeaderBar("Plug", new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });


        final ViewGroup container = (ViewGroup) findViewById(R.id.lContainer).findViewWithTag("plug_selector_plugs_container");
        for (final Connector connector : charger.connectorList) {
            final ViewGroup root = createView(R.layout.activation__plug, container);
            int plug;
            // Level 2 is the default icon. The CHAdeMO check and then the combo check can override
            // it, so combo wins if both are true.
            plug = R.drawable.ico_plug_l_2_40;
            if (connector.isCHAdeMO()) {
                plug = R.drawable.ico_plug_chademo_40;
            }
            if (connector.isCombo()) {
                plug = R.drawable.ico_plug_combo_40;
            }
            ((ImageView) root.findViewWithTag("plugIcon")).setImageResource(plug);
            ((TextView) root.findViewWithTag("plugType")).setText(connector.cablePlugType);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View wv) {
                    // Useable Diamond Check
                    DiamondTicket diamond = App.userOption.getDiamondTicket(true);
                    // The ticket choice screen appears only when the user has a charging ticket
                    // that is not a special discount, a diamond ticket is available, and the
                    // charger is not a reservation. Otherwise the confirmation opens directly
                    // without diamond, and its back button returns here.
                    if (App.userOption.chargingTicket != null && (!App.userOption.chargingTicket.isSpecialDiscount()) && diamond != null && !charger.isReservation) {
                        showTicketSelector(charger, connector, App.userOption.chargingTicket, diamond);
                    } else {
                        showStartConfirm(charger, connector, true, false);
                    }
                }
            });
        }
    }

    /**
     * Adds one TicketFragment for each ticket in a single committed transaction, both flagged as
     * activation views. The header's back action returns to the plug selector.
     */
    public void showTicketSelector(final Charger charger, final Connector connector, ChargingTicket charging, DiamondTicket diamond) {
        showContainer(R.layout.activation__ticket_select__container);
        showHeaderBar("Ticket", new Runnable() {
            @Override
            public void run() {
                showPlugSelector(charger);
            }
        });
        View container = findViewById(R.id.lContainer);
																FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
																FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
																TicketFragment fragment = new TicketFragment();
																Bundle args = new Bundle();
																args.putSerializable("TICKET", charging);
																args.putBoolean("IS_ACTIVATION", true);
																fragment.setArguments(args);
																fragmentTransaction.add(R.id.lChargingTicket, fragment);
																fragment = new TicketFragment();
																args = new Bundle();
																args.putSerializable("TICKET", diamond);
																args.putBoolean("IS_ACTIVATION", true);
																fragment.setArguments(args);
																fragmentTransaction.add(R.id.lDiamondTicket, fragment);
																fragmentTransaction.commit();
																// Tapping the charging ticket confirms without
																// diamond. Both taps pass false for
																// returnToPlugSelector, so back from the
																// confirmation returns to this screen.
																findViewById(R.id.lChargingTicket).setOnClickListener(new View.OnClickListener() {
																								@Override
																								public void onClick(View v) {
																												showStartConfirm(charger, connector, false, false);
																								}
																				});
                findViewById(R.id.lDiamondTicket).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStartConfirm(charger, connector, false, true);
                    }
                });
    }

    /**
     * Reservation chargers use the reservation info as the ticket and others use the charging
     * ticket. If that ticket is null, the method logs and returns without changing the screen.
     */
    public void showStartConfirm(final Charger charger, final Connector connector, final boolean returnToPlugSelector, final boolean useDiamond) {
																				DiamondTicket diamondTicket = App.userOption.getDiamondTicket(true);
																				ITicket t;
																				if (charger.isReservation) t = App.userOption.reservationInfo;
																				else t = App.userOption.chargingTicket;
																				if (t == null) {
                        L.e("no ticket info");
                        return;
                    }
                    showContainer(R.layout.activation__start_confirm);
                    // The back target depends on how this screen was reached. The ticket selector
                    // is rebuilt from the current user options, not from the arguments of the
                    // original call.
                    showHeaderBar("Charging", new Runnable() {
                        @Override
                        public void run() {
                            if (returnToPlugSelector) {
                                showPlugSelector(charger);
                            } else {
                                showTicketSelector(charger, connector, App.userOption.chargingTicket, App.userOption.getDiamondTicket(true));
                            }
                        }
                    });

                    View container = findViewById(R.id.lContainer);

                    ((TextView) container.findViewWithTag("stationName")).setText(charger.getStation().getSite().name);
                    ((TextView) container.findViewWithTag("assetId")).setText(charger.assetName);
                    ((TextView) container.findViewWithTag("plug")).setText(connector.cablePlugType);
                    ((ImageView) container.findViewWithTag("plug_image")).setImageResource(
                            connector.isCHAdeMO() ? R.drawable.ico_chademo : connector.isCombo() ? R.drawable.ico_combo : R.drawable.ico_j1772);
                    ((TextView) container.findViewWithTag("ticketTypes")).setText(t.getTicketTypeString(useDiamond));


                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
																				TicketFragment fragment = new TicketFragment();

																				Bundle args = new Bundle();
																				Serializable bundleticket; 
																				if (!useDiamond) bundleticket = t;
																				else bundleticket = diamondTicket;
																				args.putSerializable("TICKET", bundleticket);
																				args.putBoolean("IS_ACTIVATION", true);
																				fragment.setArguments(args);
																				// The single ticket fragment goes into
																				// plug_selector_tickets_container and is committed
																				// before the buttons are wired.
																				fragmentTransaction.add(R.id.plug_selector_tickets_container, fragment);

																				fragmentTransaction.commit();

                    container.findViewById(R.id.tvActivationStart).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Starts activation with the charger's asset name as its identifier,
                            // plus the station id, connector id and reservation flag.
                            tryActivation(charger.assetName, useDiamond, charger.getStation().id, connector.id, charger.isReservation);
                        }
                    });
                    // Cancel closes the header bar and container without sending any request.
                    container.findViewById(R.id.tvActivationCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeHeaderBar();
                            closeContainer();
                        }
                    });
                }    
}
