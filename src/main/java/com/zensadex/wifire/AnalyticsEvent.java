/*
 * One analytics record: the constructor stamps type, time, stored user key and the device's
 * ANDROID_ID, the package-private setters add the optional details and return this so they chain,
 * and the public getters expose the fields for the database to serialise when Analytics pushes the
 * record. Lists are held as the given references, so changing a list after setting it changes the
 * record too.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;

/**
 * Model object pushed to the Firebase Database under events/<app> for each analytics event.
 */
public class AnalyticsEvent {

    /**
     * Event type stored in the record, by the action name the SDK reports.
     */
    static final HashMap<String, String> eventMap = new HashMap<String, String>() {{
        // Lookups are exact string matches on the reported action, so every space and colon in a
        // key counts; an action without an entry gets null from get.
        put("ENG : WiFire connection attempt", "connection_attempt");
        put("ENG: WiFire connection success", "connection_success");
        put("ENG: WiFire connection failure", "connection_failure");
        put("ENG: Connected to internet", "internet_connected");
        put("WANI login attempt", "wani_login_attempt");
        put("WANI login success", "wani_login_success");
        put("WANI login failure", "wani_login_failure");
        put("Captive auto-login attempt", "captive_login_attempt");
        put("Captive auto-login success", "captive_login_success");
        put("Captive login failure", "captive_login_failure");
        put("Captive provider error", "captive_provider_error");
        put("Captive retry", "captive_retry");
        put("Captive login manually", "captive_login_manual");
    }};

    String type;
    long timestamp;
    String userKey;
    String deviceId;
    String ssid;
    String wifiSecurityType;
    String log;
    String error;
    String failureType;
    List<String> captivePages;
    List<String> regexesMatched;
    List<String> screenShots;

    /**
     * The type is stored as given and is not looked up in eventMap here; the timestamp is
     * milliseconds since the epoch at construction, not at the time the record is sent.
     */
    AnalyticsEvent(Context context, String type) {
        this.type = type;
        timestamp = System.currentTimeMillis();
        userKey = UserSession.getStoredUid(context);
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Each setter returns the same object, e.g. new AnalyticsEvent(context,
     * "captive_retry").setSsid(ssid).setError(message) builds the record in one expression.
     */
    AnalyticsEvent setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getWifiSecurityType() {
        return wifiSecurityType;
    }

    AnalyticsEvent setWifiSecurityType(String wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
        return this;
    }

    public String getLog() {
        return log;
    }

    AnalyticsEvent setLog(String log) {
        this.log = log;
        return this;
    }

    public String getError() {
        return error;
    }

    AnalyticsEvent setError(String error) {
        this.error = error;
        return this;
    }

    public String getFailureType() {
        return failureType;
    }

    AnalyticsEvent setFailureType(String failureType) {
        this.failureType = failureType;
        return this;
    }

    public List<String> getCaptivePages() {
        return captivePages;
    }

    AnalyticsEvent setCaptivePages(List<String> captivePages) {
        this.captivePages = captivePages;
        return this;
    }

    public List<String> getRegexesMatched() {
        return regexesMatched;
    }

    AnalyticsEvent setRegexesMatched(List<String> regexesMatched) {
        this.regexesMatched = regexesMatched;
        return this;
    }

    public List<String> getScreenShots() {
        return screenShots;
    }

    AnalyticsEvent setScreenShots(List<String> screenShots) {
        this.screenShots = screenShots;
        return this;
    }
}
