package com.zensadex.wildfire.models;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * The details of a Google place kept for a hotspot. The setters take the Places API types and
 * keep them as plain strings, so a missing value stays null.
 */
public class HSPlace {
    String id;
    String name;
    String address;
    String phone;
    String website;
    LatLng latLng;
    boolean openNow;
    String closeTime;

    public HSPlace() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(CharSequence name) {
        this.name = name != null ? name.toString() : null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(CharSequence address) {
        this.address = address != null ? address.toString() : null;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(CharSequence phone) {
        this.phone = phone != null ? phone.toString() : null;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(Uri website) {
        this.website = website != null ? website.toString() : null;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public boolean isOpenNow() {
        return openNow;
    }

    /**
     * Closing time as "HHMM", e.g. "2130"; null when unknown.
     */
    public String getCloseTime() {
        return closeTime;
    }
}
