package com.zensadex.wifire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.cache.MultiHotSpotCache;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.AutoLoginListener;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;
import com.zensadex.wifire.interfaces.WaniListener;
import com.zensadex.wifire.interfaces.WisprListener;
import com.zensadex.wifire.models.CaptiveConfig;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wifire.services.LocationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static entry points for the library. Each public method checks its preconditions, then hands off
 * to WifiConnector, UserSession, WiFireStore, WisprService or WaniService.
 */
public class WiFireMaster {

    /**
     * Only one pending prime login or logout listener is kept. It is cleared after its first
     * callback, so each result reaches the caller once.
     */
    private static OnCompletionListener primeLoginListener;
    private static OnCompletionListener primeLogoutListener;

    /**
     * Key in the data map passed to onLoginComplete after a WANI success. Its value is the message
     * from WaniService.
     */
    public static final String EXTRA_PAYMENT_URL = "WANI_PAYMENT_URL";

    /**
     * Connects to the given hotspot. User details must be set and no other connection attempt may be
     * in progress.
     *
     * @param context     Context object.
     * @param hotSpot     Hotspot object with SSID.
     * @param scanResult  Scan result for the hotspot.
     * @param listener    A connection listener for callbacks; only stored if non-null.
     * @throws WiFireInitException If user details are missing, another connection attempt is in progress,
     *                             WiFi settings cannot be changed or the hotspot is invalid.
     */
    public static void connectToNetwork(Context context, WiFiNetwork hotSpot, ScanResult scanResult, ConnectionListener listener) throws WiFireInitException {
        WiFire.getInstance(); // Make sure the WiFire instance exists

        if(!UserSession.hasUserDetails(context))
            throw new WiFireInitException("User details not provided", ErrorCodes.USER_NOT_SET);

        // A non-null WiFire.connectionListener marks an attempt in progress. This check therefore
        // has to run before the new listener is stored below.
        if(WiFire.connectionListener != null)
            throw new WiFireInitException("Another connection attempt in progress", ErrorCodes.WIFI_ANOTHER_CONNECTION_IN_PROGRESS);

        // WiFi is switched on before the hotspot is validated, so a call with an invalid hotspot
        // can still turn WiFi on.
        if(!WifiConnector.enableWifi(context))
            throw new WiFireInitException("Cannot change WiFi settings", ErrorCodes.WIFI_CHANGE_PERMISSION_DENIED);

        if(hotSpot == null || hotSpot.getSsid() == null)
            throw new WiFireInitException("Invalid hotspot");


        // A null listener is never stored, so a call without one does not block later attempts
        // through the check above.
        if(listener != null)
            WiFire.connectionListener = listener;

        WifiConnector.connectWithScanResult(context, hotSpot, scanResult);
    }

    /**
     * Checks whether the network is supported, in case the regex is fetched remotely.
     * @param ssid SSID of the network.
     * @param customSsidRegex Regex to check the SSID against.
     * @return true if the network is supported.
     */
    public static boolean isRegexSupportedNetwork(String ssid, String customSsidRegex){
        return WifiConnector.hasValidCredentials(ssid, customSsidRegex);
    }

    /**
     * Get the WiFiRE username value for the current user.
     *
     * @param context Context object.
     * @return WiFiRE username.
     */
    public static String getWiFireUserId(Context context){
        return UserSession.getWifireUsername(context);
    }

    /**
     * Fetch the user's WiFiRE password. The password is returned in the {@link RadiusPasswordListener}
     * passed as an argument to the method.
     *
     * @param context Context object.
     * @param listener Callback to be returned.
     */
    public static void getWiFirePassword(Context context, RadiusPasswordListener listener){
        UserSession.fetchRadiusPassword(context, listener);
    }

    /**
     * Reset the WiFire password.
     *
     * @param context Context object.
     * @param listener Listener object to respond with a WiFireException or a success message.
     */
    public static void resetWiFirePassword(Context context, RadiusPasswordListener listener){
        UserSession.requestPasswordReset(context, listener);
    }

    /**
     * The version number of the most recently fetched login engine configs.
     * @param context Context object.
     * @return version number.
     */
    public static long getLoginEngineVersion(Context context){
        return WiFireStore.getLoginConfig(context).getVersion();
    }

    /**
     * Forces an update of the login engine configs.
     */
    public static void forceLoginEngineUpdate(Context context, OnCompletionListener completionListener){
        WiFireStore.checkLoginEngine(context, true, completionListener);
    }

