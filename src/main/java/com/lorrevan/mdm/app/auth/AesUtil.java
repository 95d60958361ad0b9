/*
 * Static encrypt and decrypt calls that share one transformation string and one key builder, so
 * text encrypted with a key comes back unchanged through decrypt with the same key. encrypt wraps
 * cipher errors in IllegalStateException, while decrypt passes every error on to its caller.
 */
package com.lorrevan.mdm.app.auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text helper. The key string's UTF-8 bytes are zero-padded (or cut) to the next AES key
 * length, 16, 24 or 32 bytes, so short keys such as the 6-character DroidUtils keys work. ECB
 * keeps the output a pure function of text and key, which a request signature needs. Cipher text
 * travels as Base64 without line breaks.
 */
public class AesUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesUtil() {
    }

    /**
     * Returns the Base64 of the encrypted UTF-8 bytes of content. Throws IllegalStateException if
     * the cipher fails.
     */
    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toKeySpec(key));
            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text give a 16-byte block and
            // 16 bytes give 32 bytes, which Base64 turns into 24 and 44 characters.
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * Reverses encrypt. Surrounding white space and line breaks in content are ignored. Throws if
     * content is not Base64 or was not encrypted with this key.
     */
    public static String decrypt(String content, String key) throws Exception {
        // DEFAULT accepts line breaks inside the text; malformed Base64 throws
        // IllegalArgumentException.
        byte[] encrypted = Base64.decode(content.trim(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, toKeySpec(key));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec toKeySpec(String key) {
        // Length is counted in UTF-8 bytes, so a non-ASCII character in the key takes more than
        // one byte.
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        // Example: a 6-byte key is padded to 16 bytes, a 20-byte key to 24, and a 40-byte key is
        // cut to 32.
        int length = raw.length <= 16 ? 16 : (raw.length <= 24 ? 24 : 32);
        return new SecretKeySpec(Arrays.copyOf(raw, length), "AES");
    }
}
