/*
 * Serves as the public entry point of the library. It keeps static state (the app context,
 * listeners, sync flags and a single WiFire instance) and offers instance methods that check input
 * and pass work to WiFireStore, WiFiScanService, WiFiStateService, WifiConnector and UserSession.
 * initialise must be called first: it creates the instance and the store only once and starts
 * authentication, and getInstance and getContext throw until it has run. Settings such as the sync
 * running state, the network filter and the notification delay are written to the default
 * SharedPreferences, loaded lazily by whichever method needs them first. Listeners are static
 * fields read elsewhere, and a non-null connectionListener blocks a second connectToNetwork.
 */
package com.zensadex.wifire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.interfaces.AutoLoginListener;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.util.PermissionUtils;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.regex.Pattern;

public class WiFire {

    //region Variables
    static HotSpotListener hotSpotListener;
    /**
     * Set by getCurrentState and cleared by WiFiStateService after one callback; a second call
     * before the answer replaces the first listener.
     */
    static NetworkStateListener networkStateListener;
    static AutoLoginListener autoLoginListener;
    static Context context;
    /**
     * A non-null value makes connectToNetwork refuse a new attempt.
     */
    static ConnectionListener connectionListener;
    /**
     * Reset to false when the store is first created and by disableSync; nothing here sets it to
     * true.
     */
    public static boolean isSyncEnabled = false;
    static boolean syncActive = false;
    /**
     * Kept in memory alongside the "network_filter_disabled" preference, and both are updated
     * together by disableNetworkFilter.
     */
    static boolean networkFilterDisabled = false;
    protected static WiFire instance;
    private static WiFireStore store;
    /**
     * Loaded lazily by each method that writes a preference.
     */
    private SharedPreferences preferences;
    //endregion
    public static final int CAPTIVE_LOGIN_REQUEST = 2001;
    public static final int CAPTIVE_LOGIN_SUCCESS = 2002;
    public static final int CAPTIVE_LOGIN_FAILED = 2003;
    public static final int CAPTIVE_LOGIN_CANCELLED = 2004;
    public static final int CAPTIVE_LOGIN_NETWORK_FAILURE = 2005;

    protected WiFire(Context context) {
        // The context goes into a static field shared by every static and instance method.
        WiFire.context = context;
    }

    public static void initialise(Context context, String appId, AuthListener listener) {
        // Repeated calls keep the first instance, and so the first context; a later context
        // argument is ignored.
        if (instance == null) {
            instance = new WiFire(context);
        }

        // Sync is reset to off only when the store is first created, not on repeated initialise
        // calls.
        if (store == null) {
            store = new WiFireStore(context);
            isSyncEnabled = false;
        }

        // Authentication runs on every call, including repeated ones.
        WiFireStore.authenticate(appId, listener);
    }

    public static void initialise(Context context, String appId) {
        initialise(context, appId, null);
    }

    public static WiFire getInstance() throws WiFireException {
        if (instance == null) {
            throw new WiFireException("Please initialise WiFire before calling getInstance", ErrorCodes.APP_UNAUTHENTICATED);
        }
        return instance;
    }

    public static Context getContext() {
        if (instance == null) {
            // This method has no throws clause, so WiFireException must be an unchecked exception
            // for this to compile.
            throw new WiFireException("WiFire has not been initialised", ErrorCodes.APP_UNAUTHENTICATED);
        }
        return context;
    }

    public void enableSync(WiFireErrorListener errorListener) {
        enableSync(HotSpotService.SYNC_RADIUS_DEFAULT, errorListener);
    }

    /**
     * The checks run in a fixed order; the first one that fails goes to errorListener and sync
     * does not start.
     */
    public void enableSync(int radius, WiFireErrorListener errorListener) {

        //make sure we are properly authenticated before starting the scan sync
        if (!WiFireStore.isLoggedIn()) {
            WiFireException exception = new WiFireException("WiFire is unauthenticated", ErrorCodes.APP_UNAUTHENTICATED);
            WiFireUtils.notifyError(exception, errorListener);
            return;
        }

        //check if the user has granted the location permission to the app
        if (!PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context)) {
            WiFireException exception = new WiFireException("Location permission denied", ErrorCodes.LOCATION_PERMISSION_DENIED);
            WiFireUtils.notifyError(exception, errorListener);
            return;
        }

        //check if location is enabled
        if (!WiFireUtils.isLocationEnabled(context)) {
            WiFireException exception = new WiFireException("Location disabled", ErrorCodes.LOCATION_DISABLED);
            WiFireUtils.notifyError(exception, errorListener);
            return;
        }

        //check if wifi or background scanning is on
        if (!WiFireHelper.isWiFiOn(context) && !WiFireHelper.isBackgroundScanningOn(context)) {
            WiFireException exception = new WiFireException("WiFi disabled", ErrorCodes.WIFI_DISABLED);
            WiFireUtils.notifyError(exception, errorListener);
            return;
        }

