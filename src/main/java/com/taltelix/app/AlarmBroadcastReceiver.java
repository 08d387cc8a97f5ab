/*
 * Handles alarm broadcasts for charge reservations and picks an action from the integer "REQ_CD"
 * extra. The repeat code first refreshes user options through AppController.getUserOption, then
 * re-arms notifications with ReservationInfo.setupNotification in Repeat mode. The five timed
 * codes go to notifyReservation, which builds a notification from messageMap text whose tap
 * reopens MainActivity with the same code and "START_TS". The 20- and 35-minute codes also drop
 * the stored reservation and clear its alarms before notifying.
 */
package com.taltelix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.taltelix.app.controller.AppController;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.util.Consts;
import com.taltelix.util.L;

import java.util.HashMap;
import java.util.Map;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the text for each timed request code; only these five codes reach notifyReservation,
     * so the lookup there never runs for a code missing from the map.
     */
    private Map<Integer, String> messageMap = new HashMap<Integer, String>() {
        {
            put(Consts.REQ_CD_RESERVATION_BEFORE_10MIN, "In 10 minutes, your reservation time will come.");
            put(Consts.REQ_CD_RESERVATION_AFTER_20MIN, "Your charge reservation has been canceled.");
            put(Consts.REQ_CD_RESERVATION_AFTER_30MIN, "Your reservation will end in 5 minutes.");
            put(Consts.REQ_CD_RESERVATION_AFTER_34MIN, "Your reservation will end in 1 minute.");
            put(Consts.REQ_CD_RESERVATION_AFTER_35MIN, "Your charging session has ended. Please safely exit the space now to ensure that the charger is available for the next user.");
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing extra reads as 0, which falls through the switch with only the log line unless
        // one of the constants equals 0.
        final int reqCd = intent.getIntExtra("REQ_CD", 0);
        L.d("alarm Broadcast Received REQ_CD:" + reqCd);
        switch (reqCd) {
            case Consts.REQ_CD_RESERVATION_REPEAT:
                AppController.getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        ReservationInfo.setupNotification(context, ReservationInfo.NotificationMode.Repeat);
                    }
                });
                break;
            case Consts.REQ_CD_RESERVATION_BEFORE_10MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_20MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_30MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_34MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_35MIN:
                notifyReservation(context, intent, reqCd);
                break;
        }
    }

    /**
     * The notification is wrapped in a Runnable first, so each case of the switch below can decide
     * whether to post it at once or only after fresh user options arrive.
     */
    private void notifyReservation(final Context context, final Intent recvIntent, final int reqCd) {
        // Defaults to 0 when absent; it is only passed on into the activity intent.
        final long startTs = recvIntent.getLongExtra("START_TS", 0);

        // 実行部分
        final Runnable notify = new Runnable() {
            public void run() {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("REQ_CD", reqCd);
                intent.putExtra("START_TS", startTs);

                // Using reqCd as the request code keeps one PendingIntent per alarm type, and
                // FLAG_UPDATE_CURRENT replaces the extras of an existing one with this START_TS.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, reqCd, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String subject = "DRIVEtheARC";
                String content = messageMap.get(reqCd);
                Bitmap icon = null;
                // Context.getDrawable exists only from API 21, so on older versions the large icon
                // stays null; the cast requires the launcher drawable to be a BitmapDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = ((BitmapDrawable) context.getDrawable(R.drawable.ic_launcher)).getBitmap();
                }

                Notification.Builder builder =
                        new Notification.Builder(context)
                                .setContentTitle(subject)
                                .setContentText(content)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(icon)
                                .setContentIntent(pendingIntent);

                AppController.notificationBuilderSetup(builder, "reservation");

                Notification notification = builder.build();

                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Tag and id are fixed, so each new reservation notification replaces the one
                // already shown instead of stacking.
                final String NOTIFICATION_TAG = "default";
                final int NOTIFICATION_ID = Consts.NOTIFICATION_ID_RESERVATION;
                manager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);

                L.d("notify REQ_CD:" + reqCd);
            }
        };

        switch (reqCd) {
            // The 10-minute warning is posted only after options are reloaded and only when a
            // reservation exists and its state passes isDefaultOrCanceled; otherwise nothing is
            // shown.
            case Consts.REQ_CD_RESERVATION_BEFORE_10MIN:
                // 最新のユーザー設定を取得してから通知する
                AppController.getUserOption(new Runnable() {
                    @Override
                    public void run() {
                        // 予約情報がない場合はなにもしない
                        if (!ReservationInfo.hasReservationInfo()) {
                            return;
                        }

                        // 予約情報の状態を確認して通知する
                        if (App.userOption.reservationInfo == null
                                || !App.userOption.reservationInfo.isDefaultOrCanceled()) {
                            return;
                        }
                        notify.run();
                    }
                }, true);
                break;
            case Consts.REQ_CD_RESERVATION_AFTER_20MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_35MIN:
                // No break follows, so these two codes clear the reservation and its alarms and
                // then fall through to post their message like the 30- and 34-minute codes.
                App.userOption.reservationInfo = null;
                ReservationInfo.clearAlarm();
            case Consts.REQ_CD_RESERVATION_AFTER_30MIN:
            case Consts.REQ_CD_RESERVATION_AFTER_34MIN:
                notify.run();
                break;
        }
    }
}
