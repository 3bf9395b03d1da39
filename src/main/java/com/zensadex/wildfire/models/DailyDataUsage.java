/*
 * Holds one day's date with its mobile and WiFi usage, all as strings, and can be passed between
 * components as a Parcelable.
 */
package com.zensadex.wildfire.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DailyDataUsage implements Parcelable {
    String date;
    String mobileUsage;
    String wifiUsage;

    public static final Creator<DailyDataUsage> CREATOR = new Creator<DailyDataUsage>() {
        @Override
        public DailyDataUsage createFromParcel(Parcel in) {
            return new DailyDataUsage(in);
        }

        @Override
        public DailyDataUsage[] newArray(int size) {
            return new DailyDataUsage[size];
        }
    };

    /**
     * Reads the three strings in the order writeToParcel writes them: date, mobileUsage,
     * wifiUsage. Changing one order without the other swaps the fields.
     */
    protected DailyDataUsage(Parcel in) {
        date = in.readString();
        mobileUsage = in.readString();
        wifiUsage = in.readString();
    }

    public DailyDataUsage() {

    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMobileUsage() {
        return mobileUsage;
    }

    public void setMobileUsage(String mobileUsage) {
        this.mobileUsage = mobileUsage;
    }

    public String getWifiUsage() {
        return wifiUsage;
    }

    public void setWifiUsage(String wifiUsage) {
        this.wifiUsage = wifiUsage;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is unused; null strings are written and read back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(date);
        parcel.writeString(mobileUsage);
        parcel.writeString(wifiUsage);
    }
}
