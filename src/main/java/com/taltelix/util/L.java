/*
 * Logging front end shaped like android.util.Log, with v, i, d, w and e taking a message, a
 * message and throwable, or a format and arguments, all funnelled into one private println. Only
 * ERROR priority has an effect: a non-null message goes to the Crashlytics log under Consts.TAG,
 * and a non-null throwable is recorded as a non-fatal exception. Other levels are dropped, and
 * each call returns 0.
 */
package com.taltelix.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

public class L {

    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static File logFile;
    private static int logDay = -1;

    private static final boolean ENABLE_LOGGING = false;

    public static int v(String msg) {
        return println(Log.VERBOSE, msg);
    }


    public static int v(String msg, Throwable tr) {
        return println(Log.VERBOSE, msg, tr);
    }

    /**
     * String.format runs before the level is checked, so a bad format throws even at dropped
     * levels.
     */
    public static int v(String format, Object... args) {
        return v(String.format(format,args));
    }

    public static int i(String msg) {
        return println(Log.INFO, msg);
    }

    public static int i(String msg, Throwable tr) {
        return println(Log.INFO, msg, tr);
    }

    public static int i(String format, Object... args) {
        return i(String.format(format,args));
    }

    public static int d(String msg) {
        return println(Log.DEBUG, msg);
    }

    public static int d(String msg, Throwable tr) {
        return println(Log.DEBUG, msg, tr);
    }

    public static int d(String format, Object... args) {
        return d(String.format(format,args));
    }

    public static int w(String msg) {
        return println(Log.WARN, msg);
    }

    public static int w(String msg, Throwable tr) {
        return println(Log.WARN, msg, tr);
    }

    public static int w(String format, Object... args) {
        return w(String.format(format,args));
    }

    public static int e(String msg) {
        return println(Log.ERROR, msg);
    }

    public static int e(Throwable tr) {
        // Passes a null message, so only the exception is recorded.
        return println(Log.ERROR, null, tr);
    }

    public static int e(String msg, Throwable tr) {
        return println(Log.ERROR, msg, tr);
    }

    public static int e(String format, Object... args) {
        return e(String.format(format,args));
    }

    public static int println(int priority, String msg) {
        // Public entry for any priority; a priority other than ERROR is dropped like the lower
        // levels.
        return println(priority, msg, null);
    }

    private static int println(int priority, String msg, Throwable tr) {
        // Only errors are reported to Crashlytics
        switch (priority){
            case Log.ERROR:
                if (msg != null) {
                    Crashlytics.log(priority, Consts.TAG, msg);
                }
                if (tr != null) {
                    Crashlytics.logException(tr);
                }

                break;
        }

        return 0;
    }

    /**
     * Instance method; logs 'index:value' lines in the set's iteration order, counting from 0, at
     * debug level, which println drops.
     */
    public void dumpSet(Set<String> set) {
        int i = 0;
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String val = iterator.next();
            d(i++ + ":" + val);
        }
    }
}
