package com.taltelix.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.L;

/**
 * Keeps the server's copy of this device's Firebase Cloud Messaging token up to date.
 */
public class MyFirebaseMessagingService {

    /**
     * Sends the token with user/push, keyed by this device's Android ID, when it differs from the
     * one last sent. The token is stored in the default preferences only after the server accepted
     * it, so a failed send is retried at the next login.
     */
    public static void updateTokenIfNeeded(final Context context, final String token) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(R.string.key_firebase_cloud_messaging_token);
        if (token == null || token.equals(pref.getString(key, null))) return;

        final String deviceToken = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        App.webApiClient.asyncRequest(true, new WebApiTask() {
            @Override
            public String doRequest() throws Exception {
                return App.webApiClient.userPush(deviceToken, token);
            }

            @Override
            public void onSuccess(String response) {
                pref.edit().putString(key, token).commit();
            }

            @Override
            public void onError(String message) {
                L.e("userPush failed: " + message);
            }
        });
    }
}
