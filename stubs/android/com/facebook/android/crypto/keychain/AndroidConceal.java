// Stand-in for Conceal's AndroidConceal: the entry point that makes a Crypto over a keychain.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;

public final class AndroidConceal {

    private static AndroidConceal instance;

    private AndroidConceal() {
    }

    public static synchronized AndroidConceal get() {
        if (instance == null) {
            instance = new AndroidConceal();
        }
        return instance;
    }

    public Crypto createDefaultCrypto(SharedPrefsBackedKeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
