/*
 * Encrypts strings with AES in GCM mode and packs the random IV in front of the ciphertext, with
 * Base64 wrappers for text transport, plus an MD5 hex digest. decrypt expects the layout encrypt
 * produces, a 12-byte IV followed by the ciphertext and its 128-bit tag, and both sides use the
 * bytes of the key string as the AES key.
 */
package com.velsadex.slib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * To Encrypt or decrypt some data by AES algorithm.
 */
public class SEncryption {

    private static final String TAG = "SEncryption";
    private static final boolean DEBUG = false;

    public static final String CIPHER_METHOD = "AES/GCM/NoPadding";
    /**
     * GCM IV size in bytes; it is also where the ciphertext starts in the packed array.
     */
    public static final int IV_LENGTH = 12;
    public static final int GCM_TAG_BITS = 128;

    /**
     * Lowercase hex of the digest, two characters per byte, so 0x0a becomes "0a" and the result is
     * 32 characters; null or empty input gives an empty string.
     */
    public static String md5(String string) {
        if (string == null || string.isEmpty())
            return "";
        try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = digest.digest(string.getBytes());
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    String temp = Integer.toHexString(b & 255);
                    if (temp.length() == 1) {
                        temp = "0" + temp;
                    }
                    sb.append(temp);
                }
                return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log("NoSuchAlgorithmException: " + e.getMessage());
        }
        return "";
    }

    public static byte[] generateSecurityBytes(int length) {
        byte[] bytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] encrypt(String text, String key) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), CIPHER_METHOD);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
            // Initialising without parameters lets the provider generate a fresh random IV, which
            // is read back just after.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then ciphertext with the 16-byte tag appended, so 5 bytes of text
            // give 12 + 5 + 16 = 33 bytes.
            byte[] ivct = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, ivct, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, ivct, IV_LENGTH, cipherText.length);
            return ivct;
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    public static byte[] decrypt(byte[] ivct, String key) {
        byte[] iv = new byte[IV_LENGTH];
        // This split runs before the try, so input shorter than IV_LENGTH throws instead of
        // returning null.
        byte[] cipherText = new byte[ivct.length - IV_LENGTH];
        System.arraycopy(ivct, 0, iv, 0, IV_LENGTH);
        System.arraycopy(ivct, IV_LENGTH, cipherText, 0, cipherText.length);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), CIPHER_METHOD);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
            // doFinal checks the tag, so a wrong key or altered bytes fail here and give null.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    public static String encryptBase64(String text, String key) {
        log("encryptBase64 IN: " + text);
        byte[] ivCipherText = encrypt(text, key);
        if (ivCipherText == null)
            return null;
        // NO_WRAP keeps the output on one line; the 33-byte example gives 44 characters.
        String base64str = Base64.encodeToString(ivCipherText, Base64.NO_WRAP);
        log("encryptBase64 OUT: " + base64str);
        return base64str;
    }

    public static String decryptBase64(String text, String key) {
        log("decryptBase64 IN: " + text);
        byte[] ivCipherText;
        byte[] textBytes;
        try {
            // Malformed Base64 and any exception thrown by decrypt both land in the catch and give
            // null.
            ivCipherText = Base64.decode(text, Base64.NO_WRAP);
            log("base64 ok " + ivCipherText.length);
            textBytes = decrypt(ivCipherText, key);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
        if (textBytes == null)
            return null;
        String textString = new String(textBytes, StandardCharsets.UTF_8);
        log("decryptBase64 OUT: " + textString);
        return textString;
    }

    private static void log(String s) {
    }
}
