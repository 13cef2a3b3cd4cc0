package com.aldetia.artplatform.ui.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and ciphers of the wire scheme. AES is "AES/ECB/PKCS5Padding" with the key string's
 * UTF-8 bytes (16 characters); ciphertext travels as Base64 without line breaks.
 */
public class EncryptUtils {
    private static final String AES_MODE = "AES/ECB/PKCS5Padding";

    /**
     * Lowercase hex MD5 of the UTF-8 bytes (32 characters).
     */
    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(String.valueOf(content).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    public static String encodeToString(String content) {
        if (content == null) {
            content = "";
        }
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * AES-encrypts content with the key; the twin of decrypt.
     */
    public static String encrypt(String key, String content) {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
            byte[] bytes = cipher.doFinal(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Decrypts Base64 AES text; "" when the text cannot be decrypted with this key.
     */
    public static String decrypt(String key, String content) {
        try {
            return aesDecrypt(key, content);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same cipher as decrypt with the arguments the other way round; throws when the data cannot
     * be decrypted.
     */
    public static String liveDecrypt(String data, String key) {
        try {
            return aesDecrypt(key, data);
        } catch (Exception e) {
            throw new IllegalArgumentException("live data could not be decrypted", e);
        }
    }

    static String aesDecrypt(String key, String content) throws Exception {
        if (content == null) {
            throw new IllegalArgumentException("no content");
        }
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(content.trim());
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Signature of a vision-service request: lowercase hex HMAC-SHA256 of the JSON body keyed
     * with the secret key.
     */
    public static String signParams(String json, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(String.valueOf(json).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }

    private static SecretKeySpec keySpec(String key) {
        return new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
