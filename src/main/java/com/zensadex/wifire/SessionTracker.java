/*
 * Records WiFi sessions in the Firebase sessions list. A start call pushes a new record and keeps
 * its key, plus traffic and boot-time baselines, in default shared preferences. An end call reads
 * that record back once, fills in the disconnection time, the data used and any missing location,
 * and then clears the key. The stored key pairs the two calls: while it is set, further start
 * calls do nothing, so an end call must run before a new session can be recorded. Starting also
 * launches auto-login and sends an analytics event.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for tracking WiFire session data.
 */

@SuppressWarnings("WeakerAccess")
class SessionTracker {

    /**
     * Informs the tracker of the start of a session.
     *
     * @param context Application context.
     */
    protected static void sessionStarted(Context context) {

        Location location = WiFireUtils.getBestLocation(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String currentSesKey = sp.getString("current_session_id", null);

        // Initialise the sessions reference if needed
        if (WiFireStore.sessionsRef == null)
            WiFireStore.initFirebase(context);

        // Needs both no open session and an available sessions reference; otherwise the call
        // records nothing.
        if (currentSesKey == null && WiFireStore.sessionsRef != null) {

            // Get current SSID
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Without connection info no record is made and no key is stored, so a later call can
            // try again.
            if (wifiInfo == null)
                return;
            // The SSID goes through stripQuotes before it is used for the type, label and Prime
            // lookups.
            String ssid = WifiConnector.stripQuotes(wifiInfo.getSSID());

            // Set up session
            SessionRecord currentSession = new SessionRecord(context);
            currentSession.setSsid(ssid);

            // Set connection time
            currentSession.setConnected(String.valueOf(System.currentTimeMillis()));

            // Set hotspot address
            currentSession.setBssid(wifiInfo.getBSSID());

            // Set device id
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            currentSession.setDeviceId(deviceId);

            // Set type
            currentSession.setType(WifiConnector.getSecurityTypeOfSsid(ssid));

            SharedPreferences prefs = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
            // The user key comes from the "uid" entry of the "user_details" preferences and may be
            // null.
            String userKey = prefs.getString("uid", null);
            currentSession.setUserKey(userKey);
            currentSession.setMac(wifiInfo.getMacAddress());

            SharedPreferences sps = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            // Prime status for the record is decided from the SSID alone, without a redirect URL.
            boolean sessionPrimeStatus = AutoLoginManager.isPrimeNetwork(ssid, null) && UserSession.isPrimeUser(context);
            currentSession.setPrime(sessionPrimeStatus);

            // Location fields stay unset when no location is available; sessionEnded fills them in
            // later if the record still has no geohash.
            if (location != null) {
                List<Double> latlon = new ArrayList<>();
                latlon.add(0, location.getLatitude());
                latlon.add(1, location.getLongitude());
                currentSession.setL(latlon);
                // Supplied by device
                currentSession.setLocationAccuracy(location.getAccuracy());
                currentSession.setAltitude(location.getAltitude());
                GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
                GeoHash geohash = new GeoHash(geoLocation);
                currentSession.setG(geohash.getGeoHashString());
            }

            if (WiFireStore.ssidLabels.containsKey(ssid)) {
                // Links the session to its hotspot entry; for example, a label L for this SSID
                // gives "hotspots/L".
                currentSession.setHotspotKey("hotspots/" + WiFireStore.ssidLabels.get(ssid));
            }

            // getLogData ends with a newline, so the replacement always runs and flattens the log
            // to one line, turning line breaks into spaces.
            String log = getLogData(context).toString();
            if (log.contains("\n")) {
                log = log.replaceAll("\n", " ");
            }
            currentSession.setLog(log);

            // push() creates a new child with a generated key; that key is kept locally so
            // sessionEnded can find this record.
            DatabaseReference sesPush = WiFireStore.sessionsRef.push();
            sesPush.setValue(currentSession);
            String sesKey = sesPush.getKey();
            sp.edit().putString("current_session_id", sesKey).apply();
            // Traffic counter at session start; sessionEnded subtracts it from the counter at
            // disconnection to get the data consumed.
            sp.edit().putLong("traffic_before_current_session", WifiConnector.getWifiTrafficBytes()).apply();
            sp.edit().putLong("boot_time_before_current_session", WiFireUtils.getBootTimeMillis()).apply();
            // Start auto-login service for this session
            AutoLoginManager.startAutoLogin(context);
            new Analytics.AnalyticsEventBuilder(context)
                    .setCategory("Engagement").setAction("ENG: Connected to internet").setLabel(ssid)
                    .setEvent(new AnalyticsEvent(context, AnalyticsEvent.eventMap.get("ENG: Connected to internet"))
                            .setSsid(ssid))
                    .send();
        }
    }


    /**
     * Informs the tracker of the disconnection from a WiFi network.
     *
     * @param context application context
     */
    protected static void sessionEnded(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Current session id
        String sessionId = sp.getString("current_session_id", null);
        // Mark the primeSession as ended
        SharedPreferences sps = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Prime session status is cleared on every call, even when no session is open or Firebase
        // is unavailable.
        sps.edit().putBoolean("prime_session_status", false).apply();

        if (WiFireStore.sessionsRef == null)
            WiFireStore.initFirebase(context);

        // With no open session or no database there is nothing to close; if only the database is
        // missing, the stored key stays in place.
        if (sessionId == null || WiFireStore.sessionsRef == null) return;

        final DatabaseReference currentSession = WiFireStore.sessionsRef.child(sessionId);
        // Reads the record once, asynchronously; the code after this call runs before the callback
        // does.
        currentSession.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {

                if (snap == null) {
                    return;
                }

                long currentTraffic = WifiConnector.getWifiTrafficBytes();
                // The baseline is read when the callback runs; if it is missing, the current value
                // is used, which gives zero.
                long trafficBeforeSession = sp.getLong("traffic_before_current_session", currentTraffic);
                long trafficDiff = currentTraffic - trafficBeforeSession;
                // A counter below the baseline is recorded as zero rather than a negative amount;
                // a baseline of 5000 and a counter of 12000 give 7000 bytes.
                if (trafficDiff < 0) {
                    trafficDiff = 0;
                }

                // Update disconnection time
                SessionRecord sesTemp = snap.getValue(SessionRecord.class);
                // A record that already has a disconnection time is left untouched, so its first
                // end time and data value are kept.
                if (sesTemp != null && sesTemp.getDisconnected() == null) {
                    sesTemp.setDisconnected(String.valueOf(System.currentTimeMillis()));
                    sesTemp.setDataConsumed(trafficDiff);
                    // Update geohash if not already set
                    if (sesTemp.getG() == null) {
                        Location location = WiFireUtils.getBestLocation(context);
                        if (location != null) {
                            List<Double> latlon = new ArrayList<>();
                            latlon.add(0, location.getLatitude());
                            latlon.add(1, location.getLongitude());
                            sesTemp.setL(latlon);
                            sesTemp.setLocationAccuracy(location.getAccuracy());
                            sesTemp.setAltitude(location.getAltitude());
                            GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
                            GeoHash geohash = new GeoHash(geoLocation);
                            sesTemp.setG(geohash.getGeoHashString());
                        }
                    }

                    // Writes the whole record back, replacing the stored node with the merged
                    // values.
                    currentSession.setValue(sesTemp);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read only logs its message, and the record then stays without a
                // disconnection time.
                WiFireLogger.debug("Session update", error.getMessage());
            }
        });

        // The key is cleared at once, before the read completes, so a new session can start while
        // this one is still being closed; the callback keeps its own reference to the record.
        sp.edit().remove("current_session_id").apply();
    }


    /**
     * Method to log additional data from the {@link android.net.wifi.WifiManager} class.
     *
     * @param context Application context.
     * @return A {@link StringBuilder} object containing the data.
     */
    private static StringBuilder getLogData(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        StringBuilder log = new StringBuilder();

        // Only DHCP details are logged; sessionStarted turns the trailing newline into a space.
        log.append(wifiManager.getDhcpInfo().toString() + "\n");

        return log;
    }
}
