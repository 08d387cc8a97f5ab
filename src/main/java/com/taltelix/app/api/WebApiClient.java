/*
 * Sends HTTPS requests to one REST API host, one public method per endpoint, and returns each raw
 * response body as a string. Each endpoint method calls createConnection (verb, timeouts, stored
 * cookies), writes a body first if it has one, then calls receive, which sends the request, throws
 * on a non-2xx status and stores any new cookies. The cookies field and App.isLogined together
 * carry the session: authLogin sets the flag, which changes the base path that
 * apiBaseWithPublicIfNeeded returns, and authLogout clears both. asyncRequest runs a WebApiTask's
 * request off the calling thread, shows and hides a loading overlay counted by loadingCount, and
 * posts results and errors back through Util.handler.
 */
package com.taltelix.app.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.controller.Controller;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.StationType;
import com.taltelix.app.model.UserInfo;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Controller so that the unqualified calls to findViewById, getString, loadConfig and
 * alert used by the loading overlay, the error paths and fakePush resolve against it.
 */
public class WebApiClient extends Controller {
    /**
     * Used as both the connect timeout and the read timeout, and the two limits apply separately.
     */
    private static final int TIMEOUT_MILLISECONDS = 90000;
    /**
     * Null until a successful response carries Set-Cookie. createConnection sends it on every
     * request, and it is set back to null after a confirmed logout and when a 401 is handled in
     * asyncRequest.
     */
    private List<HttpCookie> cookies;
    /**
     * Written from asyncRequest's background thread each time a request fails with
     * WebApiException, and nothing in this class resets it.
     */
    public WebApiException lastWebApiException;
    /**
     * Counts the full-screen (not small) asyncRequest calls that are still running. It is
     * incremented on the calling thread and decremented inside loadingFinalize's posted Runnable,
     * and the overlay is shown only on 0→1 and hidden only on 1→0.
     */
    private int loadingCount = 0;

    /**
     * Only searchStations and chargerStatus build their URLs from this; every other method
     * hard-codes its path. Logged out, searchStations calls ".../api/p/stations/search", and
     * logged in, it calls ".../api/stations/search".
     */
    private String apiBaseWithPublicIfNeeded() {
        return "https://api.service.example/api/" + (App.isLogined ? "" : "p/");
    }

    /**
     * cookie保存
     */
    private void saveCookie(HttpsURLConnection conn) throws IOException {
        // A new CookieManager per response means cookies is replaced, not merged. It holds only
        // the cookies set by the latest successful response that sets any; a response that sets
        // none keeps the stored ones.
        CookieManager cookieManager = new CookieManager();
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        // Returning early here leaves the previously stored cookies in place for later requests.
        if (!headerFields.containsKey("Set-Cookie")) return;
        List<String> cookieStrings = headerFields.get("Set-Cookie");
        for (String cookieString : cookieStrings) {
            // One Set-Cookie header can parse into several HttpCookie objects, and each one is
            // added to the temporary store.
            List<HttpCookie> list = HttpCookie.parse(cookieString);
            for (HttpCookie cookie : list) {
                cookieManager.getCookieStore().add(null, cookie);
            }
        }
        // Replaces the field with every cookie the temporary store now holds, which comes only
        // from this response's headers.
        cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie httpCookie : cookies) {
            L.d("cookie.toString()=" + httpCookie.toString());
        }

