/*
 * Bean describing one captive-portal configuration record, filled by Firebase Realtime Database
 * through its implicit no-argument constructor and the getter and setter pairs below. Because of
 * @IgnoreExtraProperties, keys in the stored data that match no property are ignored rather than
 * reported.
 */
package com.zensadex.wifire.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CaptiveConfig {
    private String connectivityCheckUrl;
    private String provider;
    /**
     * Both flags start false, so a record that never sets them reads as false.
     */
    private boolean prime = false;
    private boolean wani = false;
    private String ssidRegex;
    private String urlRegex;
    private String cpUrl;

    public String getConnectivityCheckUrl() {
        return connectivityCheckUrl;
    }

    public void setConnectivityCheckUrl(String connectivityCheckUrl) {
        this.connectivityCheckUrl = connectivityCheckUrl;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getSsidRegex() {
        return ssidRegex;
    }

    public void setSsidRegex(String ssidRegex) {
        this.ssidRegex = ssidRegex;
    }

    public String getUrlRegex() {
        return urlRegex;
    }

    public void setUrlRegex(String urlRegex) {
        this.urlRegex = urlRegex;
    }

    public boolean isPrime() {
        return prime;
    }

    public void setPrime(boolean prime) {
        this.prime = prime;
    }

    public boolean isWani() {
        return wani;
    }

    public void setWani(boolean wani) {
        this.wani = wani;
    }

    public String getCpUrl() {
        return cpUrl;
    }

    public void setCpUrl(String cpUrl) {
        this.cpUrl = cpUrl;
    }
}
