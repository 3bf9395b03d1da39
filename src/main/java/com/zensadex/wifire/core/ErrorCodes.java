/*
 * Defines the integer error codes shared across the library, grouped into numeric bands. General
 * setup failures sit in 11 to 41, captive portal login in 42 to 47, WISPr in 51 to 55 and WANI in
 * 61 to 66. WiFi connection failures start at 100, and -1 marks an unknown error.
 */
package com.zensadex.wifire.core;

public class ErrorCodes {

    /**
     * -1 is the only negative code, so it lies outside every band and cannot collide with a
     * specific failure.
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * Invalid API Key
     */
    public static final int INVALID_API_KEY = 11;
    /**
     * The app is not authenticated yet
     */
    public static final int APP_UNAUTHENTICATED = 22;
    /**
     * WiFi is disabled in this device
     */
    public static final int WIFI_DISABLED = 33;
    /**
     * The location service is disabled on the user's device
     */
    public static final int LOCATION_DISABLED = 34;
    /**
     * Sits next to the location-disabled code, so all location problems fall within 34 to 35.
     */
    public static final int LOCATION_PERMISSION_DENIED = 35;
    /**
     * Invalid Sync Radius set
     */
    public static final int INVALID_SYNC_RADIUS = 36;
    /**
     * User not set
     */
    public static final int USER_NOT_SET = 41;

    // CaptivePortal login error codes
    public static final int CAPTIVE_LOGIN_ERROR_NO_WIFI = 42;
    public static final int CAPTIVE_LOGIN_ERROR_NO_RESPONSE = 43;
    public static final int CAPTIVE_LOGIN_ERROR_UNKNOWN = 44;
    public static final int SMS_PERMISSION_DENIED = 45;
    public static final int CAPTIVE_LOGIN_ERROR_HAS_INTERNET_ACCESS = 46;
    public static final int INTERNET_NOT_AVAILABLE = 47;
    // Wispr error codes
    public static final int WISPR_SERVER_ERROR = 51;
    public static final int WISPR_INVALID_NETWORK = 52;
    public static final int WISPR_NOT_LOGGED_IN = 53;
    public static final int WISPR_TIMEOUT = 54;
    public static final int WISPR_UNEXPECTED_RESPONSE = 55;
    // Wani error codes
    public static final int WANI_INVALID_NETWORK = 61;
    public static final int WANI_UNEXPECTED_RESPONSE = 62;
    public static final int WANI_NULL_RESPONSE = 64;
    public static final int WANI_TOKEN_FAILED = 65;
    public static final int WANI_INVALID_CP_URL = 66;
    // WiFi error codes
    public static final int WIFI_DISABLED_UNKNOWN_REASON = 100;
    public static final int WIFI_DISABLED_DNS_FAILURE = 101;
    public static final int WIFI_DISABLED_DHCP_FAILURE = 102;
    public static final int WIFI_DISABLED_AUTH_FAILURE = 103;
    public static final int WIFI_DISABLED_ASSOCIATION_REJECT = 104;
    public static final int WIFI_DISABLED_BY_WIFI_MANAGER = 105;
    public static final int WIFI_DISABLED_LOW_SIGNAL = 106;
    public static final int WIFI_COULD_NOT_FETCH_EAP_PASSWORD = 107;
    public static final int WIFI_DISABLED_BY_USER = 108;
    public static final int WIFI_ANOTHER_CONNECTION_IN_PROGRESS = 109;
    public static final int WIFI_DISABLED_BAD_LINK = 110;
    public static final int WIFI_DISABLED_TLS_VERSION_MISMATCH = 111;
    public static final int WIFI_DISABLED_AUTHENTICATION_NO_CREDENTIALS = 112;
    public static final int WIFI_DISABLED_NO_INTERNET = 113;
    public static final int WIFI_FAILED_TO_SAVE_CONFIG = 114;
    public static final int WIFI_CHANGE_PERMISSION_DENIED = 115;
}
