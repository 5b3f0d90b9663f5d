package com.bridetra.platform.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the public parameters handed to the SDK's web pages: AES-128/CBC/PKCS5Padding over the UTF-8 text,
 * a fresh random 16-byte IV put in front of the cipher text, the whole Base64-encoded (no line breaks).
 * The page decrypts with the same key (README, "Platform pages").
 */
public class AES {
    /**
     * Must encode to exactly 16 UTF-8 bytes for AES-128; the page decrypts with the same text.
     */
    static final String KEY = "BDPlatformH5Key1";

    /** The Base64 text, or null when the input is null or the cipher fails. */
    public String aesEncrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A fresh IV on every call means the same text encrypts differently each time.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The IV comes first, then the cipher text. For example, 20 text bytes pad to 32,
            // giving 48 bytes in all and 64 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
