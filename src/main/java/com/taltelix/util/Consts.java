/*
 * Holds the app-wide constants as public static final fields with no behaviour: web API URLs built
 * on one base, CSV log headers, notification channel IDs, notification IDs and tags, request
 * codes, intent keys, and int codes for speech and site modes. String fields built only from
 * literals and other constants are compile-time constants. Java copies their values into the
 * classes that use them, so a changed value reaches a caller only when that caller is recompiled.
 */
package com.taltelix.util;

public class Consts {
    /** for Debug. **/
    public static final String TAG = "NEDO";

    /** base URL */
    public static final String API_URL_BASE = "https://service.example/api/";
    /**
     * Host name only, with no scheme or path; it repeats the host inside API_URL_BASE, so the two
     * have to be edited together.
     */
    public static final String API_URL_BASE_DOMAIN = "service.example";

    /** Web API */
    public static final String API_URL_CHARGER_SESSION = API_URL_BASE + "charger/sessions/";
    /**
     * This and API_URL_ACTIVATION_FAKE put 'fake' in place of the real path's leading 'charger'
     * segment and keep the trailing '/', so either can be swapped for its real counterpart without
     * changing what is appended.
     */
    public static final String API_URL_CHARGER_SESSION_FAKE = API_URL_BASE + "fake/sessions/";
    public static final String API_URL_USER = API_URL_BASE + "user";
    public static final String API_URL_STATIONS_NAVIGATION = API_URL_BASE + "stations/navigation/start";
    public static final String API_URL_STATIONS_RECOMMEND = API_URL_BASE + "stations/recommend";
    public static final String API_URL_STATIONS_NAVIGATION_HISTORY = API_URL_BASE + "stations/navigation/history";
    public static final String API_URL_STATIONS_FAILURE_MESSAGE = API_URL_BASE + "stations/failure/message";
    public static final String API_URL_SOC_LATEST = API_URL_BASE + "data/soc/latest";
    public static final String API_URL_CRUISING = API_URL_BASE + "stations/navigation/cruising";
    public static final String API_URL_CITY_LIST = API_URL_BASE + "city/list";
    public static final String API_URL_CITY_ZIP_LIST = API_URL_BASE + "city/zip/list";
    public static final String API_URL_STATS = API_URL_BASE + "stats/data";
    public static final String API_URL_STATS_CONGESTION_PAST = API_URL_BASE + "stats/congestion/past";
    public static final String API_URL_STATS_CONGESTION_STATIONS = API_URL_BASE + "stats/congestion/stations";
    /**
     * Ends with '/', as do several other URLs here, so a segment appended to it needs no separator
     * of its own.
     */
    public static final String API_URL_SOC_START = API_URL_BASE + "data/soc/start/";
    public static final String API_URL_VEHICLE_LIST = API_URL_BASE + "vehicle/list";
    public static final String API_URL_USER_STORE_DEVICE = API_URL_BASE + "user/store/device";
    public static final String API_URL_USER_OPTIONS = API_URL_BASE + "user/options";
    public static final String API_URL_USER_NEW_CHECK = API_URL_BASE + "user/new/check";
    public static final String API_URL_USER_NEW = API_URL_BASE + "user/new";
    public static final String API_URL_USER_CONNECT = API_URL_BASE + "user/connect";
    public static final String API_URL_USER_REMIND_ID = API_URL_BASE + "user/remind/id";
    public static final String API_URL_USER_RESET = API_URL_BASE + "user/reset";
    public static final String API_URL_PASSWORD_CHANGE = API_URL_BASE + "pw/change";
    public static final String API_URL_AUTH_LOGIN = API_URL_BASE + "auth/login";
    public static final String API_URL_AUTH_LOGOUT = API_URL_BASE + "auth/logout";
    public static final String API_URL_ACTIVATION_GEOFENCE = API_URL_BASE + "charger/activate/geofence/validation";
    public static final String API_URL_ACTIVATION = API_URL_BASE + "charger/activate/";
    public static final String API_URL_ACTIVATION_FAKE = API_URL_BASE + "fake/activate/";
    public static final String API_URL_TICKETS_REQUEST = API_URL_BASE + "stations/navigation/ticket/request";
    /**
     * The list path says 'tickets' while request and cancel say 'ticket'; the difference is part
     * of the URL and must be kept.
     */
    public static final String API_URL_TICKETS_LIST = API_URL_BASE + "stations/navigation/tickets/list";
    public static final String API_URL_TICKETS_CANCEL = API_URL_BASE + "stations/navigation/ticket/cancel/";
    public static final String API_URL_CHARGER_RESERVATION_ACTIVATE_FAKE = API_URL_BASE + "fake/charger/reservation/activate/";
    public static final String API_URL_STATION_GEOFENCE = API_URL_BASE + "stations/geofence/validation";

    /** for Activation Token. **/
    public static final String ACTIVATION_TOKEN = "example.com";

    public static final String USER_ID = "ENCRYPTED_USER_ID";
    public static final String PASSWORD = "ENCRYPTED_PASSWORD";

    /** for Vehicle Models. **/
    public static final String MODEL_LEAF = "LEAF";

