// Stand-in for Conceal's CryptoConfig: the key size of the cipher (AES-GCM) a keychain and Crypto use.
package com.facebook.crypto;

public enum CryptoConfig {

    KEY_256(32);

    /** Key length in bytes. */
    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
