/*
 * Converts between driving miles, state-of-charge percent and a 12-segment gauge. Range at 100%
 * defaults to 120 miles and can be changed with setMilesWhenSoc100. getSocLevel and
 * getMaxSocByLevel group segments into levels 0 to 2. Date helpers format either in Los Angeles
 * time or in the device's zone and return "-" for a null Date. The remaining helpers fit a map
 * camera around points, measure miles between points, format wait times and check SOC bounds.
 */
package com.taltelix.app;

import android.app.Activity;
import android.text.format.DateFormat;

import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtil {
    public final static double METERS_OF_1MILE = 1609.34;
    /**
     * Mutable, and every miles/SOC conversion reads it, so a later setMilesWhenSoc100 changes all
     * subsequent results.
     */
    private static double milesWhenSoc100 = 120.0;     // SOC 100%時の航続可能距離[miles]
    private final static int SEGMENTS_WHEN_SOC100 = 12; // SOC 100%時のセグメント数
    public static final int MAX_SEG_LV2 = 12;    // レベル別の最大セグメント数(Lv2)
    public static final int MAX_SEG_LV1 = 7;    // レベル別の最大セグメント数(Lv1)
    public static final int MAX_SEG_LV0 = 2;    // レベル別の最大セグメント数(Lv0)

    public static int milesToSoc(int miles) {
        // The product is an int, then divided as double and truncated: at 120 miles, 50 miles
        // gives 5000/120.0 = 41.67, returned as 41.
        return (int) (miles * 100 / milesWhenSoc100);
    }

    public static void setMilesWhenSoc100(double miles){
        milesWhenSoc100 = miles;
    }

    /**
     * Integer division rounds down: 7 segments gives 700/12 = 58.
     */
    public static int segmentsToSoc(int seg){
        return seg * 100 / SEGMENTS_WHEN_SOC100;
    }

    /**
     * Rounds up, so any charge past a segment boundary counts as the next segment: soc 1 gives
     * ceil(0.12) = 1, soc 50 gives 6, soc 0 gives 0.
     */
    public static int socToSegments(int soc) {
        return (int) Math.ceil(soc * SEGMENTS_WHEN_SOC100 / 100.0);
    }

    public static double socToMiles(int soc) {
        return milesWhenSoc100 * soc / 100.0;
    }

    public static double socToMeter(int soc) {
        return milesWhenSoc100 * METERS_OF_1MILE * soc / 100.0;
    }

    /**
     * Null or non-numeric input is logged and returns -1, the same value a literal "-1" parses to.
     */
    public static int parseInt(String strVal) {
        try {
            return Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
            L.e(e.getMessage());
            return -1;
        }
    }

    /**
     * SOCレベルを取得
     *
     * @param soc
     * @return
     */
    public static int getSocLevel(int soc) {
        // Example: soc 16 gives ceil(1.92) = 2 segments, level 0; soc 17 gives 3, level 1; soc 58
        // gives 7, level 1; soc 59 gives ceil(7.08) = 8, level 2.
        int seg = socToSegments(soc);
        if (seg <= MAX_SEG_LV0) return 0;
        if (seg <= MAX_SEG_LV1) return 1;
        return 2;
    }

    /**
     * レベル別の最大SOC値を取得
     *
     * @param lv
     * @return
     */
    public static int getMaxSocByLevel(int lv) {
        // Level 0 gives 200/12 = 16, level 1 gives 58 and level 2 gives 100, which are the highest
        // SOC values getSocLevel places in each level. Any other level is logged and returns -1.
        int maxSoc = -1;
        switch (lv) {
            case 0:
                maxSoc = segmentsToSoc(MAX_SEG_LV0);
                break;
            case 1:
                maxSoc = segmentsToSoc(MAX_SEG_LV1);
                break;
            case 2:
                maxSoc = segmentsToSoc(MAX_SEG_LV2);
                break;
            default:
                L.e("invalid lv:" + lv);
        }
        return maxSoc;
    }


    /**
     * twelveHour switches between 12-hour "hh:mm a" and 24-hour "HH:mm". Output is always in Los
     * Angeles time, for example "Nov-13-2018 14:37".
     */
    public static String dateToDateString(Date date, boolean twelveHour, boolean ignoreDate) {

        StringBuilder pattern = new StringBuilder();
        if (!ignoreDate) {
            pattern.append("MMM-d-yyyy ");
        }
        if (twelveHour) {
            pattern.append("hh:mm a");
        } else {
            pattern.append("HH:mm");
        }

        SimpleDateFormat df;
        // 時間を表示する
        df = new SimpleDateFormat(pattern.toString(), Locale.US);
        // TimeZoneを考慮する
        df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

        // nullの場合は"-"を返す
        return date != null ? df.format(date) : "-";
    }

    /**
     * Same Los Angeles zone but always 12-hour with a zero-padded hour, such as "02:37 PM", unlike
     * the "h:mm a" of dateToLocalTimeString.
     */
    public static String dateToTimeString(Date date) {

        // 時間を表示するフォーマットを指定する
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.US);

        // TimeZoneを考慮する
        df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

        // nullの場合は"-"を返す
        return date != null ? df.format(date) : "-";
    }

    /**
     * The month comes from Consts.MONTH_ABBREVIATIONS indexed by Calendar.MONTH, which starts at 0
     * for January, and " 13, 2018"-style text follows it. Both the Calendar and the formatter use
     * the device's default zone.
     */
    public static String dateToLocalDateString(Date date) {

        String dateString = "-";
        SimpleDateFormat df = new SimpleDateFormat(" d, yyyy", Locale.US);

        if(date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            dateString = Consts.MONTH_ABBREVIATIONS[month] + df.format(date);
        }
        // nullの場合は"-"を返す
        return dateString;
    }

    /**
     * Like dateToLocalDateString, and unlike the methods before it, this one uses the device's
     * default time zone.
     */
    public static String dateToLocalTimeString(Date date) {

        // 時間を表示するフォーマットを指定する
        SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);

        // Dateをフォーマットに沿った文字列に変換する
        // nullの場合は"-"を返す
        return date != null ? df.format(date) : "-";
    }

    /**
     * Shorthand for the 24-hour form with the date, in Los Angeles time.
     */
    public static String dateToDateString(Date date) {
        return dateToDateString(date, false, false);
    }

    /**
     * Checking 11 to 13 first keeps them "th" instead of "st", "nd" or "rd": 1 gives st, 12 gives
     * th, 22 gives nd, 23 gives rd.
     */
    private static String getDayOfMonthSuffix(final int n) {
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * seconds is epoch seconds, multiplied by 1000 for milliseconds. The text is built with the
     * device's default zone through Android's DateFormat.
     */
    public static String convertCommonDateString(long seconds, boolean includeTime) {

        // 秒をカレンダーに変換
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);

        // 月は略称を使用して日付を表示
        int month = calendar.get(Calendar.MONTH);
        String monthAbbreviation = Consts.MONTH_ABBREVIATIONS[month];

        // 「Nov 13, 2018」のような形式にします
        String modifiedDate = monthAbbreviation + " ";
        String dateFormat = "d, yyyy";
        if(includeTime) {
            dateFormat += ", h:mm a"; // Nov 13, 2018, 2:37 PM
        }
        modifiedDate += DateFormat.format(dateFormat, calendar);

        return modifiedDate;
    }

    /**
     * Includes the time by default.
     */
    public static String convertCommonDateString(long seconds) {
        return convertCommonDateString(seconds, true);
    }

    /**
     * Only the start carries the date; the end is reduced to its time on the same reused Calendar,
     * so an end on a later day shows no date.
     */
    public static String convertCommonDateStringForStationInfo(long seconds, long secondsEnd) {

        // 秒をカレンダーに変換
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);

        // 月は略称を使用して日付を表示
        int month = calendar.get(Calendar.MONTH);
        String monthAbbreviation = Consts.MONTH_ABBREVIATIONS[month];

        // 「Nov 13, 2018, 2:37 PM - 3:40 PM」のようにします
        String modifiedDate = monthAbbreviation + " ";
        modifiedDate += DateFormat.format("d, yyyy, h:mm a", calendar);

        calendar.setTimeInMillis(secondsEnd * 1000);
        String modifiedDate2 = DateFormat.format("h:mm a", calendar).toString();

        return modifiedDate + " - " + modifiedDate2;
    }

    /**
     * 指定した地点をすべて含むCameraUpdateを作ります
     * @param activity
     * @param points
     *
     * @return
     */
    public static CameraUpdate createCameraUpdate(Activity activity, List<LatLng> points) {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // points must not be empty.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();

        // 北東から南西への方位を計算
        double heading = SphericalUtil.computeHeading(bounds.northeast, bounds.southwest);
        L.d("heading=" + heading);

        // 方位によって余白を変える
        double h = Math.abs(heading);
        // The heading from the northeast to the southwest corner lies between 90 and 180 degrees
        // in absolute value: a more southward heading means a tall box, padded by 100dp, while a
        // more westward one means a wide box, padded by 64dp. Example: heading -160 gives h = 160,
        // tall; heading -110 gives h = 110, 64dp.
        boolean isTaller = h <= 45 || 135 <= h;
        return CameraUpdateFactory.newLatLngBounds(bounds, (int) Util.dpToPixels(activity, isTaller ? 100 : 64));
    }

    /**
    * 2地点間の距離をマイルで返す（どちらかがnullの場合は-1）
    * @param from
    * @param to
  */
    public static double calcDistanceMiles(LatLng from, LatLng to) {

        if(from==null || to==null){
            return -1;
        }

        // Great-circle distance in meters from SphericalUtil, converted at 1609.34 meters per
        // mile.
        double meters = SphericalUtil.computeDistanceBetween(from, to);
        return meters / METERS_OF_1MILE;
    }

    /**
     * 0～60分の場合は、数字＋空白＋「min」の形を返す
     * 61分以上の場合は「Over 60 min」を返す
     * 負の値を引数に指定した場合は空文字を返す
     * @param waitTimeMins
     * @return
     */
    public static String convertWaitTimeExpr(int waitTimeMins) {

        String ret = "";
        // Examples: 0 gives "0 min", 60 gives "60 min", 61 gives "Over 60 min" and -5 gives "".
        if(waitTimeMins >= 0) {
            ret = waitTimeMins + " min";
            if(waitTimeMins > 60) {
                ret = "Over 60 min";
            }
        }
        return ret;
    }

    /**
     * soc値が0～100の範囲内かを判定します
     */
    public static boolean inValidSOCRange(int soc) {
        return soc >= 0 && soc <= 100;
    }

}
