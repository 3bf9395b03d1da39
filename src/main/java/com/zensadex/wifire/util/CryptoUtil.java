/*
 * Encrypts strings with AES-CBC under a random IV, then MACs IV and cipher text with HMAC-SHA256;
 * decryption checks that MAC before running the cipher. ConfigEntry parses the key pair and
 * CipherText the colon-joined form, while decryptWithKey splits one hex string at fixed offsets
 * and reuses decrypt. Every public operation first calls checkKeys, so an entry whose keys failed
 * to parse turns into InvalidKeyException.
 */
package com.zensadex.wifire.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over IV and cipher text. Keys are held as the base64
 * text "aesKey:hmacKey" and cipher texts as the base64 text "iv:mac:cipher".
 */
public class CryptoUtil {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int IV_LENGTH_BYTES = 16;
    /**
     * HMAC-SHA256 output is 32 bytes, and the hex layout puts this many MAC bytes right after the
     * 16 IV bytes.
     */
    private static final int MAC_LENGTH_BYTES = 32;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /**
     * The two keys, read from "aesKey:hmacKey". A blank or malformed text gives an entry without
     * keys: it is accepted here, and every encryption or decryption with it then fails.
     */
    public static class ConfigEntry {
        private SecretKey confidentialityKey;
        private SecretKey integrityKey;

        public ConfigEntry(String keys) {
            // The base64 alphabet has no colon, so the split finds only the separator; one, three
            // or more parts leave both keys null.
            String[] parts = keys != null ? keys.split(":") : new String[0];
            if (parts.length == 2) {
                try {
                    byte[] aesKey = Base64.decode(parts[0], BASE64_FLAGS);
                    byte[] hmacKey = Base64.decode(parts[1], BASE64_FLAGS);
                    // Both keys are set together or not at all. Here lengths are only checked for
                    // being non-empty; an AES key that is not 16, 24 or 32 bytes is rejected later
                    // by Cipher.init.
                    if (aesKey.length > 0 && hmacKey.length > 0) {
                        confidentialityKey = new SecretKeySpec(aesKey, CIPHER);
                        integrityKey = new SecretKeySpec(hmacKey, HMAC_ALGORITHM);
                    }
                } catch (IllegalArgumentException e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * IV, MAC and cipher text, read from and written as "iv:mac:cipher". A malformed text is kept
     * as an empty cipher text that fails to decrypt.
     */
    public static class CipherText {
        private byte[] iv;
        private byte[] mac;
        private byte[] cipherText;

        CipherText(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        public CipherText(String ivMacCipher) {
            String[] parts = ivMacCipher != null ? ivMacCipher.split(":") : new String[0];
            if (parts.length == 3) {
                try {
                    iv = Base64.decode(parts[0], BASE64_FLAGS);
                    mac = Base64.decode(parts[1], BASE64_FLAGS);
                    cipherText = Base64.decode(parts[2], BASE64_FLAGS);
                } catch (IllegalArgumentException e) {
                    // A null IV is enough to make decrypt throw "Malformed cipher text", so the
                    // other fields need not be reset.
                    iv = null;
                }
            }
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, BASE64_FLAGS) + ":" + Base64.encodeToString(mac, BASE64_FLAGS)
                    + ":" + Base64.encodeToString(cipherText, BASE64_FLAGS);
        }
    }

    public static CipherText encrypt(String plainText, ConfigEntry keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        checkKeys(keys);
        byte[] iv = new byte[IV_LENGTH_BYTES];
        // A fresh random IV per call makes the same plain text encrypt differently each time. With
        // PKCS5 padding the cipher text grows to the next multiple of 16 bytes: 5 bytes become 16,
        // and 16 bytes become 32.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherText(iv, generateMac(iv, cipherText, keys.integrityKey), cipherText);
    }

    /**
     * Throws GeneralSecurityException when the keys are missing, the text is malformed or the MAC
     * does not match.
     */
    public static String decrypt(CipherText text, ConfigEntry keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        checkKeys(keys);
        if (text == null || text.iv == null || text.mac == null || text.cipherText == null) {
            throw new GeneralSecurityException("Malformed cipher text");
        }
        // The MAC is recomputed and compared before decryption, so altered text or a wrong HMAC
        // key fails here and the cipher never runs on it.
        byte[] mac = generateMac(text.iv, text.cipherText, keys.integrityKey);
        if (!MessageDigest.isEqual(mac, text.mac)) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(text.iv));
        return new String(cipher.doFinal(text.cipherText), "UTF-8");
    }

    /**
     * Decrypts a cipher text given in hex as IV, MAC and cipher bytes one after the other.
     */
    public static String decryptWithKey(String hexCipherText, ConfigEntry keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        checkKeys(keys);
        byte[] bytes = hexToBytes(hexCipherText);
        // Offsets in the hex layout are IV at 0, MAC at 16 and cipher text from 48. For example,
        // 128 hex digits give 64 bytes, leaving 16 cipher bytes; 96 digits or fewer give 48 bytes
        // or fewer and are rejected, since no cipher text would remain.
        int cipherStart = IV_LENGTH_BYTES + MAC_LENGTH_BYTES;
        if (bytes.length <= cipherStart) {
            throw new GeneralSecurityException("Malformed cipher text");
        }
        byte[] iv = new byte[IV_LENGTH_BYTES];
        byte[] mac = new byte[MAC_LENGTH_BYTES];
        byte[] cipherText = new byte[bytes.length - cipherStart];
        System.arraycopy(bytes, 0, iv, 0, iv.length);
        System.arraycopy(bytes, IV_LENGTH_BYTES, mac, 0, mac.length);
        System.arraycopy(bytes, cipherStart, cipherText, 0, cipherText.length);
        return decrypt(new CipherText(iv, mac, cipherText), keys);
    }

    private static void checkKeys(ConfigEntry keys) throws InvalidKeyException {
        if (keys == null || keys.confidentialityKey == null || keys.integrityKey == null) {
            throw new InvalidKeyException("No key");
        }
    }

    private static byte[] generateMac(byte[] iv, byte[] cipherText, SecretKey integrityKey)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        // IV first, then cipher text; encrypt and decrypt both go through here, so changing the
        // order would make every earlier text fail the check.
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static byte[] hexToBytes(String hex) throws GeneralSecurityException {
        if (hex == null || hex.length() % 2 != 0) {
            throw new GeneralSecurityException("Malformed cipher text");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new GeneralSecurityException("Malformed cipher text");
            }
            // Two hex digits make one byte, high digit first: "a3" gives (10 << 4) | 3 = 163,
            // stored as the byte -93.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
