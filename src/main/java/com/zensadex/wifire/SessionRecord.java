/*
 * Holds one WiFi session as a Firebase database record, with getters and setters that Firebase
 * uses to map fields to stored properties. Both constructors stamp the device model, OS version,
 * SDK version and log-format version, and only the context constructor adds the app version. The
 * no-argument constructor serves deserialization. Values present in the stored data then replace
 * these defaults, and unknown stored properties are ignored.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.os.Build;

import com.google.firebase.database.IgnoreExtraProperties;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object which can be pushed to the Firebase Database for tracking.
 */

@IgnoreExtraProperties
public class SessionRecord {

    String ssid;
    String deviceId;
    /**
     * Connection and disconnection times are epoch milliseconds stored as decimal strings.
     */
    String connected;
    String disconnected;
    String deviceModel;
    String osVersion;
    String geohash;
    String log;
    String bssid;
    String type;
    String appVersion;
    String hotspotKey;
    String userKey;
    String mac;
    /**
     * Latitude at index 0 and longitude at index 1 when set from a device location; empty until
     * then.
     */
    List<Double> location = new ArrayList<>();
    float locationAccuracy;
    float sessionLogVersion;
    float sdkVersion;
    double altitude;
    long dataConsumed;
    boolean prime;

    /**
     * Used when Firebase builds a record from a snapshot; with no context the app version stays
     * null.
     */
    protected SessionRecord() {
        onCreate(null);
    }

    protected SessionRecord(Context context) {
        onCreate(context);
    }

    private void onCreate(Context context) {
        // Brand and device are joined by a space; the OS version becomes "Android 30" when SDK_INT
        // is 30.
        setDeviceModel(Build.BRAND + " " + Build.DEVICE);
        setOsVersion("Android " + String.valueOf(Build.VERSION.SDK_INT));
        setSdkVersion(31.0f);
        if (context != null)
            setAppVersion(WiFireUtils.getAppVersionName(context));
        setSessionLogVersion(3.0f);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Firebase derives property names from getters, so location is stored under "l" rather than
     * "location".
     */
    public List<Double> getL() {
        return location;
    }

    public void setL(List<Double> location) {
        this.location = location;
    }

    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }

    public String getDisconnected() {
        return disconnected;
    }

    public void setDisconnected(String disconnected) {
        this.disconnected = disconnected;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public float getSessionLogVersion() {
        return sessionLogVersion;
    }

    public void setSessionLogVersion(float sessionLogVersion) {
        this.sessionLogVersion = sessionLogVersion;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * Stored under the property "g"; holds a GeoFire geohash of the coordinates in "l".
     */
    public String getG() {
        return geohash;
    }

    public void setG(String geohash) {
        this.geohash = geohash;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Holds a path of the form "hotspots/<label>" when the SSID has a known label, otherwise null.
     */
    public void setHotspotKey(String hotspotKey) {
        this.hotspotKey = hotspotKey;
    }

    public String getHotspotKey() {
        return this.hotspotKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public float getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(float sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return this.mac;
    }

    /**
     * Bytes of WiFi traffic counted between session start and end; the tracker clamps it so it is
     * never negative.
     */
    public long getDataConsumed() {
        return dataConsumed;
    }

    public void setDataConsumed(long dataConsumed) {
        this.dataConsumed = dataConsumed;
    }

    /**
     * Named getPrime, so Firebase maps it to the property "prime".
     */
    public boolean getPrime() {
        return prime;
    }

    public void setPrime(boolean primeStatus) {
        prime = primeStatus;
    }

}
