package com.zensadex.wifire;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.models.CaptiveConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Captive-portal support for the automatic logins: the captive configs that tell which networks
 * are supported (prime, WANI, credentials) and how to probe them, the login engine scripts, and
 * the binding of the process to the Wi-Fi network while a login runs.
 */
class AutoLoginManager {

    /**
     * Loaded from captiveConfig/config, or set by WiFireMaster.setCustomRegexPatterns.
     */
    static List<CaptiveConfig> captiveConfigs = new ArrayList<>();

    private static ValueEventListener configListener;

    static void init(Context context) {
        // Firebase may have been set up before the store, from a receiver restarting sync
        if (configListener == null) {
            onFirebaseInitialized();
        }
    }

    /**
     * Keeps captiveConfigs in step with captiveConfig/config. A missing node leaves the configs
     * already held.
     */
    static void onFirebaseInitialized() {
        if (WiFireStore.captiveConfigRef == null) {
            return;
        }
        configListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    return;
                }
                List<CaptiveConfig> configs = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    CaptiveConfig config = child.getValue(CaptiveConfig.class);
                    if (config != null) {
                        configs.add(config);
                    }
                }
                captiveConfigs = configs;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                WiFireLogger.error("Failed to load captive configs");
            }
        };
        WiFireStore.captiveConfigRef.addValueEventListener(configListener);
    }

    /**
     * Called when a session with internet access starts: refreshes the captive configs used by
     * the automatic logins.
     */
    static void startAutoLogin(Context context) {
        if (WiFireStore.captiveConfigRef != null && configListener != null) {
            WiFireStore.captiveConfigRef.addListenerForSingleValueEvent(configListener);
        }
    }

    //region Captive configs

    private static boolean find(String regex, String text) {
        if (regex == null || text == null) {
            return false;
        }
        try {
            return Pattern.compile(regex).matcher(text).find();
        } catch (PatternSyntaxException e) {
            WiFireLogger.error("Invalid captive regex " + regex);
            return false;
        }
    }

    /**
     * Whether the config's SSID regex matches the SSID or its URL regex matches the redirect URL.
     */
    private static boolean matches(CaptiveConfig config, String ssid, String redirectUrl) {
        return find(config.getSsidRegex(), ssid) || find(config.getUrlRegex(), redirectUrl);
    }

    /**
     * The first config whose SSID regex matches the SSID or whose URL regex matches the redirect
     * URL, or null.
     */
    static CaptiveConfig getCaptiveConfig(String ssid, String redirectUrl) {
        for (CaptiveConfig config : new ArrayList<>(captiveConfigs)) {
            if (matches(config, ssid, redirectUrl)) {
                return config;
            }
        }
        return null;
    }

    static boolean isPrimeSsid(String ssid, String redirectUrl) {
        for (CaptiveConfig config : new ArrayList<>(captiveConfigs)) {
            if (config.isPrime() && matches(config, ssid, redirectUrl)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPrimeNetwork(String ssid, String redirectUrl) {
        return isPrimeSsid(ssid, redirectUrl);
    }

    static boolean isWaniSsid(String ssid, String redirectUrl) {
        for (CaptiveConfig config : new ArrayList<>(captiveConfigs)) {
            if (config.isWani() && matches(config, ssid, redirectUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-null when the SSID can be logged into automatically: it matches the given regex or a
     * captive config.
     */
    static CaptiveConfig getCredentials(String ssid, String customSsidRegex) {
        if (find(customSsidRegex, ssid)) {
            CaptiveConfig config = new CaptiveConfig();
            config.setSsidRegex(customSsidRegex);
            return config;
        }
        return getCaptiveConfig(ssid, null);
    }

    /**
     * The connectivity check URL of the matching config, or null to use the default.
     */
    static String getProbeUrl(String ssid, String redirectUrl) {
        for (CaptiveConfig config : new ArrayList<>(captiveConfigs)) {
            if (config.getConnectivityCheckUrl() != null
                    && matches(config, ssid, redirectUrl)) {
                return config.getConnectivityCheckUrl();
            }
        }
        return null;
    }

    static String getLoginUrl(String ssid, String redirectUrl) {
        return getProbeUrl(ssid, redirectUrl);
    }

    //endregion

    //region Login engine

    /**
     * The login engine is a JSON object of script name to script. Scripts are stored as given,
     * encrypted, and decrypted when loaded.
     */
    static void updateLoginEngine(Context context, String json, long version) throws JSONException {
        JSONObject engine = new JSONObject(json);
        HashMap<String, String> scripts = new HashMap<>();
        for (Iterator<String> iterator = engine.keys(); iterator.hasNext(); ) {
            String name = iterator.next();
            scripts.put(name, engine.getString(name));
        }
        WiFireStore.getLoginConfig(context).saveScripts(scripts, version);
    }

    static String loadScript(Context context, String name) {
        return WiFireStore.getLoginConfig(context).getScript(name);
    }

    /**
     * Script defining wifire_captive_args for the login engine: the user's details, the OTP and
     * the given arguments, which take precedence.
     */
    static String buildArgsScript(Context context, String otp, JSONObject args) {
        SharedPreferences preferences = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        String countryCode = preferences.getString("countryCode", null);
        JSONObject captiveArgs = new JSONObject();
        try {
            captiveArgs.put("PHONE_NUMBER", preferences.getString("phoneNumber", null));
            captiveArgs.put("COUNTRY_CODE", countryCode != null ? countryCode.replace("+", "") : null);
            captiveArgs.put("FULL_NAME", preferences.getString("displayName", null));
            captiveArgs.put("EMAIL", preferences.getString("email", null));
            captiveArgs.put("OS", "Android");
            captiveArgs.put("OTP", otp);
            if (args != null) {
                for (Iterator<String> iterator = args.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    captiveArgs.put(key, args.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "window.wifire_captive_args = " + captiveArgs.toString() + ";";
    }

    static String toJavascriptUrl(String js) {
        return "javascript:" + js;
    }

    static void savePage(Context context, WebView webView, String fileName) {
        webView.saveWebArchive(new File(context.getFilesDir(), fileName).getAbsolutePath());
    }

    //endregion

    //region Network binding

    /**
     * The connected Wi-Fi network, or null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static Network findCaptiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                return network;
            }
        }
        return null;
    }

    /**
     * Routes the process's traffic over the network; null undoes the binding.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static void bindToNetwork(Context context, Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    static void unbindNetwork(Context context) {
        bindToNetwork(context, null);
    }

    /**
     * Routes traffic over Wi-Fi, where the captive portal is, even when another network is the
     * default.
     */
    static void switchToWifi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bindToNetwork(context, findCaptiveNetwork(context));
        }
    }

    /**
     * Called before every probe.
     */
    static void prepareLogin(Context context) {
        switchToWifi(context);
    }

    static void onServiceStarted(Context context) {
        switchToWifi(context);
    }

    /**
     * Called once no SDK service runs and the login screen is paused.
     */
    static void onServicesStopped(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unbindNetwork(context);
        }
    }

    //endregion
}
