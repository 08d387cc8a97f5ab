/*
 * Holds one charging reservation as a ticket: site, station and asset ids, start and end times in
 * epoch seconds, and an activation status. The static helpers all work on the reservation kept in
 * App.userOption.reservationInfo rather than on an instance. hasReservationInfo decides whether
 * that stored reservation is still current, and setupNotification uses it to schedule AlarmManager
 * broadcasts to AlarmBroadcastReceiver, one per request code. clearAlarm and cancelAlarm rebuild
 * PendingIntents with the same request codes to withdraw them. setNotificationByInformation picks
 * the alarm set from the stored status.
 */
package com.taltelix.app.model;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.taltelix.app.AlarmBroadcastReceiver;
import com.taltelix.app.App;
import com.taltelix.app.controller.Controller;
import com.taltelix.util.Consts;
import com.taltelix.util.L;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ReservationInfo implements ITicketReservation {
    /**
     * Offset in minutes after startTs for the reservation alarm, so it fires 20 minutes after the
     * start.
     */
    private static final int AUTO_CANCEL_MINUTES = 20;
    /**
     * Minutes after startTs during which a stored reservation still counts as present; also the
     * offset of the last charging alarm.
     */
    private static final int FINISH_MINUTES = 35;
    public String siteId = "";
    public String stationId = "";
    public String assetId = "";
    public String stationName;
    public long startTs;
    public long endTs;
    public int status; /// reservationInfo.status. 0: Default/Cancelled, 1: Activated.

    @Override public String getAssetId() {
        return assetId;
    }

    @Override public TicketType getTicketType() {
        return TicketType.RESERVATION;
    }

    @Override public String getSiteId() {
        return siteId;
    }

    @Override public String getSiteName() {
        return stationName;
    }

    @Override public long getStartTime() {
        return startTs;
    }

    @Override
    public long getExpirationTime() {
        return endTs;
    }

    @Override
    public int getDiscountRate() {
        return 100;
    }

    @Override
    public StationType getStationType() {
        return StationType.ARC;
    }

    @Override
    public String getTicketTypeString(boolean special) {
        return "Reservation Ticket";
    }

    /**
     * Returns true only when a reservation is stored, its stationId is non-empty and fewer than 35
     * * 60 = 2100 seconds have passed since startTs. For example, with startTs 1000 and now 3000
     * the gap is 2000, so the result is true; at now 3100 it is false. A startTs in the future
     * gives a negative gap and also counts as present.
     */
    public static boolean hasReservationInfo() {
        if (App.userOption.reservationInfo == null) {
            return false;
        } else if (App.userOption.reservationInfo.stationId.equals("")) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        return now - App.userOption.reservationInfo.startTs < FINISH_MINUTES * 60;
    }

    public boolean isDefaultOrCanceled() {
        return status == 0; /// Default
    }

    public boolean isActivated() {
        return status == 1; /// Activated
    }

    /**
     * Takes epoch seconds, not milliseconds. Calendar months run 0 to 11, which is the index into
     * MONTH_ABBREVIATIONS. The result reads as abbreviation, day, comma, year in the default time
     * zone.
     */
    public static String convertTimestampToDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp * 1000);
        int month = cal.get(Calendar.MONTH);
        return Consts.MONTH_ABBREVIATIONS[month] + " " + cal.get(cal.DAY_OF_MONTH) + ", " + cal.get(cal.YEAR);
    }

    /**
     * Formats epoch seconds as a 12-hour clock time with an AM/PM marker, such as 9:05 PM, using
     * the default locale and time zone.
     */
    public static String convertTimestampToHHMM(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp * 1000);
        return new SimpleDateFormat("h:mm a").format(cal.getTime());
    }

    public String getReservationDate() {
        return convertTimestampToDate(startTs);
    }

    public String getReservationTimeExpression() {
        // A startTs of 0 means no time is set, so an empty string is shown rather than an
        // epoch-zero range.
        if (startTs == 0) {
            return "";
        }
        return convertTimestampToHHMM(startTs) + " - " + convertTimestampToHHMM(endTs);
    }

    /**
     * Each requestMap entry maps a request code to a minute offset from startTs. Offset 0 is
     * special: it means a fixed 5-minute delay from now. Reservation schedules 10 minutes before
     * the start and 20 after. Activation schedules 30, 34 and 35 after. Cancel only clears. Repeat
     * keeps just the 5-minute entry and does not clear first. Without a current reservation, every
     * mode only clears.
     */
    public static void setupNotification(Context context, NotificationMode mode) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            L.w("AlarmManager is null");
            return;
        }

        long currentTimeStamp = System.currentTimeMillis();
        L.d("alarm currentTimeStamp=" + currentTimeStamp);
        Map<Integer, Integer> requestMap = new HashMap<>();
        long start_ts = 0;
        if (hasReservationInfo()) {
            requestMap.put(REQUEST_CODE_NORMAL, 0);
            switch (mode) {
                case Reservation:
                    clearAlarm();
                    requestMap.put(REQUEST_CODE_RESERVATION_BEFORE_10, -10);
                    requestMap.put(REQUEST_CODE_RESERVATION_20,
                            AUTO_CANCEL_MINUTES);
                    break;
                case Cancel:
                    clearAlarm();
                    return;
                case Activation:
                    clearAlarm();
                    requestMap.put(REQUEST_CODE_CHARGE_30,
                            30); /// 30 min
                    requestMap.put(REQUEST_CODE_CHARGE_34,
                            34); /// 34 min
                    requestMap.put(REQUEST_CODE_CHARGE_35, FINISH_MINUTES); /// 35 min
                    break;
                default:
                    break;
            }
            start_ts = App.userOption.reservationInfo.startTs;
            for (Map.Entry<Integer, Integer> entry : requestMap.entrySet()) {
                Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
                intent.putExtra("START_TS", start_ts);
                intent.putExtra("REQ_CD", entry.getKey());
                PendingIntent sender = PendingIntent.getBroadcast(context, entry.getKey(), intent, 0);
                // Example: offset 20 with startTs 1000 s and now 1,500,000 ms gives (1000 + 1200)
                // * 1000 - 1,500,000 = 700,000 ms from now.
                long mills = entry.getValue();
                if (mills != 0) {
                    mills = mills * 60;
                    mills = (start_ts + mills) * 1000 - currentTimeStamp;
                } else {
                    mills = 1000 * 60 * 5; /// 5min
                }
                // Offsets already in the past give zero or a negative delay and are skipped. The
                // wall-clock delay is added to elapsedRealtime, so the alarm keeps firing across
                // deep sleep.
                if (mills > 0) {
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + mills, sender);
                    long alarmTime = currentTimeStamp + mills;
                    String time = ReservationInfo.convertTimestampToHHMM(alarmTime / 1000);
                    L.d("alarm set REQ_CD=" + entry.getKey() + " time=" + time + " mills=" + mills);
                }
            }
        } else {
            clearAlarm();
        }
    }

    /**
     * Status 1 selects the charging alarms; any other status selects the reservation alarms.
     * Nothing is done, not even clearing, when no current reservation exists.
     */
    public static void setNotificationByInformation(Context context) {
        if (hasReservationInfo()) {
            if (App.userOption.reservationInfo.isActivated()) {
                ReservationInfo.setupNotification(context, NotificationMode.Activation);
            } else {
                ReservationInfo.setupNotification(context, NotificationMode.Reservation);
            }
        }
    }

    /**
     * Removes the shown notification (reservation and charging alike).
     */
    public static void clearNotification() {
        // Needs a live activity from Controller for the system service. Cancels by the tag
        // "default" plus the reservation notification id.
        NotificationManager nm = (NotificationManager)Controller.getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("default", Consts.NOTIFICATION_ID_RESERVATION);
    }

    public enum NotificationMode {
        /**
         * 予約中
         */
        Reservation,
        /**
         * レンタル中
         */
        Activation,
        /**
         * 終了
         */
        Cancel,
        /**
         * 繰り返し
         */
        Repeat
    }

    /**
     * Consecutive request codes starting at 36000. Each keeps its PendingIntent and alarm
     * distinct, and it reaches the receiver as the REQ_CD extra.
     */
    static final int REQUEST_CODE_NORMAL = 36000;
    static final int REQUEST_CODE_RESERVATION_BEFORE_10 = REQUEST_CODE_NORMAL + 1;
    static final int REQUEST_CODE_RESERVATION_20 = REQUEST_CODE_NORMAL + 2;
    static final int REQUEST_CODE_CHARGE_30 = REQUEST_CODE_NORMAL + 3;
    static final int REQUEST_CODE_CHARGE_34 = REQUEST_CODE_NORMAL + 4;
    static final int REQUEST_CODE_CHARGE_35 = REQUEST_CODE_NORMAL + 5;
    /**
     * Cancels all six request codes used by setupNotification. Depends on Controller.getActivity()
     * returning an activity.
     */
    public static void clearAlarm() {
        Context context = Controller.getActivity();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            L.e("AlarmManager is null");
            return;
        }

        cancelAlarm(context, am, REQUEST_CODE_RESERVATION_BEFORE_10);
        cancelAlarm(context, am, REQUEST_CODE_RESERVATION_20);
        cancelAlarm(context, am, REQUEST_CODE_CHARGE_30);
        cancelAlarm(context, am, REQUEST_CODE_CHARGE_34);
        cancelAlarm(context, am, REQUEST_CODE_CHARGE_35);
        cancelAlarm(context, am, REQUEST_CODE_NORMAL);
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same component and request code
     * finds the alarm scheduled with START_TS and REQ_CD. Both the PendingIntent and the
     * AlarmManager entry are cancelled.
     */
    private static void cancelAlarm(Context context, AlarmManager am, int requestCode) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        sender.cancel();
        am.cancel(sender);
    }
}
