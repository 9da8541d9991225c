/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding, deriving both the key and
 * the IV from one string: the key is the SHA-256 of its UTF-8 bytes and the IV is the MD5 of the
 * same bytes. The same string therefore always yields the same key and IV, so data encrypted with
 * a string decrypts only with that exact string. Each digest and cipher helper returns null on
 * null input and also catches any exception, prints its trace and returns null, so callers must
 * check for null rather than catch.
 */
package com.yang.androidaar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    // AES 解密（输入为 bytes），密钥+IV 来自 longKey
    public static byte[] decryptAes(byte[] cipherBytes, String longKey) {
        if (cipherBytes == null) return null;
        try {
            // SHA-256 gives 32 bytes, which selects AES-256, and MD5 gives 16 bytes, the AES block
            // size an IV needs. A null longKey makes both null, and the key spec then throws,
            // which the catch turns into null.
            byte[] keyBytes = sha256OfString(longKey); // 32 bytes
            byte[] iv = md5OfString(longKey); // 16 bytes
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // A wrong key, or input whose length is not a multiple of 16, fails on unpadding or
            // block size here and returns null.
            return cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // AES 加密（返回原始bytes）
    public static byte[] encryptAes(byte[] plainBytes, String longKey) {
        if (plainBytes == null) return null;
        try {
            byte[] keyBytes = sha256OfString(longKey); // 32 bytes
            byte[] iv = md5OfString(longKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // PKCS5 padding always adds 1 to 16 bytes, so 20 plain bytes give 32 cipher bytes and
            // 16 plain bytes also give 32.
            return cipher.doFinal(plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
            // "ff". A value under 16 gets a leading zero, so 10 becomes "0a", and every byte
            // yields exactly two characters.
            int v = b & 0xFF;
            if (v < 16) sb.append("0");
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    public static byte[] md5OfString(String s) {
        if (s == null) return null;
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] md5(byte[] data) {
        if (data == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String md5Hex(String key) {
        byte[] d = md5OfString(key);
        // An MD5 digest is 16 bytes, so a non-null key gives 32 lowercase hex characters.
        return d == null ? null : bytesToHex(d);
    }

    public static byte[] sha256OfString(String s) {
        if (s == null) return null;
        return sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] sha256(byte[] data) {
        if (data == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
