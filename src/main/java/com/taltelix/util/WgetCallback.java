/*
 * Base for HTTP GET callbacks that keeps the response's HttpURLConnection, so a subclass can parse
 * a date header into a Date; setConnection must run before either parseHeaderDate.
 */
package com.taltelix.util;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP GET時に使用するCallback
 */
public abstract class WgetCallback extends HttpCallback {

    /** レスポンスヘッダーの日付をSimpleDateFormatでparseする際のフォーマット */
    private final SimpleDateFormat httpHeaderDateParser = new SimpleDateFormat("[EEE, d MMM yyyy HH:mm:ss z]", Locale.ENGLISH);

    /**
     * HTTPコネクション。
     */
    protected HttpURLConnection connection;

    /**
     * HTTPコネクションを受け取って保存する。
     * @param connection HTTPコネクション.
     */
    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Date項目のヘッダーをパースして、Dateオブジェクトに変換する。
     * @return Dateヘッダーを受け取ったDateオブジェクト
     */
    protected Date parseHeaderDate() {
        return parseHeaderDate("Date");
    }

    /**
     * 指定したヘッダーの値をDateオブジェクトに変換する。
     * @param tagName タグ名
     * @return Dateヘッダーを受け取ったDateオブジェクト
     */
    protected Date parseHeaderDate(String tagName) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (!headers.containsKey(tagName)) {
            return null;
        }
        List<String> datestrList = headers.get(tagName);
        // toString wraps the values in brackets, matching the pattern; a header with two values
        // gives '[a, b]', which fails to parse and returns null, like a missing header.
        String datestr = datestrList.toString();
        try {
            return httpHeaderDateParser.parse(datestr);
        } catch (ParseException e) {
            L.e(e);
            return null;
        }
    }
}
