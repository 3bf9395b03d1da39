/*
 * Computes an 8-digit time-based one-time password. A time-step counter derived from the timestamp
 * is encoded as an 8-byte big-endian value and signed with HMAC-SHA512, then shortened by dynamic
 * truncation. The signing key is a hex string obtained by decrypting the caller's secret. The same
 * hex decoder turns both the counter and the key into bytes, and any decryption or crypto failure
 * yields null rather than an exception.
 */
package com.zensadex.wifire;

import com.zensadex.wifire.util.ConnectionErrors;
import com.zensadex.wifire.util.CryptoUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TotpGenerator {

    /**
     * A GeneralSecurityException from an unavailable algorithm or a rejected key propagates to
     * generateTotp, which turns it into null.
     */
    private static byte[] hmacSha512(byte[] value, String key) throws GeneralSecurityException {
        byte[] k = decodeHexKey(key);
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(k, "RAW"));
        return mac.doFinal(value);
    }

    // A "10" prefix keeps leading zeros through BigInteger; the extra first byte is dropped again.
    private static byte[] decodeHexKey(String key) {
        // Example: "00FF" becomes "1000FF", toByteArray gives [0x10, 0x00, 0xFF], and dropping the
        // first byte leaves [0x00, 0xFF] with its leading zero byte kept.
        BigInteger bi = new BigInteger("10" + key, 16);
        byte[] bytes = bi.toByteArray();
        byte[] k = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, k, 0, k.length);
        return k;
    }

    /**
     * Generates an 8-digit TOTP from the given timestamp and the encrypted TOTP secret.
     *
     * @param timestamp  time in milliseconds
     * @param totpSecret encrypted secret
     * @return the TOTP, or null if the secret could not be decrypted or used
     */
    public static String generateTotp(long timestamp, String totpSecret) {
        // Time-step counter: how many whole refresh intervals separate the timestamp from the
        // configured base time.
        long x = (timestamp - ConnectionErrors.expiryTimestamp) / ConnectionErrors.refreshIntervalMillis;
        String hexX = Long.toHexString(x).toUpperCase();
        String salt = hexX;
        // Left-pads to 16 hex digits so the counter always decodes to exactly 8 bytes, e.g. 26
        // gives "1A", then "000000000000001A".
        while (salt.length() < 16) {
            salt = "0" + salt;
        }
        byte[] saltBytes = decodeHexKey(salt);

        byte[] hmac;

        try {
            String decryptedKey = decryptKey(totpSecret);

            if (decryptedKey == null) {
                return null;
            }

            hmac = hmacSha512(saltBytes, decryptedKey);
        } catch (GeneralSecurityException gse) {
            return null;
        }

        // The offset is the low 4 bits of the last byte (0 to 15), so reading four bytes stays
        // inside the 64-byte SHA-512 MAC.
        int offset = hmac[hmac.length - 1] & 0xF;
        long truncatedHash = 0;
        for (int i = 0; i < 4; i++) {
            truncatedHash <<= 8;
            truncatedHash |= (hmac[offset + i] & 0xFF);
        }

        truncatedHash &= 0x7FFFFFFF;
        // Clearing the sign bit and taking the value modulo 10^8 keeps eight digits, e.g.
        // 0x7FFFFFFF = 2147483647 becomes 47483647.
        truncatedHash %= Math.pow(10, 8);

        String totp = Integer.toString((int) (truncatedHash));
        while (totp.length() < 8) {
            totp = "0" + totp;
        }
        return totp;
    }


    /**
     * Returns null for a null input or a failed decryption, and generateTotp passes that null on
     * to its caller.
     */
    private static String decryptKey(String encryptedKey) {
        if (encryptedKey != null) {
            CryptoUtil.CipherText cipherText = new CryptoUtil.CipherText(encryptedKey);
            try {

                return CryptoUtil.decrypt(cipherText, WiFireStore.cacheA );
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
