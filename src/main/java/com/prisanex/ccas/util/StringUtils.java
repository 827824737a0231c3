/*
 * String helpers for hashing, AES encryption with Base64 text output, and random ids.
 */
package com.prisanex.ccas.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    // MD5，32位小写十六进制
    public static String encryptByMD5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so each byte gives exactly two
            // digits: byte -1 becomes ff.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    // AES加密，key取MD5的32位十六进制串（16字节）
    public static String encryptByAES(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
        // NO_WRAP keeps the output on one line; decryptByAES must decode with the same flag and
        // key.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decryptByAES(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        byte[] bytes = new byte[16];
        byte[] raw = key.getBytes("UTF-8");
        // Uses the first 16 UTF-8 bytes of the key: a 32-character hex string contributes its
        // first 16 characters, and a shorter key is padded with zero bytes.
        System.arraycopy(raw, 0, bytes, 0, Math.min(raw.length, bytes.length));
        return new SecretKeySpec(bytes, "AES");
    }

    public static String randomUUID() {
        // Drops the four hyphens, giving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