        //check if the radius is valid
        if (radius > HotSpotService.SYNC_RADIUS_MAX || radius < HotSpotService.SYNC_RADIUS_MIN) {
            WiFireException exception = new WiFireException("Invalid sync radius. " +
                    "Make sure the radius is between 100 and 3000 metres", ErrorCodes.INVALID_SYNC_RADIUS);
            WiFireUtils.notifyError(exception, errorListener);
            return;
        }

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // getContext is used here, so this line throws if initialise has not run; the power-saving
        // flag is cleared before sync starts.
        WiFireStore.setPowerSaving(getContext(), false);
        WiFireStore.startSync(context, syncActive, radius, preferences);
    }

    /**
     * Stops sync and clears the stored running flag.
     */
    public void disableSync() {
        // Sync is stopped before the running flag is cleared, both in memory and in preferences.
        WiFireStore.stopSync(context, false);
        isSyncEnabled = false;
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // apply writes asynchronously, so the preference may not be on disk yet when this returns.
        preferences.edit().putBoolean("sync_running", false).apply();
    }

    /**
     * Passive wifi scanning. Scans are triggered at a longer interval than in active mode.
     *
     * @param mode true for passive mode and false for active mode
     */
    public void setPassiveScanningMode(boolean mode) {
        // The argument is inverted: passive mode true turns the 10-second active interval off.
        WiFiScanService.setEnabled(!mode);
    }

    public void setHotSpotListener(HotSpotListener listener) {
        WiFire.hotSpotListener = listener;
    }

    public void getCurrentState(NetworkStateListener networkStateListener) {
        WiFire.networkStateListener = networkStateListener;
        // When a probe is already running, launch skips the start, and that running probe's
        // notification answers this listener instead.
        WiFiStateService.launch(context);
    }

    public void connectToNetwork(WiFireHotspot hotspot, ConnectionListener listener)
            throws WiFireInitException {

        // Before we attempt to connect, there are certain things which must be ensured!
        if (!UserSession.hasUserDetails(context)) {
            throw new WiFireInitException("User details not provided", ErrorCodes.USER_NOT_SET);
        } else if (connectionListener != null) {
            // Check if there is another connection attempt running!
            throw new WiFireInitException("Another connection attempt in progress", ErrorCodes.WIFI_ANOTHER_CONNECTION_IN_PROGRESS);
        } else if (!WifiConnector.enableWifi(context)) {
            throw new WiFireInitException("Cannot change WiFi settings", ErrorCodes.WIFI_CHANGE_PERMISSION_DENIED);
        } else if (hotspot == null || hotspot.getSsid() == null) {
            throw new WiFireInitException("Invalid hotspot");
        } else if (!WiFireHelper.isNetworkInRange(hotspot)) {
            throw new WiFireInitException(hotspot.getSsid() + " is out of range");
        } else {
            // The listener is stored only after every check has passed; a null listener from the
            // one-argument overload does not block later attempts.
            WiFire.connectionListener = listener;
            WifiConnector.connectToHotspot(context, hotspot);
        }
    }

    public void connectToNetwork(WiFireHotspot hotspot) throws WiFireInitException {
        connectToNetwork(hotspot, null);
    }

    public void startAutomaticLogin(Activity context) throws WiFireInitException {
        // The parameter context shadows the static field, so the activity itself is used for the
        // user check, the Wi-Fi check and the launch.
        if (!WiFireStore.isLoggedIn()) {
            throw new WiFireInitException("WiFire is unauthenticated", ErrorCodes.APP_UNAUTHENTICATED);
        } else if (context == null) {
            throw new WiFireInitException("Calling activity is null");
        } else if (!UserSession.hasUserDetails(context)) {
            throw new WiFireInitException("User details not provided", ErrorCodes.USER_NOT_SET);
        } else if (!WifiConnector.isConnectedToWifi(context)) {
            throw new WiFireInitException("WiFi disconnected", ErrorCodes.CAPTIVE_LOGIN_ERROR_NO_WIFI);
        }

        Intent intent = new Intent(context, WiFireAutoLogin.class)
                .putExtra("hotspot", WiFireStore.getCurrentHotspot(context));
        context.startActivityForResult(intent, CAPTIVE_LOGIN_REQUEST);
    }

    public void setUserDetails(@NonNull String name, @NonNull String phone, @Nullable String email,
                               @Nullable String countryCode) throws WiFireException {

        // Only 4 to 16 ASCII digits match; for example "0712345678" passes, while "+441234" fails
        // because of the plus sign.
        Pattern pattern = Pattern.compile("^[0-9]{4,16}+$");

        // A null or blank name is rejected here along with a null phone.
        if (phone == null || name == null || name.trim().length() < 1) {
            throw new WiFireException("Invalid phone number");
        } else if (!pattern.matcher(phone).matches()) {
            throw new WiFireException("Invalid phone number");
        } else if (email != null && email.trim().length() > 0
                && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new WiFireException("Invalid e-mail");
        } else {
            // The country code is trimmed but not validated.
            countryCode = countryCode != null ? countryCode.trim() : countryCode;
            email = email != null ? email.trim() : email;
            UserSession.registerUser(context, name.trim(), countryCode, phone.trim(), email);
        }
    }

    public String getCurrentNetworkName() {
        return WifiConnector.getCurrentSsid(context);
    }

    public boolean isWiFireNetwork() {
        return WifiConnector.isConnectedToKnownNetwork(context);
    }

    public boolean isUserSet() {
        // Unlike its neighbours, this goes through getContext, so it throws before initialise.
        return UserSession.hasUserDetails(getContext());
    }

    public void disableNetworkFilter(boolean disable) {
        networkFilterDisabled = disable;
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The in-memory flag and the stored preference are set to the same value.
        preferences.edit().putBoolean("network_filter_disabled", disable).apply();
    }

    public void setHotspotNotificationDelay(final int seconds) {
        // Zero is allowed; the value is stored in seconds under "hotspot_notification_delay".
        if (seconds < 0) {
            throw new WiFireException("Setting a negative time value can create branches in time!" +
                    " Unstable dimensional openings. Spatial paradoxes! Time loops!");
        } else {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            preferences.edit()
                    .putInt("hotspot_notification_delay", seconds)
                    .apply();
        }

    }

}