        if (TextUtils.join("", cookies) == null) {
            throw new IOException("Cookie is empty.");
        }
    }

    /**
     * HTTP接続作成・初期化
     */
    private HttpsURLConnection createConnection(String method, String url) throws IOException {
        // The logged URL includes its query string, so coordinates and ids passed as parameters
        // show up in the debug log.
        L.d("createConnection=METHOD:" + method + " URL:" + url);
        URL u = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
        conn.setRequestMethod(method);
        // Requests other than GET may write a body (the host's connection refuses it otherwise).
        conn.setDoOutput(!method.equals("GET"));
        conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
        conn.setReadTimeout(TIMEOUT_MILLISECONDS);
        if (cookies != null) {
            // Joins the cookies through each cookie's toString, so cookies a=1 and b=2 are sent as
            // "a=1; b=2".
            conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
        }
        return conn;
    }

    /**
     * HTTP受信
     */
    private String receive(HttpsURLConnection conn) throws IOException {
        // The timestamps before and after connect and the server's Date header are only logged for
        // comparing the client and server clocks; none of them affects the returned result.
        // getDate returns 0 when the response has no Date header.
        long c1 = System.currentTimeMillis();
        conn.connect();
        long c3 = System.currentTimeMillis();
        long s2 = conn.getDate();
        long c4 = System.currentTimeMillis();
        L.d("server date=" + conn.getHeaderField("Date"));

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd (EE) HH:mm:ss.SSS zz");
        L.d("c1=" + df.format(new Date(c1)));
        L.d("s2=" + df.format(new Date(s2)));
        L.d("c3=" + df.format(new Date(c3)));
        // getResponseCode finishes the exchange. A request body must already be written and closed
        // by this point, which is why every POST and PUT method writes its stream before calling
        // receive.
        final int responseCode = conn.getResponseCode();
        L.d("HTTP ResponseCode: " + responseCode);
        final boolean success = isSuccess(responseCode);
        // A 2xx status reads the normal input stream; any other status reads the error stream so
        // its body can be carried in the exception.
        String response = success
                ? Util.convertStreamToString(conn.getInputStream())
                : Util.convertStreamToString(conn.getErrorStream());

        if (!success) {
            // A failure status throws WebApiException with the status code and the server's body.
            // Cookies from a failed response are never saved, because saveCookie below is not
            // reached.
            throw new WebApiException(responseCode, response);
        }

        // Cookies are stored only after the status check passes, so the session cookie from a
        // successful login is what later requests send.
        saveCookie(conn);
        return response;
    }

    /* ログイン */
    public String authLogin(String drid, String password) throws IOException {
        // The Authorization header is "Basic " plus Base64 of "drid:password". For drid "u" and
        // password "p", "u:p" encodes to "dTpw". NO_WRAP keeps the encoder from adding a line
        // break that would corrupt the header value.
        try {
            HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/auth/login");
            String basic = drid + ":" + password;
            conn.setRequestProperty("Authorization"
                    , "Basic " + Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP));
            String response = receive(conn);

            // Set only after receive returns without throwing, so a rejected login leaves the
            // public base path in use.
            App.isLogined = true;

            L.d("succeeded to login.");
            return response;

        } catch (IOException e) {
            // Any IOException is rethrown as a new plain IOException whose message has "Failed to
            // login: " prepended. The original exception type and cause are not kept.
            throw new IOException("Failed to login: " + e.getMessage());
        }
    }

    /* ログアウト */
    public void authLogout() throws IOException {
        try {
            HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/auth/logout");
            // The logout request still sends the current cookies, and those cookies are cleared
            // only after the server answers 2xx. A failed logout keeps the session state
            // unchanged.
            receive(conn);
            // ここまで来れば ログアウト成功
            cookies = null;

            App.isLogined = false;

            L.d("succeeded to logout.");

        } catch (IOException e) {
            throw new IOException("Failed to logout: " + e.getMessage());
        }
    }

    /* 駅検索 */
    public String searchStations(LatLng latLng, String compressFormat) throws IOException {
        // Coordinates are appended through double-to-string conversion, so latitude 35.0 becomes
        // "35.0". compressFormat is appended as given, with no URL encoding.
        HttpsURLConnection conn = createConnection("GET"
                ,  apiBaseWithPublicIfNeeded()
                + "stations/search"
                + "?lat=" + latLng.latitude + "&lng=" + latLng.longitude
                + "&c=" + compressFormat);
        return receive(conn);
    }

    /* SOC受信要求 */
    public void socStart() throws IOException {
        // No body is written, so the POST is sent with an empty body and relies only on the stored
        // cookies.
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/data/soc/start/id");
        receive(conn);
    }

    /* SOCデータの最終取得日時の状態取得 */
    public String socLatest() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/data/soc/latest");
        return receive(conn);
    }

    /**
     * Sends a JSON body with the diamond flag, station, connector and reservation flag, plus a
     * fixed x-activation-token header. The body is written before receive so it goes out with the
     * request.
     */
    public String chargerActivation(String assetName, boolean hasDiamond, String stationId, int connectorId, boolean isReservation) throws IOException {
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/charger/activate/" + assetName);
        final String ACTIVATION_TOKEN = "x-activation-token";
        conn.setRequestProperty(ACTIVATION_TOKEN, "example.com");

        byte[] postDataBytes = null;
        try {
            JSONObject json = new JSONObject();
            json.put("use_diamond", hasDiamond);
            json.put("station_id", stationId);
            json.put("connector_id", connectorId);
            json.put("reservation", isReservation);
            L.d("chargerActivation=" + json.toString());
            // The JSON text is encoded as UTF-8 bytes; JSONException from put is rethrown as
            // IOException so callers handle a single failure type.
            postDataBytes = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // getOutputStream opens the connection, which is why every request property must be set
        // before this line.
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();
        return receive(conn);
    }

    /* 充電結果取得 */
    public String getChargerSessionInfomation(String dataSessionId, boolean fake) throws IOException {
        // When fake is true the request goes to the fake/sessions path instead of
        // charger/sessions; the dataSessionId is appended to either path unencoded.
        HttpsURLConnection conn = createConnection("GET"
                , (fake ? "https://api.service.example/api/fake/sessions/" : "https://api.service.example/api/charger/sessions/") + dataSessionId);
        return receive(conn);
    }

    /* 充電可/不可判定 */
    public String activationGeoFence(LatLng latLng, boolean isReservation) throws IOException {
        // The reservation parameter is added only when isReservation is true; false sends no
        // reservation parameter at all rather than "reservation=false".
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/charger/activate/geofence/validation"
                + "?lat=" + latLng.latitude + "&lng=" + latLng.longitude
                + (isReservation ? "&reservation=true" : ""));
        return receive(conn);
    }

    /* ステーションのジオフェンス判定 */
    public String stationGeoFence(LatLng latLng, String siteId) throws IOException {
        // siteId is appended to the query without encoding, next to the coordinates.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stations/geofence/validation"
                + "?lat=" + latLng.latitude + "&lng=" + latLng.longitude
                + "&site_id=" + siteId);
        return receive(conn);
    }

    public String chargerStatus(String siteId, StationType stationType) throws IOException {
        // Uses the login-dependent base path, and the station type's API string becomes the last
        // path segment after siteId.
        HttpsURLConnection conn = createConnection("GET"
                , apiBaseWithPublicIfNeeded() + "charger/status/" + siteId + "/" + stationType.toStringForAPI());
        final String ACTIVATION_TOKEN = "x-activation-token";
        conn.setRequestProperty(ACTIVATION_TOKEN, "example.com");
        return receive(conn);
    }

    /* 充電推薦駅 */
    public String stationsRecommend(LatLng from, LatLng to, int soc, int num) throws IOException {
        // Locale.US keeps a dot as the decimal separator on every device, and %f prints six
        // decimals. Latitude 35.5 becomes "35.500000", and soc 80 with num 3 gives
        // "&soc=80&num=3".
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stations/recommend"
                + String.format(Locale.US, "?s_lat=%f&s_lng=%f&e_lat=%f&e_lng=%f&soc=%d&num=%d"
                , from.latitude, from.longitude
                , to.latitude, to.longitude
                , soc
                , num));

        final String ACTIVATION_TOKEN = "x-activation-token";
        conn.setRequestProperty(ACTIVATION_TOKEN, "example.com");

        return receive(conn);
    }

    /* 車種リスト */
    public String vehicleList() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/vehicle/list");
        return receive(conn);
    }

    /* 市町村コードリスト Get */
    public String cityList() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/city/list");
        return receive(conn);
    }

    /* 市町村コードリスト Get with zip*/
    public String cityZipList(String zipCode) throws IOException {
        // The zip code is appended as given; any characters that need escaping are not encoded.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/city/zip/list?zip_code=" + zipCode);
        return receive(conn);
    }

    // メール・パスワード登録
    public String userNew(UserInfo userInfo) throws IOException {
        // The body is whatever UserInfo.toJson returns. A JSONException from it is rethrown as
        // IOException before any byte is written.
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/user/new");
        byte[] postDataBytes = null;
        try {
            String json = userInfo.toJson();
            L.d(json);
            postDataBytes = json.getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();
        return receive(conn);
    }

    public String userRegCheck(String drid, String email) throws IOException {
        // Sends drid as user_id and email in a JSON body to a POST check endpoint.
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/user/new/check");
        byte[] postDataBytes = null;
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", drid);
            json.put("email", email);
            postDataBytes = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();
        return receive(conn);
    }

    // 個人情報登録・更新
    public String userUpdate(UserInfo userInfo) throws IOException {
        // PUT to the same path that userGet reads with GET, carrying the full JSON from
        // UserInfo.toJson.
        HttpsURLConnection conn = createConnection("PUT", "https://api.service.example/api/user");
        byte[] postDataBytes = null;
        try {
            String json = userInfo.toJson();
            L.d("PUT=" + json);
            postDataBytes = json.getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();

        return receive(conn);
    }

    public String userGet() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/user");
        return receive(conn);
    }

    // パスワード変更
    public String changePassword(String opw, String npw) throws IOException {
        // Both old and new passwords travel in the JSON body, not in headers or the URL.
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/pw/change");
        byte[] postDataBytes = null;
        try {
            JSONObject json = new JSONObject();
            json.put("old_password", opw);
            json.put("new_password", npw);
            postDataBytes = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();
        return receive(conn);
    }

    /* ユーザー端末情報 */
    public String userStoreDevice(String body) throws IOException {
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/user/store/device");
        // Marks the body as CSV. The string is encoded with the platform's default charset, unlike
        // the JSON bodies, which use UTF-8 explicitly.
        conn.setRequestProperty("Content-type", "text/csv");
        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes());
        os.close();
        return receive(conn);
    }

    /* データ統計情報 */
    public String statsData() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/stats/data");
        return receive(conn);
    }

    /* ユーザーオプション */
    public String userOption() throws IOException {
        HttpsURLConnection conn = createConnection("GET", "https://api.service.example/api/user/options");
        return receive(conn);
    }

    /* ユーザー連携 */
    public String userConnect(String vin, String user_id) throws IOException {
        // The user_id argument is sent under the JSON key "navi_id", next to the vin.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/user/connect");
        String body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("vin", vin);
            json.put("navi_id", user_id);
            body = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.close();
        return receive(conn);
    }

    /* ユーザー切断*/
    public String userDisconnect() throws IOException {
        // Uses the same path as userConnect with DELETE to undo the connection, with no body.
        HttpsURLConnection conn = createConnection("DELETE"
                , "https://api.service.example/api/user/connect");
        return receive(conn);
    }

    public String navigationLog(String body) throws IOException {
        // Like userStoreDevice, sends the caller's CSV text as the body with the default charset.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/stations/navigation/start");
        conn.setRequestProperty("Content-type", "text/csv");

        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes());
        os.close();
        return receive(conn);
    }

    public String navigationHistory(int limit, long end) throws IOException {
        // String.format without a locale formats the numbers with the device's default locale;
        // limit 20 and end 1500 give "?limit=20&end=1500".
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stations/navigation/history"
                + String.format("?limit=%d&end=%d", limit, end));
        return receive(conn);
    }

    public String userResetOrRemindID(String email, boolean doReset) throws IOException {
        // doReset chooses between the two endpoints; both receive the same {"email": ...} body.
        String url = "https://api.service.example/api/user/remind/id";
        if (doReset) {
            url = "https://api.service.example/api/user/reset";
        }

        HttpsURLConnection conn = createConnection("POST", url);
        String body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            body = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.close();

        return receive(conn);
    }

    public String ticketRequest(String body) throws IOException {
        // Same CSV-body pattern as navigationLog, sent to the ticket request path.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/stations/navigation/ticket/request");
        conn.setRequestProperty("Content-type", "text/csv");

        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes());
        os.close();
        return receive(conn);
    }


    /* 最新 n 件の履歴 一覧を取得 */
    public String ticketList(long startTs, long endTs, int limit, String ticketStatus) throws IOException {
        // Only positive timestamps and limits and a non-null status are added, each followed by
        // "&", so the query keeps a trailing "&". With all arguments zero or null the URL ends in
        // a bare "?".
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        if (startTs > 0) {
            sb.append(String.format("start=%d&", startTs));
        }
        if (endTs > 0) {
            sb.append(String.format("end=%d&", endTs));
        }
        if (limit > 0) {
            sb.append(String.format("limit=%d&", limit));
        }

        final String TICKET_STATUS = "status=%s&";
        if (ticketStatus != null) {
            sb.append(String.format(TICKET_STATUS, ticketStatus));
        }

        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stations/navigation/tickets/list"
                + sb.toString());

        return receive(conn);
    }

    // 有効なリクエストを1件取得する
    public String ticketListActive() throws IOException {
        // Calls ticketList(0, 0, 1, "active"), which builds the query "?limit=1&status=active&".
        return ticketList(0, 0, 1, "active");
    }

    public String ticketCancel(String ticketId) throws IOException {
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/stations/navigation/ticket/cancel"
                + "/" + ticketId);
        return receive(conn);
    }

    /**
     * Formats a coordinate as "name=lat,lng". make("origin", (35.0, 139.0)) gives
     * "origin=35.0,139.0", and the comma is sent unencoded.
     */
    private static class LatLngToParam {
        public static String make(String name, final LatLng latLng) {
            return name + "=" + latLng.latitude + "," + latLng.longitude;
        }
    }

    /**
     * via is optional and is placed between origin and destination only when non-null. Without via
     * the query is "origin=a,b&destination=c,d&soc=80" for a soc of 80.
     */
    public String cruising(LatLng start, LatLng via, LatLng goal, int soc) throws IOException {
        StringBuilder sb = new StringBuilder();

        String latlng = LatLngToParam.make("origin", start);
        if (via != null) {
            latlng += "&" + LatLngToParam.make("waypoint", via);
        }
        latlng += "&" + LatLngToParam.make("destination", goal);
        sb.append(latlng);
        sb.append("&");
        sb.append("soc=" + soc);

        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stations/navigation/cruising?" + sb.toString());
        return receive(conn);
    }

    public String sendFailureMessage(String stationId
            , String type, String contents, boolean addMail) throws IOException {
        // Sets the JSON content type explicitly before the body is written, because request
        // properties cannot be changed once getOutputStream has connected.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/stations/failure/message/" + stationId);
        conn.setRequestProperty("Content-type", "application/json");

        byte[] postDataBytes = null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("message", contents);
            json.put("add_mail", addMail);
            L.d("body=" + json.toString());
            postDataBytes = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();

        return receive(conn);
    }


    /**
     * The default zone's offset at the current instant (so daylight saving time is included) is
     * divided into hours. 32400000 ms gives 9.0, which prints as "9"; -18000000 gives "-5";
     * 19800000 gives 5.5, which is not whole and prints as "5.5".
     */
    private String getOffsetHour() {
        double offset = (double) TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000L;
        int offsetInt = (int) offset;
        if (offset == offsetInt) {
            return String.format("%d", offsetInt);
        }
        return String.format("%s", offset);
    }

    public String statsCongestionStations(LatLng latLng, boolean chademo) throws IOException {
        // chademo picks the "chademo" type, otherwise "combo". time_diff carries the device's hour
        // offset so the server can align its congestion data to local time.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stats/congestion/stations?"
                + LatLngToParam.make("latlng", latLng)
                + "&type=" + (chademo ? "chademo" : "combo")
                + "&time_diff=" + getOffsetHour());
        return receive(conn);
    }

    public String statsCongestionStations(LatLng latLng, final String siteId, boolean typeWeekly) throws IOException {
        // Same name as the overload above but a different endpoint (congestion/past); typeWeekly
        // picks "weekly" or "summary", and siteId is sent as station_id.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/stats/congestion/past?"
                + LatLngToParam.make("latlng", latLng)
                + "&type=" + (typeWeekly ? "weekly" : "summary")
                + "&station_id=" + siteId
                + "&time_diff=" + getOffsetHour());
        return receive(conn);
    }

    /* 予約用の混雑予測データを取得 */
    public String chargerReservation(LatLng latLng, String stationId) throws IOException {
        // GET on the same reservation path that chargerReservationRequest posts to and
        // chargerReservationCancel deletes.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/charger/reservation/" + stationId
                + "?"
                + LatLngToParam.make("latlng", latLng)
                + "&time_diff=" + getOffsetHour()
        );
        return receive(conn);
    }

    /**
     * Sets the JSON content type first, because getOutputStream connects and header changes after
     * that are rejected. It then writes the UTF-8 body and closes the stream so receive can read
     * the response.
     */
    private void setJsonProperty(HttpsURLConnection conn, JSONObject json) throws IOException {
        conn.setRequestProperty("Content-type", "application/json");

        byte[] postDataBytes = json.toString().getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(postDataBytes);
        os.close();
    }

    /* 予約をとる */
    public String chargerReservationRequest(LatLng latLng, String stationId
            , long startTimestamp, long endTimestamp) throws IOException {
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/charger/reservation/" + stationId);
        try {
            JSONObject json = new JSONObject();
            // Both timestamps are sent as JSON strings, not numbers, and the location is one
            // "lat,lng" string.
            json.put("start_ts", String.valueOf(startTimestamp));
            json.put("end_ts", String.valueOf(endTimestamp));
            String latlngAsApi = latLng.latitude + "," + latLng.longitude;
            json.put("latlng", latlngAsApi);
            L.d("json=" + json.toString());
            setJsonProperty(conn, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return receive(conn);
    }

    /* 予約解除する */
    public String chargerReservationCancel(ReservationInfo reservation) throws IOException {
        // Only the reservation's stationId is used; the request has no body.
        HttpsURLConnection conn = createConnection("DELETE"
                , "https://api.service.example/api/charger/reservation/"
                + reservation.stationId);
        return receive(conn);
    }

    public String appVersion() throws IOException {
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/app/versions?target=a");
        return receive(conn);
    }

    public String noticeList() throws IOException {
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/notice/list");
        return receive(conn);
    }

    /* 履歴状況 */
    public String chargerHistoryStatus(String siteId, String stationId) throws IOException {
        // The site and station ids become consecutive path segments under the public "p/" path,
        // and the query fixes type=activation.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/charger/history/status/"
                + siteId + "/" + stationId
                + "?type=activation");
        return receive(conn);
    }

    public String chargeLinkageDiscountList(LatLng latLng) throws IOException {
        // origin is built inline in the same "lat,lng" form that LatLngToParam produces, here next
        // to time_diff.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/charge-linkage/discount/list"
                + "?time_diff=" + getOffsetHour()
                + "&origin=" + (latLng.latitude + "," + latLng.longitude));
        return receive(conn);
    }

    // 充電支援のおすすめ駅
    public String chargeLinkageChargingRecommendedStation(String siteId // id コンボ充電器
            , String current, int waitTime, LatLng latLng) throws IOException {
        // current and waitTime are sent as given next to the hour offset, and the location goes as
        // separate lat and lng parameters.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/charge-linkage/recommended-station"
                + "?site_id=" + siteId
                + "&time=" + current
                + "&time_diff=" + getOffsetHour()
                + "&origin_wait_time=" + waitTime
                + "&lat=" + latLng.latitude
                + "&lng=" + latLng.longitude
        );
        return receive(conn);
    }

    public String chargeLinkageChargingChargingTicket(String siteId // id コンボ充電器
            , String start_time, int discountRate, boolean specialDiscount, StationType stationType, int eventId) throws IOException {
        // The hour offset goes in the query string while the ticket details go in the JSON body.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/charge-linkage/charging-ticket"
                + "?time_diff=" + getOffsetHour()
        );
        try {
            JSONObject json = new JSONObject();
            // event_id is included only when eventId is zero or more; -1 or any lower value leaves
            // the key out of the body.
            if (eventId > -1) {
                json.put("event_id", eventId);
            }
            json.put("site_id", siteId);
            json.put("time", start_time);
            // description takes the station type's API string.
            json.put("discount_rate", discountRate);
            json.put("special_discount", specialDiscount);
            json.put("description", stationType.toStringForAPI());
            L.d("json=" + json.toString());
            setJsonProperty(conn, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return receive(conn);
    }

    // 充電チケットのキャンセル
    public String chargeLinkageChargingChargingTicketDelete() throws IOException {
        // DELETE on the same charging-ticket path that the POST above creates tickets on.
        HttpsURLConnection conn = createConnection("DELETE"
                , "https://api.service.example/api/charge-linkage/charging-ticket"
        );
        return receive(conn);
    }

    // ダイヤモンドチケット新規発行
    public String chargeLinkageChargingDiamondTicket() throws IOException {
        // Issues a new ticket with an empty POST body; the session cookies identify the user.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/charge-linkage/diamond-ticket"
        );
        return receive(conn);
    }

    // ダイヤモンドチケットの有効化
    public String chargeLinkageChargingDiamondTicketActivate(LatLng latLng) throws IOException {
        // PUT on the diamond-ticket path with the current coordinates as JSON numbers, unlike
        // chargerReservationRequest, which sends a string.
        HttpsURLConnection conn = createConnection("PUT"
                , "https://api.service.example/api/charge-linkage/diamond-ticket"
        );
        try {
            JSONObject json = new JSONObject();
            json.put("lat", latLng.latitude);
            json.put("lng", latLng.longitude);
            L.d("json=" + json.toString());
            setJsonProperty(conn, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return receive(conn);
    }

    // ダイヤモンドチケットのキャンセル
    public String chargeLinkageChargingDiamondTicketDelete() throws IOException {
        // Same path as the issue and activate calls, with DELETE for cancelling.
        HttpsURLConnection conn = createConnection("DELETE"
                , "https://api.service.example/api/charge-linkage/diamond-ticket"
        );
        return receive(conn);
    }

    // 充電料金取得
    public String chargeLinkageChargingPrice(String siteId) throws IOException {
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/charge-linkage/charging-price"
                + "?site_id=" + siteId
        );
        return receive(conn);
    }

    // 充電チケット/ダイヤモンドチケット使用状況
    public String chargeLinkageTicketHistory() throws IOException {
        // Sends the zone ID, such as "Asia/Tokyo", not the numeric hour offset that the other
        // charge-linkage calls send as time_diff.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/charge-linkage/ticket-history?time_zone=" + TimeZone.getDefault().getID()
        );
        return receive(conn);
    }

    public String chargeLinkageWaitTime(String siteId, StationType type) throws IOException {
        // Combines the hour offset with the station type's API string in the query and puts siteId
        // in the path.
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/p/charge-linkage/wait-time/" + siteId
                + "?time_diff=" + getOffsetHour()
                + "&station_type=" + type.toStringForAPI()
        );
        return receive(conn);
    }

    // ユーザー情報 Push トークン
    public String userPush(String deviceToken, String firebaseCloudMessagingToken) throws IOException {
        // The device token goes into the URL path and the messaging token into the JSON body.
        HttpsURLConnection conn = createConnection("PUT"
                , "https://api.service.example/api/user/push/" + deviceToken
        );
        try {
            JSONObject json = new JSONObject();
            json.put("token", firebaseCloudMessagingToken);
            L.d("json=" + json.toString());
            setJsonProperty(conn, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return receive(conn);
    }

    public String fakePush() throws IOException {
        // The connection is created before the token check, but nothing is sent when no token is
        // stored: the method returns null without calling receive.
        HttpsURLConnection conn = createConnection("POST", "https://api.service.example/api/fake/push");

        String token = loadConfig(getString(R.string.key_firebase_cloud_messaging_token), null);
        if (token == null) {
            L.e("token is null.");
            return null;
        }
        final String PUSH_TOKEN = "x-push-token";
        // The stored token travels in the x-push-token header; the POST has no body.
        conn.setRequestProperty(PUSH_TOKEN, token);

        return receive(conn);
    }

    // EVgo の連携
    public String chargeLinkageEvgoAccount(String email, String password) throws IOException {
        // Sends the linked account's email and password as a JSON body.
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/charge-linkage/evgo-account"
        );
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("password", password);
            setJsonProperty(conn, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return receive(conn);
    }

    // 連携解除
    public String chargeLinkageEvgoAccountDelete() throws IOException {
        // DELETE on the same account path removes the link, with no body.
        HttpsURLConnection conn = createConnection("DELETE"
                , "https://api.service.example/api/charge-linkage/evgo-account"
        );
        return receive(conn);
    }

    // おすすめしない
    public String chargeLinkageRejectRecommend(String siteId) throws IOException {
        // PUT with siteId only in the query string and no body.
        HttpsURLConnection conn = createConnection("PUT"
                , "https://api.service.example/api/charge-linkage/reject-recommend"
                + "?site_id=" + siteId
        );
        return receive(conn);
    }

    public String questionnaireRetrieve() throws IOException {
        HttpsURLConnection conn = createConnection("GET"
                , "https://api.service.example/api/questionnaire/retrieve"
        );
        return receive(conn);
    }

    /**
     * The caller's JSONObject is sent as given; setJsonProperty runs before the log line, so the
     * body is already written when it is logged.
     */
    public String questionnaireAnswer(JSONObject answers) throws IOException {
        HttpsURLConnection conn = createConnection("POST"
                , "https://api.service.example/api/questionnaire/answer"
        );
        setJsonProperty(conn, answers);

        L.d("json=" + answers.toString());
        return receive(conn);
    }

    /**
     * ローディング表示を終了する
     */
    private void loadingFinalize(final boolean loadingSmall) {
        // Runs on Util.handler because it changes views. Small mode only swaps the loading content
        // back to the SOC content. Full-screen mode hides the overlay only when the last
        // overlapping request ends: with two requests running, loadingCount goes 2→1→0, and only
        // the second call starts the 100 ms fade-out.
        Util.handler.post(new Runnable() {
            public void run() {
                if (loadingSmall) {
                    findViewById(R.id.lLoadingContent).setVisibility(View.GONE);
                    findViewById(R.id.lSocContent).setVisibility(View.VISIBLE);
                } else {
                    if (--loadingCount == 0) {
                        Util.fadeOut(findViewById(R.id.lLoading), 100, new Runnable() {
                           public void run() {
                               findViewById(R.id.lLoading).setVisibility(View.GONE);
                           }
                        });
                    }
                }
            }
        });
    }

    /**
     * Entry point for screens. task.doRequest runs on an AsyncTask background thread, and
     * onSuccess or onError is posted back through Util.handler. flashCancel shows a cancel button,
     * and loadingSmall picks the small inline indicator instead of the counted full-screen
     * overlay.
     */
    public void asyncRequest(final boolean flashCancel, final boolean loadingSmall, final WebApiTask task) {
        // When offline the error is posted and the method returns before touching the overlay or
        // loadingCount, so no matching loadingFinalize is needed.
        if (!Util.isOnline(getApplicationContext())) {
            Util.handler.post(new Runnable() {
                public void run() {
                    task.onError(getString(R.string.msg_error_network));
                }
            });
            return;
        }
        // A missing loading view throws NullPointerException here; it is reported to Crashlytics
        // and the request still runs.
        try {
            if (loadingSmall) {
                findViewById(R.id.lLoadingContent).setVisibility(View.VISIBLE);
                findViewById(R.id.lSocContent).setVisibility(View.GONE);
            } else {
                // Only the first of several overlapping full-screen requests fades the overlay in;
                // later ones just raise the count.
                if (loadingCount++ == 0) {
                    findViewById(R.id.lLoading).setVisibility(View.VISIBLE);
                    Util.fadeIn(findViewById(R.id.lLoading));
                }
            }
        }catch (NullPointerException e){
            Crashlytics.logException(e);
        }

        // A one-element array so the click listener and the background task can share and change
        // the same flag.
        final boolean[] canceled = new boolean[]{false};
        final View flashCancelButton = findViewById(R.id.tvLoadingCancel);
        // A cancel click marks the request as canceled and hides the loading view at once, but the
        // background request keeps running. The flag then stops onSuccess and the second
        // loadingFinalize, so loadingCount drops only once.
        if (flashCancel) {
            flashCancelButton.setVisibility(View.VISIBLE);
            flashCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canceled[0] = true;
                    loadingFinalize(loadingSmall);
                }
            });
        } else {
            flashCancelButton.setVisibility(View.GONE);
        }
        (new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    // The network call runs here, off the thread that called asyncRequest.
                    final String result = task.doRequest();
                    if(canceled[0]){
                        // cancelしてる
                    }else{
                        Util.handler.post(new Runnable() {
                            public void run() {
                                task.onSuccess(result);
                            }
                        });
                    }
                } catch (final WebApiException e) {
                    // The error branches do not check the canceled flag, so onError or the 401
                    // handling can still run after a cancel.
                    lastWebApiException = e;
                    L.e(e);
                    Util.handler.post(new Runnable() {
                        public void run() {
                            // A 401 ends any active charging controller first. If cookies are
                            // already null the Runnable stops there, so when several parallel
                            // requests get a 401 only the first shows the session-expired alert
                            // and triggers logout. The task's onError is not called for a 401.
                            if (e.statusCode == 401) {
                                if (App.activateChargerController != null) {
                                    App.activateChargerController.finishCharging(true, false);
                                }
                                if (cookies == null) return;
                                // セッション切れなどで、ログインされていない
                                cookies = null;
                                alert("Error", getString(R.string.session_expired));
                                if (App.isLogined) {
                                    App.navigationDrawerController.doLogout();
                                }
                            } else {
                                task.onError(e.getMessage());
                            }
                        }
                    });
                } catch (final Exception e) {
                    L.e(e);
                    Util.handler.post(new Runnable() {
                        public void run() {
                            task.onError(e.getMessage());
                        }
                    });
                } finally {
                    // Skipped after a cancel because the click handler has already called
                    // loadingFinalize for this request.
                    if(canceled[0]){
                        // cancelしてる
                    }else{
                        loadingFinalize(loadingSmall);
                    }
                }
                return null;
            }
        }).execute();
    }

    /**
     * Leaves out the cancel button.
     */
    public void asyncRequest(final boolean loadingSmall, final WebApiTask task) {
        asyncRequest(false, loadingSmall, task);
    }

    /**
     * Leaves out the cancel button and uses the full-screen counted overlay.
     */
    public void asyncRequest(final WebApiTask task) {
        asyncRequest(false, task);
    }

    /**
     * HTTP StatusCode が正常値（2xx）かどうか判定します。
     */
    private boolean isSuccess(int statusCode) {
        // The range is 200 to 299 inclusive: 204 counts as success, while 304 or 401 leads receive
        // to throw WebApiException.
        return (200 <= statusCode && statusCode < 300);
    }
}
