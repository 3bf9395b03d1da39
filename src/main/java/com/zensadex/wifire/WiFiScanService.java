/*
 * Runs a self-rescheduling loop on a static Handler that asks the WifiManager for a scan. The
 * interval is 10 seconds in active mode, and in passive mode it is 60 seconds, or 150 seconds
 * while connected to Wi-Fi. Before each scan the stored access-point list is emptied when Wi-Fi
 * and background scanning are both off, or, on API 23 and later, when location is off or its
 * permission is missing. A receiver for device-idle and power-save changes records a power-saving
 * flag and stops or restarts the loop; while that flag is set a run neither scans nor reschedules.
 * onCreate starts the loop and registers the receiver, and onDestroy cancels pending runs and
 * unregisters it.
 */
package com.zensadex.wifire;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.PermissionUtils;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WiFiScanService extends Service {

    static WiFiScanService instance;
    /**
     * Assigned in onCreate and read by the static runnable, so the loop can only run after the
     * service has been created.
     */
    static Context appContext;
    /**
     * Also serves as the "service is alive" signal: setEnabled reschedules only while this is
     * non-null, and onDestroy clears it.
     */
    static WifiManager wifiManager;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class; every
     * post from the runnable, the receiver and setEnabled goes to it.
     */
    private static Handler handler = new Handler();

    /**
     * True selects the 10-second active interval; false selects the passive intervals computed in
     * scanRunnable.
     */
    public static boolean enabled = true;
    public static boolean idle = false;

    private static Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {

            // Example: enabled is false and the device is connected to Wi-Fi, so delay goes 10 s,
            // then 60 s, then 150 s, ending at 150000 ms.
            long delay = TimeUnit.SECONDS.toMillis(10);
            if (!enabled) {
                delay = TimeUnit.SECONDS.toMillis(60);
                if (appContext != null && WifiConnector.isConnectedToWifi(appContext)) {
                    delay = TimeUnit.SECONDS.toMillis(150);
                }
            }

            // This only empties the stored list; the scan below is still attempted whenever power
            // saving is off.
            if (!WiFireHelper.isWiFiOn(appContext) && !WiFireHelper.isBackgroundScanningOn(appContext)) {
                WiFireStore.setAccessPoints(new ArrayList<>(), appContext);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!WiFireUtils.isLocationEnabled(appContext) ||
                        !PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, appContext)) {
                    WiFireStore.setAccessPoints(new ArrayList<>(), appContext);
                }
            }

            // When power saving is on, the run returns without posting itself again, so the loop
            // stays stopped until the receiver or setEnabled posts it.
            if (!WiFireStore.isPowerSaving()) {
                try {
                    wifiManager.startScan();
                } catch (Exception e) {
                    // A failed startScan is only logged, and the loop still reschedules below.
                    WiFireLogger.error("Could not start WiFi Scan. "
                            + (e.getMessage() != null ? e.getMessage() : ""));
                }
                // Removing first keeps at most one pending copy, even when the receiver or
                // setEnabled has also posted this runnable.
                handler.removeCallbacks(this);
                handler.postDelayed(this, delay);
            }
        }
    };

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isIdle = WiFireUtils.isDeviceIdleMode(context);
            boolean isPowerSaveMode = WiFireUtils.isPowerSaveMode(context);
            // Either device idle (doze) or battery saver counts as power saving.
            boolean powerSaving = isIdle || isPowerSaveMode;

            WiFireStore.setPowerSaving(context, powerSaving);

            if (powerSaving) {
                if (handler != null) {
                    handler.removeCallbacks(scanRunnable);
                }
            } else {
                if (handler == null) {
                    handler = new Handler();
                }
                // Posting with no delay resumes the loop at once, and the run then reschedules
                // itself.
                handler.post(scanRunnable);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        idle = false;
        appContext = this;
        // The first scan runs 100 ms after creation, and each later scan is scheduled by the
        // runnable itself.
        handler.postDelayed(scanRunnable, 100);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        registerReceiver(stateReceiver, filter);
        // This runs before the 100 ms post can fire on the same Looper, so the first run does not
        // see a leftover power-saving flag.
        WiFireStore.setPowerSaving(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Once this is null, setEnabled(true) no longer posts the runnable.
        wifiManager = null;
        if (handler != null) {
            handler.removeCallbacks(scanRunnable);
        }
        unregisterReceiver(stateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it; it has to be started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Only switching to active mode reschedules, and only between onCreate and onDestroy.
        // A switch to passive takes effect when the next run computes its delay.
        if (wifiManager != null && value) {
            handler.removeCallbacks(scanRunnable);
            handler.postDelayed(scanRunnable, 100);
        }
    }
}
