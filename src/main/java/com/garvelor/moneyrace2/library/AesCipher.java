/*
 * Encrypts and decrypts byte data with AES in CBC mode with PKCS7 padding. The key is the SHA-256
 * digest of a key string, and the IV is given as a string or as bytes. Each instance keeps one
 * Cipher, which encrypt and decrypt re-initialise before every use. Static helpers turn bytes into
 * lowercase hex and back, and produce a random 16-byte value as hex.
 */
package com.garvelor.moneyrace2.library;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    private Cipher cipher;

    /**
     * The IV string becomes bytes in the platform default charset. For AES/CBC these must come to
     * 16 bytes, or cipher.init fails and encrypt or decrypt throws.
     */
    public AesCipher(String key, String iv) {
        this(key, iv.getBytes());
    }
    /**
     * The SHA-256 digest is always 32 bytes, so a key string of any length works. If sha256 throws
     * or returns null, SecretKeySpec rejects it and the raw key bytes are used instead; those then
     * need a length AES accepts: 16, 24 or 32.
     */
    private void initCipher(String key, byte[] iv) {
        try {
            keySpec = new SecretKeySpec(sha256(key), "AES");
        } catch (Exception e) {
            e.printStackTrace();
            keySpec = new SecretKeySpec(key.getBytes(), "AES");
        }
        ivSpec = new IvParameterSpec(iv);

        // If no provider offers this transformation, cipher stays null and the first encrypt or
        // decrypt call fails at init, surfacing as their prefixed Exception.
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Masks each byte to 0..255 and pads it to two lowercase digits, so 0x0A gives "0a" and
     * (byte)-1 gives "ff". An empty array gives "" and null gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;
        String res = "";
        for (int i = 0, len = bytes.length; i < len; ++i) {
            if ((bytes[i] & 0xFF) < 16)
                res += "0" + Integer.toHexString(bytes[i] & 0xFF);
            else
                res += Integer.toHexString(bytes[i] & 0xFF);
        }
        return res;
    }

    public static byte[] sha256(String input) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = null;
        try {
            bytes = mDigest.digest(input.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    public AesCipher(String key, byte[] iv) {
        initCipher(key, iv);
    }
    /**
     * Reads two digits per byte, so "0aff" gives {10, -1}. An odd last digit is dropped ("abc"
     * gives one byte), input under two characters gives null, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null)
            return null;

        if (hex.length() < 2)
            return null;

        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0, len = binary.length; i < len; ++i) {
            binary[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
        }
        return binary;
    }
    /**
     * Null or empty input is rejected before the cipher is touched. Re-initialising returns the
     * shared cipher to encrypt mode whatever the last call left it in. PKCS7 always pads, so 5
     * bytes encrypt to 16 and 16 bytes to 32.
     */
    public byte[] encrypt(String plaintext) throws Exception {
        byte[] encrypted = null;

        if (plaintext == null || plaintext.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(plaintext.getBytes());
        } catch (Exception e) {
            encrypted = null;
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }
    /**
     * Any failure, such as a padding error from a wrong key or IV, is rethrown as an Exception
     * whose message starts with "[decrypt]".
     */
    public byte[] decrypt(byte[] encrypted) throws Exception {
        byte[] decrypted = null;

        if (encrypted == null || encrypted.length == 0)
            throw new Exception("Empty string");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            decrypted = null;
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }
    /**
     * 16 random bytes become a 32-character hex string.
     */
    public static String generateKeyHex() throws NoSuchAlgorithmException {
        return toHex(randomBytes(16));
    }
    private static byte[] randomBytes(Integer byteCount) throws NoSuchAlgorithmException {
        SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
        byte[] res = new byte[byteCount];
        rnd.nextBytes(res);
        return res;
    }
}
