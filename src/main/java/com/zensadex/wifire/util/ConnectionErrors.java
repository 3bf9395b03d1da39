package com.zensadex.wifire.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Translates connection failure reasons into WiFire error codes 100 to 114, each with a readable
 * message.
 */
public class ConnectionErrors {


    /**
     * Keys are WiFire codes produced by mapErrorCode, not raw failure reasons. The double-brace
     * initializer creates an anonymous HashMap subclass.
     */
    public static final Map<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>() {{
        put(103, "Incorrect password");
        put(102, "DHCP failed");
        put(105, "Network disabled by system");
        put(106, "Signal too weak");
        put(104, "Association reject");
        put(101, "DNS failed");
        put(100, "Failed to connect");
        put(108, "WiFi disabled by user after connection request");
        put(112, "No credentials provided");
        put(110, "Bad link");
        put(113, "No internet");
        put(111, "TLS version mismatch");
        put(107, "Unable to fetch enterprise password");
        put(109, "Another connection attempt in progress");
        put(114, "Failed to save WiFi configuration");
    }};

    private static final int ERROR = -1;
    public static long expiryTimestamp = 665149626000L;
    public static long refreshIntervalMillis = TimeUnit.SECONDS.toMillis(30);
    static final String[] encryptedRecords = new String[]{
            "UXhZqk+C4YSu0BdQn+tHspITH3/rus1jtH72kw==",
            "Mhc0hCLtg/fasXR+6IIh2+B2JSiC3KQR0S2y2A=="
    };
    /**
     * This is evaluated once, at class load, and selects the API 24+ branch in mapErrorCode.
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
        // Reasons 1, 2, 4 and 5 map differently by API level. For example, reason 4 gives 102 on
        // API 24+ but 104 below. Reasons outside 0 to 9 give -1, which has no ERROR_MESSAGES
        // entry, so looking up its message yields null.
        switch (errorCode) {
            case 0:
                return 100; // Failed to connect
            case 1:
                return supportsNewApi ? 110 : 101; // Bad link : DNS failed
            case 2:
                return supportsNewApi ? 104 : 102; // Association reject : DHCP failed
            case 3:
                return 103; // Incorrect password
            case 4:
                return supportsNewApi ? 102 : 104; // DHCP failed : Association reject
            case 5:
                return supportsNewApi ? 101 : 105; // DNS failed : Network disabled by system
            case 6:
                return 111; // TLS version mismatch
            case 7:
                return 112; // No credentials provided
            case 8:
                return 113; // No internet
            case 9:
                return 105; // Network disabled by system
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
