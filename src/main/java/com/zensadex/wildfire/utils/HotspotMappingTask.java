/*
 * Rebuilds the app-wide access point and hotspot maps from a snapshot of Wi-Fi scan results on a
 * background thread. startTask copies the scan list and executes the task. onPreExecute and
 * onPostExecute set and clear the static isRunning flag, so a startTask call on any instance does
 * nothing while a run is in progress. doInBackground clears App.accessPointMap and App.hotSpotMap
 * and walks each result with a non-blank formatted SSID. Cached hotspots with a strong enough
 * signal go into hotSpotMap, and uncached networks that match a supported pattern are registered
 * through App.addHotSpots. It then broadcasts a state change.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.util.Log;

import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.cache.HotspotCache;

import java.util.ArrayList;
import java.util.List;

public class HotspotMappingTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "HotspotMappingTask";

    /**
     * Static, so it is shared by every instance; it is set on the UI thread before doInBackground
     * starts and cleared after it returns, covering the whole run.
     */
    public static boolean isRunning = false;

    private List<ScanResult> availableAccessPoints;

    private Context mContext;

    public HotspotMappingTask() {
    }

    public void startTask(Context context, List<ScanResult> availableAccessPoints) {
        // isRunning blocks while any instance is working, while getStatus only reflects this
        // instance.
        if (!isRunning && getStatus() != Status.RUNNING) {
            // No running thread.
            mContext = context;
            // The loop iterates over this copy, so later changes to the caller's list do not
            // affect the background pass.
            this.availableAccessPoints = new ArrayList<>(availableAccessPoints);
            this.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        long start = System.currentTimeMillis();

        // Limits each run to one notification, for the first qualifying cached hotspot found while
        // Wi-Fi is disconnected.
        boolean notifiedForThisCycle = false;

        App.accessPointMap.clear();
        App.hotSpotMap.clear();

        for (ScanResult scanResult : availableAccessPoints) {
            String ssid = Util.formatSsidText(scanResult.SSID);
            if (ssid != null && ssid.trim().length() > 0) {
                // The first scan result seen for an SSID is kept, and later results with the same
                // SSID are ignored.
                if (!App.accessPointMap.containsKey(ssid)) {
                    App.accessPointMap.put(ssid, scanResult);
                }
                if (HotspotCache.getInstance(mContext).getHotspot(ssid) != null) {
                    // Lets add it.
                    if (!App.hotSpotMap.containsKey(ssid) && scanResult.level > -80) {
                        HotSpot hotSpot = HotspotCache.getInstance(mContext).getHotspot(ssid);
                        App.hotSpotMap.put(ssid, hotSpot);
                        if (!Util.isWiFiConnected()) {
                            // Not connected to WiFi, display notification
                            if (hotSpot.getPlaceID() != null) {
                                if (!notifiedForThisCycle) {
                                    App.postNotification(hotSpot.getSsid());
                                    notifiedForThisCycle = true;
                                }
                            }
                        }
                    }
                } else if (WiFireMaster.isRegexSupportedNetwork(ssid, null)) {
                    // Runs only for SSIDs absent from the cache; the hotspot is built from this
                    // scan result and registered with the "pre_seeded" tag.
                    HotSpot hotspot = WiFiUtils.getHotspot(scanResult);
                    // The put above runs first, so the type is taken from the first scan result
                    // recorded for this SSID, which may not be scanResult.
                    ScanResult accessPoint = App.accessPointMap.get(ssid);
                    if (accessPoint != null) {
                        hotspot.setType(WiFiUtils.getWifiCapability(accessPoint));
                    } else {
                        hotspot.setType("open");
                    }

                    App.addHotSpots(hotspot, "pre_seeded");
                }
            }
        }

        // Clear the last hotspot notification if its network is no longer among the mapped hotspots
        SharedPreferences sp = mContext.getSharedPreferences("notification_data", Context.MODE_PRIVATE);
        String lastNotificationssid = sp.getString("last_notification_ssid", null);
        if(lastNotificationssid != null && !App.hotSpotMap.containsKey(lastNotificationssid)){
            NotificationUtils.cancelHotspotNotification(mContext);
        }
        // Sent after both maps are rebuilt and the notification check is done, so receivers see
        // the finished state.
        App.sendStateChangeBroadcast();
        Log.d("WiFi scan", availableAccessPoints.size() + " APs found");
        long end = System.currentTimeMillis();
        Log.d(TAG, "Took " + (end - start) + " ms");

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isRunning = true;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        isRunning = false;
    }
}
