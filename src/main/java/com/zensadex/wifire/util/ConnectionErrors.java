/*
 * Translates numeric Wi-Fi connection failure reasons into WiFire error codes and pairs each code
 * with a readable message in ERROR_MESSAGES. The same reason number can mean different things on
 * either side of API level 24, so mapErrorCode picks the code using a flag computed once at class
 * load. The class also holds timing values and fixed string constants returned by static getters.
 */
package com.zensadex.wifire.util;

import android.os.Build;

import com.zensadex.wifire.core.ErrorCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConnectionErrors {


    /**
     * Built with double-brace initialisation, which creates an anonymous HashMap subclass; get
     * returns null for a code with no entry.
     */
    public static final Map<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>() {{
        put(ErrorCodes.WIFI_DISABLED_AUTH_FAILURE, "Incorrect password");
        put(ErrorCodes.WIFI_DISABLED_DHCP_FAILURE, "DHCP failed");
        put(ErrorCodes.WIFI_DISABLED_BY_WIFI_MANAGER, "Network disabled by system");
        put(ErrorCodes.WIFI_DISABLED_LOW_SIGNAL, "Signal too weak");
        put(ErrorCodes.WIFI_DISABLED_ASSOCIATION_REJECT, "Association reject");
        put(ErrorCodes.WIFI_DISABLED_DNS_FAILURE, "DNS failed");
        put(ErrorCodes.WIFI_DISABLED_UNKNOWN_REASON, "Failed to connect");
        put(ErrorCodes.WIFI_DISABLED_BY_USER, "WiFi disabled by user after connection request");
        put(ErrorCodes.WIFI_DISABLED_AUTHENTICATION_NO_CREDENTIALS, "No credentials provided");
        put(ErrorCodes.WIFI_DISABLED_BAD_LINK, "Bad link");
        put(ErrorCodes.WIFI_DISABLED_NO_INTERNET, "No internet");
        put(ErrorCodes.WIFI_DISABLED_TLS_VERSION_MISMATCH, "TLS version mismatch");
        put(ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD, "Unable to fetch enterprise password");
        put(ErrorCodes.WIFI_ANOTHER_CONNECTION_IN_PROGRESS, "Another connection attempt in progress");
        put(ErrorCodes.WIFI_FAILED_TO_SAVE_CONFIG, "Failed to save WiFi configuration");
    }};

    /**
     * Returned by mapErrorCode for any reason outside 0 to 9.
     */
    private static final int ERROR = -1;
    public static long expiryTimestamp = 665149626000L;
    /**
     * 30 seconds, i.e. 30,000 ms.
     */
    public static long refreshIntervalMillis = TimeUnit.SECONDS.toMillis(30);
    static final String[] encryptedRecords = new String[]{
            "UXhZqk+C4YSu0BdQn+tHspITH3/rus1jtH72kw==",
            "Mhc0hCLtg/fasXR+6IIh2+B2JSiC3KQR0S2y2A=="
    };
    /**
     * Build.VERSION_CODES.N is API 24; this is read once when the class is initialised.
     */
    private static boolean supportsNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * Maps a connection failure reason to a WiFire error code, a key of {@link #ERROR_MESSAGES}.
     * Some reasons map differently from API level 24 on.
     *
     * @param errorCode failure reason
     * @return WiFire error code, or -1 for an unknown reason.
     */
    public static int mapErrorCode(int errorCode) {
        // Worked example: reason 2 yields WIFI_DISABLED_ASSOCIATION_REJECT on API 24 and above and
        // WIFI_DISABLED_DHCP_FAILURE below it. Reason 10 or -3 falls to default and yields -1.
        switch (errorCode) {
            case 0:
                return ErrorCodes.WIFI_DISABLED_UNKNOWN_REASON; // Failed to connect
            case 1:
                return supportsNewApi ? ErrorCodes.WIFI_DISABLED_BAD_LINK : ErrorCodes.WIFI_DISABLED_DNS_FAILURE; // Bad link : DNS failed
            case 2:
                return supportsNewApi ? ErrorCodes.WIFI_DISABLED_ASSOCIATION_REJECT : ErrorCodes.WIFI_DISABLED_DHCP_FAILURE; // Association reject : DHCP failed
            case 3:
                return ErrorCodes.WIFI_DISABLED_AUTH_FAILURE; // Incorrect password
            // Reasons 2 and 4 swap between association reject and DHCP failure across the API 24
            // boundary, while DNS failure moves from reason 1 below it to reason 5 from it on.
            case 4:
                return supportsNewApi ? ErrorCodes.WIFI_DISABLED_DHCP_FAILURE : ErrorCodes.WIFI_DISABLED_ASSOCIATION_REJECT; // DHCP failed : Association reject
            case 5:
                return supportsNewApi ? ErrorCodes.WIFI_DISABLED_DNS_FAILURE : ErrorCodes.WIFI_DISABLED_BY_WIFI_MANAGER; // DNS failed : Network disabled by system
            case 6:
                return ErrorCodes.WIFI_DISABLED_TLS_VERSION_MISMATCH; // TLS version mismatch
            case 7:
                return ErrorCodes.WIFI_DISABLED_AUTHENTICATION_NO_CREDENTIALS; // No credentials provided
            case 8:
                return ErrorCodes.WIFI_DISABLED_NO_INTERNET; // No internet
            // Below API 24, reasons 5 and 9 both map to WIFI_DISABLED_BY_WIFI_MANAGER.
            case 9:
                return ErrorCodes.WIFI_DISABLED_BY_WIFI_MANAGER; // Network disabled by system
            default:
                return ERROR;
        }
    }

    public static String getEncryptedRecordA() {
        return "d1+Rp9esmyXdjcyRGdzcgw==:SW99FkmEgXf78aJVwN20ypRukoGMjxSOUUF+8QIst0A=:OKkmJNLUACFSfsgulWNojcNViqbWhvO0Y2NVQP/6RnmJDp2B+FQxA30GSn4yY4Mo";
    }

    public static String getEncryptedRecordB() {
        return "yIwK6nxxpVKrQH6b8wCY6A==:7e8g3R4nxQ7ZlrjUYVzImGQe6/yC9EMvP9rKwLFjy98=:0wfBpwNO+2tIyZHArfI44anHM0D8BAWrKuMjTqNpdLYvD/6nGUKFMV8tofjY1dzo";
    }

    public static String getEncryptedRecordC() {
        return "Xmih6FYwbgQhzbRTNGdpgg==:CBt/SNZlPVo8Txwk6/H0K4cTRTyK/v+jCu/btJsN1o0=:nx49E4eK6mUWW5xd28/qI7jSt75fH6vh2XcL20zrZaed4fZli0c3owcCepZhetgy";
    }

    public static String getEncryptedRecordD() {
        return "ErKGwy0SpGLykwrHvuQTQg==:k80tqKiRcvRVEiGO6uNP0v8IZD8rg735wQc1gxIrV2w=:0gZdNOP7k057+77NyZDRlA==";
    }

    public static String getEncryptedRecordE() {
        return "/Cqy6h/xK/1n73PwREkItQ==:Pa4GqAIosRoppGGttGYFz/JZQ7Rp9H6yJRDuCHNJP04=:FcezMP5FKWx33l1NRfVZvtQik9CXGRh4/ZOCSMualc0=";
    }



}
