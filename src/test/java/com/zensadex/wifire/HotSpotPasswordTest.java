/*
 * Checks the password round trip of HotSpot and WiFiNetwork through CryptoUtil.
 * encryptAndStorePassword keeps only ciphertext in the password field and fetchPlaintextPassword
 * reads it back. Ciphertext made under other keys, or read with the static WiFireStore.cacheA
 * replaced, comes back as null rather than as an exception.
 */
package com.zensadex.wifire;

import android.util.Base64;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wifire.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HotSpotPasswordTest {

    /**
     * Builds a key string as two NO_WRAP Base64 parts joined by a colon: a 16-byte AES key and a
     * 32-byte HMAC key. Both are fresh random bytes on each call, so they cannot be the keys the
     * SDK reads with.
     */
    private static String randomKeys() {
        byte[] aesKey = new byte[16];
        byte[] hmacKey = new byte[32];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(hmacKey);
        return Base64.encodeToString(aesKey, Base64.NO_WRAP) + ":" + Base64.encodeToString(hmacKey, Base64.NO_WRAP);
    }

    @Test
    public void passwordStoredWithItsKeyIsReadBack() {
        HotSpot hotSpot = new HotSpot();
        hotSpot.encryptAndStorePassword("cafe-wifi-2024");

        // The stored field must not hold the plaintext; the next assertion shows the round trip
        // still recovers it.
        assertNotEquals("cafe-wifi-2024", hotSpot.getPassword());
        assertEquals("cafe-wifi-2024", hotSpot.fetchPlaintextPassword());
    }

    @Test
    public void passwordStoredWithAnotherKeyReadsAsNull() throws Exception {
        HotSpot hotSpot = new HotSpot();
        // Encrypts with freshly generated keys and stores the result's string form directly,
        // bypassing encryptAndStorePassword, so the read uses keys that did not produce it.
        hotSpot.setPassword(CryptoUtil.encrypt("cafe-wifi-2024", new CryptoUtil.ConfigEntry(randomKeys())).toString());

        assertNull(hotSpot.fetchPlaintextPassword());
    }

    @Test
    public void blankSdkKeyIsAcceptedAndDecryptsNothing() throws Exception {
        // Replaces the static WiFireStore.cacheA with a ConfigEntry built from an empty string;
        // the test expects building it not to throw and the read below to give null.
        WiFireStore.cacheA = new CryptoUtil.ConfigEntry("");
        WiFiNetwork network = new WiFiNetwork();
        network.setPassword(CryptoUtil.encrypt("cafe-wifi-2024", new CryptoUtil.ConfigEntry(randomKeys())).toString());

        assertNull(network.fetchPlaintextPassword());
    }
}
