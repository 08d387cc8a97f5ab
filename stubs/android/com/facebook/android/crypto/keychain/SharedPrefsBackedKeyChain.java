// Stand-in for Conceal's SharedPrefsBackedKeyChain: makes a random AES key once and keeps it, Base64-encoded, in the "crypto" SharedPreferences of the app.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;

import java.security.SecureRandom;

public final class SharedPrefsBackedKeyChain {

    private static final String PREFERENCES_NAME = "crypto";
    private static final String CIPHER_KEY = "cipher_key";

    private final SharedPreferences preferences;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    /** The same key on every call and in every later process, until the app's data is cleared. */
    public synchronized byte[] getCipherKey() {
        String stored = preferences.getString(CIPHER_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.DEFAULT);
        }
        byte[] key = new byte[config.keyLength];
        new SecureRandom().nextBytes(key);
        preferences.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.DEFAULT)).commit();
        return key;
    }
}
