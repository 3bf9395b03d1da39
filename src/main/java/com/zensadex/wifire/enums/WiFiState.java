package com.zensadex.wifire.enums;

/**
 * State of the current connection as found by the connectivity probe.
 */
public enum WiFiState {
    NO_WIFI, WIFI_LOCAL, WIFI_INTERNET, WIFI_CAPTIVE_PORTAL, CHECKING_CONNECTIVITY
}