    /**
     * Get all hotspots held in the local cache. For a geo-fenced lookup, use
     * {@link #getHotspotsInGeoRadius(double, double, HotSpotListener)}.
     *
     * @param context Context object.
     * @param callback Callback to return the hotspots on the main thread.
     */
    public static void getHotspotsInGeoRadius(final Context context, final HotSpotListener callback){

        // Walks the cache on a background thread and posts the list back through the main looper.
        // The callback always runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<WiFireHotspot> hotSpots = new ArrayList<>();

                // Every network from every set in the cache snapshot is flattened into one list.
                // Networks that appear in several sets are not de-duplicated.
                Iterator<HashSet<WiFiNetwork>> iterator = MultiHotSpotCache.getInstance(context).snapshot().values().iterator();

                while(iterator.hasNext()){
                    HashSet<WiFiNetwork> singleSet = iterator.next();
                    for(WiFiNetwork item: singleSet){
                        // Cached entries carry no live scan, so the level is -1. The label is null
                        // for SSIDs without an entry in ssidLabels.
                        WiFireHotspot wiFireHotspot = new WiFireHotspot(item, -1, WiFireStore.ssidLabels.get(item.getSsid()));
                        hotSpots.add(wiFireHotspot);
                    }

                }
                // With a null callback the cache is still walked and the list is discarded.
                if(callback != null){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScanComplete(hotSpots);
                        }
                    });
                }

            }
        }).start();


    }

    /**
     * Finds hotspots near the given point and loads each one's record. The callback fires once,
     * after every key collected before the query became ready has either loaded or failed.
     */
    public static void getHotspotsInGeoRadius(double latitude, double longitude, final HotSpotListener callback){

        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<WiFireHotspot> hotspots = new ArrayList<>();
        // A one-element array lets the anonymous listeners increment a counter that they capture
        // as final.
        final int[] failures = {0};

        GeoLocation geoLocation = new GeoLocation(latitude, longitude);
        final GeoFire geoFire = new GeoFire(WiFireStore.hotspotsRef);
        // GeoFire takes the radius in kilometres, so this searches 3 km around the point.
        final GeoQuery geoQuery = geoFire.queryAtLocation(geoLocation, 3);

        GeoQueryEventListener listener = new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // Only collects keys. Records are fetched in onGeoQueryReady, once the initial set
                // of keys is known.
                keys.add(key);
            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                // Issues one single-value read per key. Reads may finish in any order, so
                // completion is decided by counting results, not by which key finishes last.
                // With no keys there is nothing to read, so the empty list is delivered at once.
                if(keys.isEmpty() && callback != null){
                    callback.onScanComplete(hotspots);
                    geoQuery.removeAllListeners();
                }
                for(String key: keys){
                    DatabaseReference hotSpotReference = WiFireStore.hotspotsRef.child(key);
                    hotSpotReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot != null){
                                WiFiNetwork hotspot = dataSnapshot.getValue(WiFiNetwork.class);
                                WiFireHotspot wiFireHotspot = new WiFireHotspot(hotspot, -1, WiFireStore.ssidLabels.get(hotspot.getSsid()));
                                hotspots.add(wiFireHotspot);
                                // Example: with 5 keys, 3 loaded and 2 cancelled gives 3 + 2 == 5,
                                // and the callback fires.
                                int doneCount = hotspots.size();
                                // Complete once every key has either loaded or failed
                                if(doneCount + failures[0] == keys.size()){

                                    if(callback != null){
                                        callback.onScanComplete(hotspots);
                                        // Removing the listeners after delivery stops further
                                        // query events from reaching this listener.
                                        geoQuery.removeAllListeners();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read still counts toward completion, so one failure does
                            // not stall the callback. Failures are not reported; the list is just
                            // shorter.
                            failures[0]++;
                            if(hotspots.size() + failures[0] == keys.size() && callback != null){
                                callback.onScanComplete(hotspots);
                                geoQuery.removeAllListeners();
                            }
                        }
                    });
                }
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // On a query error the callback receives whatever was collected so far.
                if(callback != null){
                    callback.onScanComplete(hotspots);
                    geoQuery.removeAllListeners();
                }
            }
        };

        geoQuery.addGeoQueryEventListener(listener);
    }

    /**
     * Stores the flag in WiFire.syncActive and in default preferences under "offline_mode".
     * Enabling offline mode stops both services; disabling it does not restart them here.
     */
    public static void forceOfflineMode(Context context, boolean offline){
        WiFire.syncActive = offline;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("offline_mode", offline).apply();

        if(offline){
            // Cancel location provider
            context.stopService(new Intent(context, LocationProvider.class));
            context.stopService(new Intent(context, HotSpotService.class));
        }
    }


    /**
     * Call this method to add specific hotspot regexes to detect auth capable networks.
     *
     * @param regexes Regex string
     */
    public static void setCustomRegexPatterns(String... regexes){
        // Replaces the existing configs instead of appending to them. Calling with no arguments
        // leaves an empty list.
        AutoLoginManager.captiveConfigs = new ArrayList<>();

        for(String regex: regexes){
            CaptiveConfig captiveConfig = new CaptiveConfig();
            captiveConfig.setSsidRegex(regex);
            AutoLoginManager.captiveConfigs.add(captiveConfig);
        }
    }


    /**
     * Reports whether the current WiFi connection is metered, as judged by WifiConnector.
     */
    public static boolean isMobileHotspot(Context context){

        return WifiConnector.isOnMeteredWifi(context);
    }

    /**
     * Chooses one of three login paths. WANI is used when requested or when the current SSID is a
     * WANI network. WISPR is used when requested and the session qualifies as prime. Otherwise
     * WiFireAutoLogin is started for a result. loginListener is called directly, so it must be
     * non-null.
     */
    public static void startAutomaticLogin(Activity activity, final AutoLoginListener.LoginType loginType, HotSpot hotspot, final AutoLoginListener loginListener){
        WiFireException authError = NetworkChecks.checkAuthenticated(activity);

        if(authError != null){
            loginListener.onLoginComplete(authError, AutoLoginListener.LoginType.GENERIC, null);

            return;
        }

        // Stored globally so the WANI and WISPR callbacks report through it. Those paths clear it
        // after reporting; the generic path leaves it set.
        WiFire.autoLoginListener = loginListener;

        final SharedPreferences primeSessionPreferences = WiFire.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);

        String ssid = WifiConnector.getCurrentSsid(activity);
        // Detecting a WANI SSID overrides the requested type, so even a WISPR request takes the
        // WANI path on such a network.
        boolean isWaniNetwork = ssid != null ? isWaniNetwork(ssid) : false;

        if(loginType.equals(AutoLoginListener.LoginType.WANI) || isWaniNetwork){
            loginListener.onLoginStarted(true, AutoLoginListener.LoginType.WANI);
            // cpUrl is null when there is no hotspot or it has no WANI object.
            final String cpUrl = hotspot != null && hotspot.getWaniObject() != null ? hotspot.getWaniObject().get("cpUrl") : null;

            WaniService.startLogin(activity, cpUrl, new WaniListener() {
                @Override
                public void onSuccess(WaniAction action, String message) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put(EXTRA_PAYMENT_URL, message);
                    WiFire.autoLoginListener.onLoginComplete(null, AutoLoginListener.LoginType.WANI, data);
                    WiFire.autoLoginListener = null;
                }

                @Override
                public void onFailure(WiFireException exception, WaniAction action) {
                    WiFire.autoLoginListener.onLoginComplete(exception, AutoLoginListener.LoginType.WANI, null);
                    WiFire.autoLoginListener = null;
                }
            });
        }
        else if(loginType.equals(AutoLoginListener.LoginType.WISPR) && isPrimeLoginSession(activity)){
            loginListener.onLoginStarted(true, AutoLoginListener.LoginType.WISPR);
            // "prime_session_status" is set to true before login starts. It is reset to false only
            // on failure or when the generic path is taken.
            primeSessionPreferences.edit().putBoolean("prime_session_status", true).apply();
            WisprService.login(activity, new WisprListener() {
                @Override
                public void onSuccess(WisprAction action) {
                    WiFire.autoLoginListener.onLoginComplete(null, AutoLoginListener.LoginType.WISPR, null);
                    WiFire.autoLoginListener = null;
                }

                @Override
                public void onFailure(WiFireException exception, WisprAction action) {
                    WiFire.autoLoginListener.onLoginComplete(exception, AutoLoginListener.LoginType.WISPR, null);
                    WiFire.autoLoginListener = null;
                    primeSessionPreferences.edit().putBoolean("prime_session_status", false).apply();
                }
            });
        }
        else{
            loginListener.onLoginStarted(false, AutoLoginListener.LoginType.GENERIC);
            primeSessionPreferences.edit().putBoolean("prime_session_status", false).apply();
            Intent intent = new Intent(activity, WiFireAutoLogin.class);
            intent.putExtra("hotspot", hotspot);
            // The outcome arrives in the activity's onActivityResult under request code 2001.
            activity.startActivityForResult(intent, WiFire.CAPTIVE_LOGIN_REQUEST);
        }
    }

    /**
     * Login to a prime session. Automatically checks if this action is allowed.
     *
     * @param context Context object.
     * @param onCompletionListener Listener notified with null on success or the exception on failure.
     */
    public static void primeLogin(Context context, OnCompletionListener onCompletionListener){
        // Both checks run before either is reported. An authentication error takes precedence over
        // an eligibility error.
        WiFireException authError = NetworkChecks.checkAuthenticated(context);
        WiFireException eligibilityError = NetworkChecks.checkPrimeEligibility(context);
        if(authError != null){
            if(onCompletionListener != null)
                onCompletionListener.onComplete(authError);
            return;
        }
        if(eligibilityError != null){
            if(onCompletionListener != null)
                onCompletionListener.onComplete(eligibilityError);
            return;
        }

        // A second call before the first completes replaces this listener. Only the latest
        // listener receives the result.
        primeLoginListener = onCompletionListener;

        WisprService.login(context, new WisprListener() {
            @Override
            public void onSuccess(WisprAction action) {
                if(primeLoginListener != null){
                    primeLoginListener.onComplete(null);
                    primeLoginListener = null;
                }
            }

            @Override
            public void onFailure(WiFireException exception, WisprAction action) {
                if(primeLoginListener != null){
                    primeLoginListener.onComplete(exception);
                    primeLoginListener = null;
                }
            }
        });
    }

    /**
     * Logout of a prime session. Automatically checks if this action is allowed.
     *
     * @param context Context object.
     * @param onCompletionListener Listener notified with null on success or the exception on failure.
     */
    public static void primeLogout(Context context, OnCompletionListener onCompletionListener){
        WiFireException authError = NetworkChecks.checkAuthenticated(context);
        WiFireException eligibilityError = NetworkChecks.checkPrimeEligibility(context);
        if(authError != null){
            if(onCompletionListener != null)
                onCompletionListener.onComplete(authError);
            return;
        }
        if(eligibilityError != null){
            if(onCompletionListener != null)
                onCompletionListener.onComplete(eligibilityError);
            return;
        }

        primeLogoutListener = onCompletionListener;

        WisprService.logout(context, new WisprListener() {
            @Override
            public void onSuccess(WisprAction action) {
                if(primeLogoutListener != null){
                    primeLogoutListener.onComplete(null);
                    primeLogoutListener = null;
                }
            }

            @Override
            public void onFailure(WiFireException exception, WisprAction action) {
                if(primeLogoutListener != null){
                    primeLogoutListener.onComplete(exception);
                    primeLogoutListener = null;
                }
            }
        });
    }

    /**
     * A prime session requires both a prime user and a current SSID that AutoLoginManager accepts
     * as prime. A missing SSID means not prime.
     */
    private static boolean isPrimeLoginSession(Context context){
        boolean isPrimeUser = UserSession.isPrimeUser(context);
        String ssid = WifiConnector.getCurrentSsid(context);
        String redirectUrl = WiFireReceiver.getCurrentRedirectUrl(context);
        boolean isPrimeNetwork = ssid != null ? AutoLoginManager.isPrimeSsid(ssid, redirectUrl) : false;

        return isPrimeUser && isPrimeNetwork;
    }

    public static boolean isPrimeNetwork(String ssid){
        String redirectUrl = null;

        // The redirect URL from the last probe is used only when that probe was for this SSID.
        // Otherwise null is passed.
        if(WiFireReceiver.lastProbeResult != null && WiFireReceiver.lastProbeResult.getSsid().equals(ssid)){
            redirectUrl = WiFireReceiver.lastProbeResult.getRedirectUrl();
        }

        return AutoLoginManager.isPrimeSsid(ssid, redirectUrl);
    }

    public static boolean isWaniNetwork(String ssid){
        String redirectUrl = null;

        if(WiFireReceiver.lastProbeResult != null && WiFireReceiver.lastProbeResult.getSsid().equals(ssid)){
            redirectUrl = WiFireReceiver.lastProbeResult.getRedirectUrl();
        }

        return AutoLoginManager.isWaniSsid(ssid, redirectUrl);
    }
}
