// Stand-in for Conceal's Crypto: encrypts with javax.crypto AES/GCM/NoPadding under the keychain's key, with a random IV put in front of the ciphertext and the Entity as associated data.
package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SharedPrefsBackedKeyChain keyChain;
    private final SecureRandom random = new SecureRandom();

    /** Made by AndroidConceal.createDefaultCrypto. */
    public Crypto(SharedPrefsBackedKeyChain keyChain) {
        this.keyChain = keyChain;
    }

    /** The JVM's AES-GCM is always there. */
    public boolean isAvailable() {
        return true;
    }

    /** Returns IV (12 bytes) followed by the ciphertext and its 16-byte tag. */
    public byte[] encrypt(byte[] plainText, Entity entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            cipher.updateAAD(entity.getBytes());
            byte[] cipherText = cipher.doFinal(plainText);
            byte[] out = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption failed", e);
        }
    }

    /**
     * @throws IOException when the data is too short, was encrypted under another key or entity,
     *                     or was altered
     */
    public byte[] decrypt(byte[] cipherText, Entity entity) throws IOException {
        if (cipherText.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IOException("Cipher text is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, Arrays.copyOfRange(cipherText, 0, IV_LENGTH)));
            cipher.updateAAD(entity.getBytes());
            return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("Decryption failed", e);
        }
    }
}
