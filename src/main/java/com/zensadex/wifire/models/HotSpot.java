/*
 * Wi-Fi network record that can be passed between Android components as a Parcelable and that
 * keeps its password only in encrypted form. Every instance parses the static key string into a
 * CryptoUtil.ConfigEntry. encryptAndStorePassword uses that entry to turn plain text into the
 * stored password, and fetchPlaintextPassword uses it to reverse the step. Parcelling writes the
 * superclass state followed by the key string, and the parcel constructor reads them back in that
 * same order.
 */
package com.zensadex.wifire.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.wifire.WiFiNetwork;
import com.zensadex.wifire.util.CryptoUtil;
import com.zensadex.wifire.util.HotSpotDistanceComparator;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;

public class HotSpot extends WiFiNetwork implements Parcelable {

    /**
     * Required by Parcelable; the system uses it to rebuild single instances and arrays from a
     * parcel.
     */
    public static final Creator<HotSpot> CREATOR = new Creator<HotSpot>() {
        @Override
        public HotSpot createFromParcel(Parcel in) {
            return new HotSpot(in);
        }

        @Override
        public HotSpot[] newArray(int size) {
            return new HotSpot[size];
        }
    };
    private static String wildFireEnc = "xbHIXOaQsknr3lmq8fCfTQ==:kChXq7LpkosLvznlovCzWorDd7UjVvi/HG0PUGi5pbk=";
    private CryptoUtil.ConfigEntry encKeys = null;

    public HotSpot() {
        super.onCreate();
        encKeys = new CryptoUtil.ConfigEntry(wildFireEnc);
    }

    protected HotSpot(Parcel in) {
        super(in);
        wildFireEnc = in.readString();
        encKeys = new CryptoUtil.ConfigEntry(wildFireEnc);
    }

    /**
     * Sorts the given list in place, nearest first by HotSpotDistanceComparator, and returns that
     * same list rather than a copy.
     */
    public static ArrayList<HotSpot> distanceSort(ArrayList<HotSpot> hotSpots) {
        Collections.sort(hotSpots, new HotSpotDistanceComparator() {
            @Override
            public int compare(HotSpot h1, HotSpot h2) {
                return super.compare(h1, h2);
            }
        });
        return hotSpots;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(wildFireEnc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String fetchPlaintextPassword() {
        // Returns null both when no password is stored and when decryption throws; the exception
        // is only printed.
        if (getPassword() != null) {
            CryptoUtil.CipherText cText = new CryptoUtil.CipherText(getPassword());
            try {
                return CryptoUtil.decrypt(cText, encKeys);
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void encryptAndStorePassword(String plainTextPassword) {
        CryptoUtil.CipherText cText = null;
        // Null, empty or whitespace-only input is ignored, leaving any stored password unchanged.
        // The trim is used only for this check, so " a " is encrypted with its spaces.
        if (plainTextPassword != null && plainTextPassword.trim().length() >= 1) {
            try {
                cText = CryptoUtil.encrypt(plainTextPassword, encKeys);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            setPassword(cText.toString());
        }
    }


}
