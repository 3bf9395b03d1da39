package com.zensadex.wildfire.models;

/**
 * An installed app as FirewallDB stores it: package name, label and Linux uid, plus whether the
 * firewall blocks it.
 */
public class AppItem {
    String appPackage;
    String appName;
    int uid;
    boolean blocked;

    public AppItem() {

    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
