// Stand-in for Fabric: with() starts the given kits (here only Crashlytics, which logs to android.util.Log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /** Only the first call starts kits; later calls return the same instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.d("Fabric", "Initializing " + kit.getClass().getName());
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