    /**
     * Nine station type labels held as plain strings rather than an enum, so any comparison with
     * them is exact, including case and hyphens.
     */
    public static final String TYPE_EVgo = "EVgo";
    public static final String TYPE_EzCharge = "EZ-Charge";
    public static final String TYPE_AV = "AV";
    public static final String TYPE_ChargePoint = "ChargePoint";
    public static final String TYPE_Blink = "Blink";
    public static final String TYPE_NRG = "NRG";
    public static final String TYPE_JNSH = "JNSH";
    public static final String TYPE_Greenlots = "Greenlots";
    public static final String TYPE_ChargeNow = "ChargeNow";

    public static final String AVAILABLE = "AVAILABLE";
    public static final String UNAVAILABLE = "UNAVAILABLE";
    /** CSV log headers */
    public static final String USER_STORE_DEVICE_CSV_HEADER = "time,latitude,longitude,alt,SOC" + "\r\n";
    public static final String USER_NAVIGATION_LOG_CSV_HEADER = "time,latitude,longitude,alt,SOC,to_latitude,to_longitude,station_id,station_type,ticket_id" + "\r\n";
    /**
     * Thirteen columns: waypoint latitude and longitude sit between the target and station columns
     * and destination comes last, so from column eight on the positions differ from the plain
     * navigation log.
     */
    public static final String USER_RECOMMEND_NAVIGATION_LOG_CSV_HEADER = "time,latitude,longitude,alt,SOC,to_latitude,to_longitude,wp_latitude,wp_longitude,station_id,station_type,ticket_id,destination" + "\r\n";
    public static final String GPS_LOG_SUFFIX = "_gps.log";
    /** Notifications */
    public static final String NOTIFICATION_CHANNEL_ID_CHARGING = "charging";
    public static final String NOTIFICATION_CHANNEL_ID_RESERVATION = "reservation";
    /**
     * Android identifies a posted notification by its tag and ID together, so the two tags below
     * used with the reservation ID would name two separate notifications.
     */
    public static final int NOTIFICATION_ID_CHARGING_STATUS = 40001;
    public static final int NOTIFICATION_ID_RESERVATION = 40002;
    public static final String NOTIFICATION_TAG_RESERVATION_DEFAULT = "default";
    public static final String NOTIFICATION_TAG_RESERVATION_CANCEL = "cancel";

    /** Constants */
    public static final String[] MONTH_ABBREVIATIONS = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};
    public static final int ZOOM_LEVEL = 14;

    /** Request codes */
    public static final int REQ_CD_RECOGNIZE_SPEECH = 35034;
    public static final int REQ_CD_REQUEST_PERMISSIONS = 35035;
    public static final int REQ_CD_CHARGING_STATUS = 35036;
    public static final int REQ_CD_RESERVATION_REPEAT = 36000;
    public static final int REQ_CD_RESERVATION_BEFORE_10MIN = 36001;
    public static final int REQ_CD_RESERVATION_AFTER_20MIN = 36002;
    public static final int REQ_CD_RESERVATION_AFTER_30MIN = 36003;
    public static final int REQ_CD_RESERVATION_AFTER_34MIN = 36004;
    public static final int REQ_CD_RESERVATION_AFTER_35MIN = 36005;

    /** Intent extra */
    public static final String EXTRA_REQ_CD = "REQ_CD";

    /** Custom Intent */
    public static final String KEY_HAS_SPECIAL_DISCOUNT = "HAS_SPECIAL_DISCOUNT";
    public static final String KEY_HAS_DIAMOND_TICKET = "HAS_DIAMOND_TICKET";
    public static final String KEY_HAS_CHARGING_TICKET = "HAS_CHARGING_TICKET";
    public static final String KEY_RECOMMENDED_STATION = "RECOMMENDED_STATION";
    public static final String KEY_INDEX = "INDEX";
    public static final String KEY_STATION_TYPE = "STATION_TYPE";
    public static final String KEY_RATE = "RATE";
    public static final String KEY_TIME = "TIME";
    public static final String KEY_SITE_ID = "SITE_ID";

    /** FreeTextActivity */
    public static final int FREE_TEXT_MAX_COUNT = 500;

    public static final int INVALID_DISCOUNT_RATE = -1;
    /**
     * Android never assigns 0 as a resource ID, so 0 can mean 'none' without clashing with a real
     * resource.
     */
    public static final int INVALID_RESOURCE_ID = 0;

    /**
     * Empty annotation types with no retention or value constraint; applying one documents intent,
     * but the compiler checks nothing.
     */
    public @interface SPEECH_TYPE {}
    public static final int SPEECH_OFF = 0;
    public static final int SPEECH_DEFAULT = 1;
    /**
     * Alias of SPEECH_DEFAULT with the same value 1, so the two cannot be told apart at run time
     * and cannot both be case labels in one switch.
     */
    public static final int SPEECH_MANUALLY = SPEECH_DEFAULT;
    public static final int SPEECH_ALWAYS = 2;

    public @interface SITE_TYPE {}
    public static final int SITE_EVgo = 1;
    /**
     * Equals 2; SITE_BOTH is 3, the bitwise OR of the two site values, so if these are tested as
     * bit flags, 3 passes both tests.
     */
    public static final int SITE_ARC = SITE_EVgo + 1;
    public static final int SITE_BOTH = 3;
}
