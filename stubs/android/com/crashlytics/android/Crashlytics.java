// Stand-in for Crashlytics: once started by Fabric.with and not disabled, writes logs, exceptions and keys to android.util.Log instead of reporting them.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Before Fabric.with has started it, or when its core is disabled, calls record nothing, as in the
 * real kit.
 */
public final class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        instance = this;
        Log.d(TAG, core.isDisabled() ? "Crashlytics is disabled" : "Crashlytics started");
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    /** Throws, so that the crash can be seen, as the real test crash does. */
    public void crash() {
        throw new RuntimeException("This is a crash forced by Crashlytics.crash()");
    }

    private static boolean recording() {
        return instance != null && !instance.core.isDisabled();
    }

    public static void log(String msg) {
        if (recording()) {
            Log.i(TAG, msg);
        }
    }

    /** Goes to logcat under the caller's tag, as the real three-argument log also does. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        if (recording()) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    public static void setString(String key, String value) {
        if (recording()) {
            Log.i(TAG, "key " + key + "=" + value);
        }
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public static final class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
