package com.zensadex.wildfire.models;

/**
 * One recorded captive-portal login of a network. loginData and url hold JSON-array text (the
 * recorded inputs and the page URLs they were typed on); redirectUrl is the portal's first page.
 */
public class RecordedLoginItem {
    String ssid;
    String loginData;
    String url;
    String redirectUrl;

    public RecordedLoginItem() {

    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getLoginData() {
        return loginData;
    }

    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
