/*
 * Keeps the SDK's shared static state: Firebase auth, database and storage references, the
 * in-range hotspots keyed by SSID, the latest scan result per SSID and the time each SSID was
 * first seen. initFirebase, run by the constructor or startSync, must come before authenticate,
 * checkLoginEngine or the tracker fetch, because they use auth, rootRef and storageRef. Scans
 * enter through setAccessPoints, whose background task rebuilds the maps in updateHotspots and
 * ends in notifyInRange, which posts a sorted list to the listener and may broadcast an in-range
 * intent. While that task runs, the scanning flag empties getScanResults and holds back
 * notifications from addHotspot.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zensadex.wifire.cache.MultiHotSpotCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.util.ConnectionErrors;
import com.zensadex.wifire.util.CryptoUtil;
import com.zensadex.wifire.util.HotspotSignalComparator;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the SDK's Firebase references, the in-range hotspot state and the sync controls.
 */

public class WiFireStore {

    /**
     * Assigned only in the branch of initFirebase that creates the named app; isLoggedIn treats
     * null as logged out.
     */
    private static FirebaseAuth auth;
    /**
     * Dereferenced by authenticate, checkLoginEngine and fetchGaTrackerId, so initFirebase must
     * have run first.
     */
    static DatabaseReference rootRef;
    static DatabaseReference hotspotsRef;
    static DatabaseReference sessionsRef;
    /**
     * Assigned in authenticate before any network check, scoped by the package name in colon form.
     */
    static DatabaseReference usersRef;
    static DatabaseReference eventsRef;
    static DatabaseReference captiveConfigRef;
    private static StorageReference storageRef;
    private static Tracker gaTracker;

    /**
     * Comes from the identity record or the ga_tracker_id preference; getTracker builds nothing
     * while it is null.
     */
    private static String gaTrackerId;
    private static LoginScriptDatabase loginConfig;

    /**
     * Tracked hotspots keyed by SSID, filled by updateHotspots and addHotspot and pruned when an
     * SSID leaves the scan or drops below -80.
     */
    static HashMap<String, WiFiNetwork> hotspots = new HashMap<>();

    /**
     * Holds the first result seen for each non-blank SSID in the latest scan, so several access
     * points sharing one SSID collapse to one entry.
     */
    static HashMap<String, ScanResult> scanResults = new HashMap<>();

    /**
     * Read only by notifyInRange as the label for each SSID; an SSID with no entry gets null.
     */
    static HashMap<String, String> ssidLabels = new HashMap<>();

    /**
     * Milliseconds at which each SSID first appeared in an unbroken run of scans; the background
     * task drops SSIDs missing from the newest scan, so a network that leaves and returns restarts
     * its delay.
     */
    private static HashMap<String, Long> firstSeenTimes = new HashMap<>();

    private static SharedPreferences prefs;
    /**
     * Both entries are rebuilt on every initFirebase call; cacheA takes the secondary key and
     * cacheB the primary one.
     */
    static CryptoUtil.ConfigEntry cacheA = null;
    static CryptoUtil.ConfigEntry cacheB = null;
    static CryptoUtil.ConfigEntry decryptionKey = null;
    /**
     * True from AccessPointTask.onPreExecute until onPostExecute; initFirebase resets it to false.
     */
    private static boolean scanning = false;

    private static boolean powerSaving = false;

    static boolean isLoggedIn() {
        return auth != null && auth.getCurrentUser() != null;
    }

    private static String getPrimaryCacheKey() {
        return WiFireUtils.decryptBase64("");
    }

    private static String getSecondaryCacheKey() {
        return WiFireUtils.decryptBase64("");
    }

    /**
     * initFirebase assigns prefs, so the edit below has a non-null target. The login config is
     * created before AutoLoginManager.init, and the last captive network broadcast and
     * notification entries are removed so a new instance starts without them.
     */
    protected WiFireStore(Context context) {
        initFirebase(context);
        getLoginConfig(context);
        AutoLoginManager.init(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("last_captive_network_broadcast");
        editor.remove("last_captive_network_notification");
        editor.apply();
    }

    /**
     * Can run more than once: the scanning flag, both config entries and prefs are reset on each
     * call, but the named app and every reference are built only when no app named WiFireSDK
     * exists yet. Persistence is enabled right after initializeApp because the database client
     * accepts that setting only before the instance is first used.
     */
    static void initFirebase(Context context) {

        scanning = false;
        cacheA = new CryptoUtil.ConfigEntry(getSecondaryCacheKey());
        cacheB = new CryptoUtil.ConfigEntry(getPrimaryCacheKey());
        prefs = getPrefs(context);

        if (!isFirebaseInitialized(context)) {
            FirebaseOptions options = buildFirebaseOptions();
            FirebaseApp firebase = FirebaseApp.initializeApp(context, options, "WiFireSDK");
            FirebaseDatabase.getInstance(firebase).setPersistenceEnabled(true);
            auth = FirebaseAuth.getInstance(firebase);
            FirebaseStorage storage = FirebaseStorage.getInstance(firebase);
            storageRef = storage.getReference();
            FirebaseDatabase database = FirebaseDatabase.getInstance(firebase);
            rootRef = database.getReference();
            hotspotsRef = rootRef.child("hotspots");
            // Firebase keys cannot contain dots, so com.example.app becomes com:example:app;
            // sessions and events are scoped under that form.
            String app = context.getPackageName().replace('.', ':');
            sessionsRef = rootRef.child("sessions").child(app);
            eventsRef = rootRef.child("events").child(app);
            captiveConfigRef = rootRef.child("captiveConfig").child("config");
            // Keeps the captive config cached locally and updated while online, without needing a
            // listener.
            captiveConfigRef.keepSynced(true);
            AutoLoginManager.onFirebaseInitialized();
        }
    }

    /**
     * The size check only skips the loop when no apps are registered; the match is by the name
     * given in initFirebase.
     */
    private static boolean isFirebaseInitialized(Context context) {
        if (FirebaseApp.getApps(context).size() > 0) {
            for (FirebaseApp app : FirebaseApp.getApps(context)) {
                if (app.getName().equals("WiFireSDK"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Authenticates the app with Firebase with additional app-specific user info.
     */
    static void authenticate(final String apiKey, @Nullable final AuthListener listener) {
        // A null key fails at once with INVALID_API_KEY and is logged; the listener may be null
        // throughout.
        if (apiKey == null) {
            if (listener != null)
                listener.onFailure(new WiFireException("Invalid API key", ErrorCodes.INVALID_API_KEY));

            WiFireLogger.error("Invalid API key");
            return;
        }
        // Compared below with the app field of the identity record.
        final String app = WiFire.getContext().getPackageName().replace('.', ':');

        usersRef = rootRef.child("users").child(app);

        // An existing signed-in user skips the identity lookup; only this path calls
        // fetchGaTrackerId, because the lookup path reads gaTracker from the same snapshot.
        if (auth.getCurrentUser() != null) {
            onAuthenticated(listener);
            fetchGaTrackerId(apiKey);
        } else if (!WiFireUtils.isNetworkConnected(WiFire.getContext())) {
            // With no signed-in user and no network the call fails with INTERNET_NOT_AVAILABLE and
            // nothing is logged.
            if (listener != null)
                listener.onFailure(new WiFireException("No internet access", ErrorCodes.INTERNET_NOT_AVAILABLE));
        } else {
            // Reads identities/<apiKey> once; it must hold email, pass and an app equal to this
            // package's colon form, so a key issued for com:example:app is rejected by
            // com:other:app.
            rootRef.child("identities").child(apiKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public final void onDataChange(DataSnapshot dataSnapshot) {
                    final String email = (String) dataSnapshot.child("email").getValue();
                    String pass = (String) dataSnapshot.child("pass").getValue();
                    String appName = (String) dataSnapshot.child("app").getValue();

                    // Read before validation, so the id is set even when the key is then rejected;
                    // this path does not write it to preferences.
                    if (dataSnapshot.hasChild("gaTracker"))
                        gaTrackerId = (String) dataSnapshot.child("gaTracker").getValue();

                    if (email == null || pass == null || appName == null || !appName.equals(app)) {
                        if (listener != null)
                            listener.onFailure(new WiFireException("Invalid API key", ErrorCodes.INVALID_API_KEY));

                        WiFireLogger.error("Invalid API key");
                    } else {
                        // Success runs onAuthenticated; failure reports a WiFireException with no
                        // error code.
                        auth.signInWithEmailAndPassword(email, pass)
                                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public final void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            onAuthenticated(listener);
                                        } else {
                                            WiFireLogger.error("Authentication failed");
                                            if (listener != null)
                                                listener.onFailure(new WiFireException("Authentication failed"));
                                        }
                                    }
                                });
                    }
                }

                @Override
                public final void onCancelled(DatabaseError databaseError) {
                    // A cancelled read, for example one denied by database rules, is reported as
                    // an internal error.
                    WiFireLogger.error("Failed to authenticate. Internal error");
                    if (listener != null)
                        listener.onFailure(new WiFireException("Failed to authenticate. Internal error"));
                }
            });
        }
    }

    /**
     * Runs after a sign-in or when a user is already signed in. The listener hears success before
     * the follow-up work: ending a session when not on Wi-Fi, watching the RADIUS password and
     * loading the user id when details exist, and a non-forced login engine check with no
     * completion listener.
     */
    private static void onAuthenticated(AuthListener listener) {
        WiFireLogger.log("Authentication succeeded");
        UserSession.updateDeviceInfo(WiFire.getContext());
        if (listener != null)
            listener.onSuccess();

        Context context = WiFire.getContext();

        if (!WifiConnector.isConnectedToWifi(context))
            SessionTracker.sessionEnded(context);

        if (UserSession.hasUserDetails(WiFire.getContext())) {
            UserSession.watchRadiusPassword(WiFire.getContext());
            UserSession.loadRadiusUserId(WiFire.getContext());
        }

        checkLoginEngine(context, false, null);
    }

    /**
     * Compares the published loginEngineVersion with the local script version. The completion
     * listener is parked in a static field on LoginScriptDatabase so whichever callback finishes
     * the work fires it once and clears it; a second call before the first completes replaces the
     * first listener.
     */
    static void checkLoginEngine(final Context context, final boolean force, OnCompletionListener completionListener) {
        // Offline checks report failure directly and leave the parked listener untouched.
        if (!WiFireUtils.isNetworkConnected(context)) {
            if (completionListener != null)
                completionListener.onComplete(new WiFireException("No internet access"));
        } else {
            LoginScriptDatabase.completionListener = completionListener;
            final DatabaseReference vRef = rootRef.child("loginEngineVersion");
            vRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // loginConfig must already exist, which the constructor ensures through
                    // getLoginConfig.
                    long localVersion = loginConfig.getVersion();
                    if (dataSnapshot.getValue() == null) {
                        if (LoginScriptDatabase.completionListener != null) {
                            LoginScriptDatabase.completionListener.onComplete(new WiFireException("No login engine published"));
                            LoginScriptDatabase.completionListener = null;
                        }
                        return;
                    }
                    // The database returns whole numbers as Long, so the cast holds for an integer
                    // version node.
                    final long version = (long) dataSnapshot.getValue();

                    // Stored as a float, so version 12 is kept as 12.0.
                    getPrefs(context).edit().putFloat("login_engine_version", version).apply();

                    // With local version 3, a remote 4 downloads; a remote 3 without force
                    // completes with null, meaning nothing to do.
                    if (force || version > localVersion) {
                        downloadLoginEngine(version);
                    } else if (LoginScriptDatabase.completionListener != null) {
                        LoginScriptDatabase.completionListener.onComplete(null);
                        LoginScriptDatabase.completionListener = null;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    WiFireLogger.error("Failed to checked for login engine updates");

                    if (LoginScriptDatabase.completionListener != null) {
                        LoginScriptDatabase.completionListener.onComplete(new WiFireException(databaseError
                                .getMessage()));
                        LoginScriptDatabase.completionListener = null;
                    }
                }
            });
            // Keeps the version node synced so later checks can be answered from the local cache.
            vRef.keepSynced(true);
        }
    }

    /**
     * Fetches loginEngine.json from the storage root with a 1,048,576-byte cap (1024 * 1024); a
     * larger file makes the task fail. The bytes are decoded as UTF-8 and passed with the version
     * to AutoLoginManager.
     */
    private static void downloadLoginEngine(final long version) {
        StorageReference ref = storageRef.child("loginEngine.json");
        ref.getBytes(1024 * 1024).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                if (!task.isSuccessful()) {
                    WiFireLogger.error("Failed to check for automatic login updates");
                } else {
                    try {
                        String json = new String(task.getResult(), "UTF-8");
                        AutoLoginManager.updateLoginEngine(WiFire.getContext(), json, version);
                    } catch (Exception e) {
                        // Any exception from decoding or the update lands here and is logged with
                        // the charset message.
                        WiFireLogger.error("Failed to update automatic login due to unsupported charset");
                    }
                }
                // saveScripts has told the listener of a success; anything else is a failure
                if (LoginScriptDatabase.completionListener != null) {
                    LoginScriptDatabase.completionListener.onComplete(new WiFireException("Failed to update automatic login"));
                    // Clearing right after the call keeps the listener from firing twice.
                    LoginScriptDatabase.completionListener = null;
                }
            }
        });
    }

    /**
     * While an update runs this returns an empty list instead of the map being rebuilt; otherwise
     * a copy is sorted by WifiConnector.
     */
    static List<ScanResult> getScanResults() {
        if (scanning)
            return new ArrayList<>();

        return WifiConnector.sortScanResults(new ArrayList<>(scanResults.values()));
    }

    /**
     * Rebuilds the scan result map and the list of in-range hotspots from a Wi-Fi scan.
     */
    private static void updateHotspots(List<ScanResult> results, Context context) {

        // Cleared first so the map holds only this scan; the pruning loop below depends on that.
        scanResults.clear();

        // May be null; it feeds the cache lookup and the coordinates of records built from the
        // scan.
        Location location = WiFireUtils.getBestLocation(context);

        MultiHotSpotCache multiCache = MultiHotSpotCache.getInstance(context);

        for (ScanResult r : results) {
            String ssid = WifiConnector.stripQuotes(r.SSID);

            // Results with an empty security type are skipped entirely below API level 18
            // (JELLY_BEAN_MR2).
            if (WifiConnector.getSecurityType(r).equalsIgnoreCase("") && Build.VERSION.SDK_INT < Build
                    .VERSION_CODES.JELLY_BEAN_MR2)
                continue;

            // Blank SSIDs, such as one made only of spaces, are ignored.
            if (ssid != null && ssid.trim().length() >= 1) {
                if (!scanResults.containsKey(ssid)) {
                    scanResults.put(ssid, r);

                    // Set only once, so the time survives later scans until the SSID drops out.
                    if (!firstSeenTimes.containsKey(ssid))
                        firstSeenTimes.put(WifiConnector.stripQuotes(ssid), System.currentTimeMillis());
                }

                // Only results stronger than -80 dBm that are not already tracked are looked up:
                // -75 qualifies, -85 or an SSID already present is skipped.
                if (r.level > -80 && !hotspots.containsKey(ssid)) {

                    boolean validHotspot = false;

                    WiFiNetwork nearby = multiCache.getHotspot(ssid, location);

                    if (nearby != null) {
                        // A distance of -1 means the record has no coordinates and is accepted;
                        // 320 is accepted, 800 is not, and the SSID falls through to the
                        // credentials check.
                        double distance = -1;

                        if (nearby.getL() != null)
                            distance = WiFireUtils.distanceFromCurrentLocation(nearby.getL().get(0), nearby.getL()
                                    .get(1), context);

                        if (distance == -1 || distance < 500.0) {
                            validHotspot = true;
                            hotspots.put(ssid, nearby);
                        }
                    }

                    // Fallback: a record is built from the scan result when WifiConnector has
                    // credentials for the SSID.
                    if (!validHotspot && WifiConnector.hasValidCredentials(ssid, null)) {
                        //SSID valid and connectable
                        WiFiNetwork hotspot = WifiConnector.createHotspotRecord(r, context);

                        hotspot.setPlaceID("pre_seeded");

                        // Defaults to 0,0 when no location is known.
                        List<Double> locationList = WiFireUtils.toList(new Double[]{0.0, 0.0});

                        if (location != null)
                            locationList = WiFireUtils.toList(new Double[]{location.getLatitude(), location.getLongitude()});

                        hotspot.setL(locationList);
                        hotspot.setSpeed(locationList);

                        // The pre_seeded source keeps addHotspot from notifying, since one
                        // notification follows at the end of the update.
                        WiFireStore.addHotspot(context, hotspot, "pre_seeded");
                    }
                }
            }
        }

        // An entry is dropped when its SSID is missing from this scan or below -80; exactly -80
        // stays, although adding needs stronger than -80.
        Iterator<Map.Entry<String, WiFiNetwork>> it = hotspots.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, WiFiNetwork> pair = it.next();
            String ssid = pair.getKey();

            if (!scanResults.containsKey(ssid)) {
                it.remove();
            } else {
                ScanResult result = scanResults.get(ssid);
                if (result != null && result.level < -80)
                    it.remove();
            }
        }

        notifyInRange(context);
    }

    /**
     * Ordered by WiFiNetwork.sortByDistance from the current location.
     */
    private static ArrayList<WiFiNetwork> getSortedHotspots(Context context) {
        return WiFiNetwork.sortByDistance(context, new ArrayList<>(hotspots.values()));
    }

    /**
     * Updates in-memory cache
     */
    static void addHotspot(Context context, WiFiNetwork hotspot, String cacheSource) {

        // With a null source the hotspot reaches only memory and the multi cache; pre_seeded
        // forces the place id, and any other source fills a missing BSSID from this scan's result
        // for the SSID.
        if (cacheSource != null) {
            if (cacheSource.equals("pre_seeded")) {
                hotspot.setPlaceID("pre_seeded");
            } else if (hotspot.getBssid() == null) {
                ScanResult sr = scanResults.get(hotspot.getSsid());
                if (sr != null) {
                    String bssid = sr.BSSID;
                    if (bssid != null)
                        hotspot.setBssid(bssid);
                }
            }
        }

        // Replaces any tracked hotspot with the same SSID.
        hotspots.put(hotspot.getSsid(), hotspot);
        MultiHotSpotCache.getInstance(context).add(hotspot.getSsid(), hotspot);
        // The single cache is keyed by the source string.
        if (cacheSource != null)
            SingleHotSpotCache.getInstance(context).put(cacheSource, hotspot);

        // Notifies only while sync is enabled and no update is running, and never for pre_seeded
        // records.
        if (WiFire.isSyncEnabled && !scanning) {
            if (!"pre_seeded".equals(cacheSource))
                notifyInRange(context);
        }
    }

    /**
     * A null hotspot or SSID is ignored; the entry leaves memory and the multi cache, the single
     * cache is untouched and no notification is sent.
     */
    static void removeHotspot(Context context, WiFiNetwork hotspot) {
        if (hotspot != null && hotspot.getSsid() != null) {
            if (hotspots.containsKey(hotspot.getSsid()))
                hotspots.remove(hotspot.getSsid());

            MultiHotSpotCache.getInstance(context).removeHotspot(hotspot.getSsid());
        }
    }

    /**
     * Builds the list of tracked hotspots in the current scan that are visible to the partner or
     * pass because filtering is disabled, and posts it to the listener. It then broadcasts only
     * hotspots seen for at least the notification delay, and only when that group gained a member,
     * changed from the stored group for the first time, or became empty.
     */
    private static void notifyInRange(Context context) {

        StringBuilder hotspotKey = new StringBuilder();

        ArrayList<WiFireHotspot> hotspotList = new ArrayList<>();

        for (WiFiNetwork hotspot : getSortedHotspots(context)) {
            String ssid = hotspot.getSsid();
            if (scanResults != null && scanResults.containsKey(ssid)) {
                if (hotspot.isVisibleToPartner() || WiFire.networkFilterDisabled) {
                    ScanResult result = scanResults.get(ssid);
                    // The containsKey check guarantees a result, so its level can be read.
                    hotspotList.add(new WiFireHotspot(hotspot, result.level, ssidLabels.get(ssid)));
                }
            }
        }

        // Re-sorts the distance-ordered list, so the final order follows the signal comparator.
        Collections.sort(hotspotList, new HotspotSignalComparator());

        if (WiFire.hotSpotListener != null) {
            // Posted to the main looper because this can run on the background task's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WiFire.hotSpotListener.onScanComplete(hotspotList);
                }
            });
        }

        // A copy, so the delay filter below does not change the list handed to the listener.
        ArrayList<WiFireHotspot> inRange = new ArrayList<>(hotspotList);
        boolean dispatch = false;
        Set<String> previousHotSpots = new HashSet<>();

        // The stored group is SSIDs each followed by BREAK, e.g. CafeBREAKLibBREAK, which splits
        // into Cafe and Lib; with no stored group the result always dispatches.
        String prevGroup = getPrefs(context).getString("last_notification_group", null);

        if (prevGroup == null) {
            dispatch = true;
        } else {
            previousHotSpots = new HashSet<>(Arrays.asList(prevGroup.split("BREAK")));
        }

        // An empty list dispatches only when the stored group was non-empty: after CafeBREAK an
        // empty scan broadcasts and stores an empty string, and the next empty scan sends nothing.
        if (inRange.isEmpty()) {
            if (prevGroup != null && !prevGroup.equals(""))
                dispatch = true;
        } else {

            // Default delay is 60 seconds: an SSID first seen 45 seconds ago is held back, one
            // seen 75 seconds ago is kept.
            int delaySeconds = getPrefs(context).getInt("hotspot_notification_delay", 60);
            Iterator<WiFireHotspot> it = inRange.iterator();

            while (it.hasNext()) {
                WiFireHotspot hotspot = it.next();

                String ssid = hotspot.getSsid();

                Long firstSeen = firstSeenTimes.get(ssid);

                if (firstSeen == null || System.currentTimeMillis() - firstSeen < (TimeUnit.SECONDS.toMillis(delaySeconds))) {
                    it.remove();
                } else {
                    hotspotKey.append(hotspot.getSsid());
                    hotspotKey.append("BREAK");
                    // Only a new member dispatches; with a stored group of A and B and now only A,
                    // nothing is sent and the stored group stays as it was.
                    if (!previousHotSpots.contains(hotspot.getSsid()))
                        dispatch = true;
                }
            }
        }

        if (dispatch) {
            Intent intent = new Intent();
            intent.setAction("com.zensadex.wifire.WIFI_IN_RANGE");
            // Limits the broadcast to receivers in the host app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("hotspots", inRange);
            context.sendBroadcast(intent);
            // Written only when a broadcast goes out, so comparisons use the last group actually
            // sent.
            getPrefs(context).edit().putString("last_notification_group", hotspotKey.toString()).apply();
        }
    }


    /**
     * Returns singleton of Google Analytics Tracker.
     */
    static synchronized Tracker getTracker(Context context) {
        // Created once the id is known; until then this returns null and later calls try again.
        // Auto activity tracking is off and exception reporting on.
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            if (gaTrackerId != null) {
                gaTracker = analytics.newTracker(gaTrackerId);
                gaTracker.enableAutoActivityTracking(false);
                gaTracker.enableExceptionReporting(true);
            }
        }

        return gaTracker;
    }

    /**
     * Loads the Google Analytics tracker id from preferences, fetching it from the identity record if missing.
     */
    private static void fetchGaTrackerId(String apiKey) {
        // A cached id wins; the identity record is read only when none is stored, and a found id
        // is written back.
        gaTrackerId = prefs.getString("ga_tracker_id", null);

        if (gaTrackerId == null) {
            rootRef.child("identities").child(apiKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public final void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild("gaTracker")) {
                        gaTrackerId = (String) dataSnapshot.child("gaTracker").getValue();
                        prefs.edit().putString("ga_tracker_id", gaTrackerId).apply();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    databaseError.getMessage();
                }
            });
        }
    }

    /**
     * Each option value comes from decrypting one stored record with LoginScriptDatabase.decrypt.
     */
    private static FirebaseOptions buildFirebaseOptions() {
        return new FirebaseOptions.Builder()
                .setApiKey(LoginScriptDatabase.decrypt(ConnectionErrors.getEncryptedRecordA()))
                .setApplicationId(LoginScriptDatabase.decrypt(ConnectionErrors.getEncryptedRecordB()))
                .setDatabaseUrl(LoginScriptDatabase.decrypt(ConnectionErrors.getEncryptedRecordC()))
                .setGcmSenderId(LoginScriptDatabase.decrypt(ConnectionErrors.getEncryptedRecordD()))
                .setStorageBucket(LoginScriptDatabase.decrypt(ConnectionErrors.getEncryptedRecordE()))
                .build();
    }

    /**
     * Created on first call and reused; checkLoginEngine reads its version.
     */
    static LoginScriptDatabase getLoginConfig(Context context) {
        if (loginConfig == null)
            loginConfig = new LoginScriptDatabase(context);
        return loginConfig;
    }

    /**
     * Performs access point insertion/updates in the background so it is
     * safe to invoke from the UI thread. Store (or cache via {@link MultiHotSpotCache}) for
     * in-range Wi-Fi only
     *
     * @param results WiFi networks around this device
     * @param context App context
     */
    public static void setAccessPoints(List<ScanResult> results, Context context) {
        // A new task per call; start skips it while an update runs, so scans arriving then are
        // dropped rather than queued.
        new AccessPointTask().start(results, context);
    }


    /**
     * Starts the scan service and, unless in offline mode, the location and hotspot sync services.
     *
     * @param context App activity/service/receiver context
     */
    static void startSync(Context context, boolean offlineMode, int radius, SharedPreferences sp) {

        // Only fills WiFire.context when it is still unset.
        if (WiFire.context == null)
            WiFire.context = context;

        WiFire.networkFilterDisabled = sp.getBoolean("network_filter_disabled", false);

        // Runs before any service starts so the references exist.
        initFirebase(context);
        Intent intent = new Intent(context.getApplicationContext(), WiFiScanService.class);
        // The scan service always starts; offline mode skips the location and hotspot services.
        context.startService(intent);

        if (!offlineMode) {
            intent = new Intent(context.getApplicationContext(), LocationProvider.class);
            context.startService(intent);

            intent = new Intent(context.getApplicationContext(), HotSpotService.class);
            intent.putExtra("sync_radius", radius);

            context.startService(intent);
        }

        // The running flag and radius are saved so setPowerSaving can restart with the same
        // radius.
        sp.edit().putBoolean("sync_running", true).apply();

        sp.edit().putInt("sync_radius", radius).apply();

        WiFire.isSyncEnabled = true;
    }

    /**
     * Stops the location and hotspot sync services.
     *
     * @param context      App activity/service/receiver context
     * @param wifiIdleScan Keeps the {@link WiFiScanService} running when true
     */
    static void stopSync(Context context, boolean wifiIdleScan) {

        if (WiFire.context == null)
            WiFire.context = context;

        // Disables the geo query before the services stop.
        HotSpotService.disableGeoQuery();

        context.stopService(new Intent(context.getApplicationContext(), LocationProvider.class));
        context.stopService(new Intent(context.getApplicationContext(), HotSpotService.class));

        if (!wifiIdleScan)
            context.stopService(new Intent(context.getApplicationContext(), WiFiScanService.class));
    }

    /**
     * Falls back to the default preferences when initFirebase has not assigned prefs yet.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs;
    }

    /**
     * Returns null when not connected or when the current SSID is not tracked.
     */
    static WiFiNetwork getCurrentHotspot(Context context) {
        String currentSsid = WifiConnector.getCurrentSsid(context);
        return (currentSsid != null ? hotspots.get(currentSsid) : null);
    }

    /**
     * An AsyncTask can execute only once, which is why setAccessPoints creates a new instance for
     * each call.
     */
    private static class AccessPointTask extends AsyncTask<Void, Void, Void> {

        List<ScanResult> scanResults;
        Context context;

        /**
         * A new instance is always pending, so the scanning flag is what decides whether this
         * runs.
         */
        void start(List<ScanResult> results, Context context) {
            //Skip if another update is in progress
            if (!scanning && getStatus() != Status.RUNNING) {
                this.scanResults = results;
                this.context = context;
                this.execute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on the worker thread while scanning is true.
            WiFireStore.updateHotspots(scanResults, context);

            //Remove from first seen timestamp records
            Iterator<Map.Entry<String, Long>> it = WiFireStore.firstSeenTimes.entrySet().iterator();

            // Runs after updateHotspots, so notifyInRange has already read the times; an SSID
            // absent from this scan loses its time.
            while (it.hasNext()) {
                Map.Entry<String, Long> pair = it.next();
                String ssid = pair.getKey();

                if (!WiFireStore.scanResults.containsKey(ssid))
                    it.remove();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before doInBackground starts.
            scanning = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared on the main thread, after which new scans are accepted again.
            scanning = false;
        }
    }

    /**
     * Enabling stops the location and hotspot services but keeps the scan service; disabling
     * restarts sync with the saved offline mode and radius, using
     * HotSpotService.SYNC_RADIUS_DEFAULT when no radius is saved.
     */
    static void setPowerSaving(Context context, boolean powerSaving) {

        WiFireStore.powerSaving = powerSaving;

        if (powerSaving) {
            stopSync(context, true);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            startSync(context, sp.getBoolean("offline_mode", false), sp.getInt("sync_radius", HotSpotService.SYNC_RADIUS_DEFAULT), sp);
        }

        WiFireLogger.debug("PowerSaving", String.valueOf(powerSaving));
    }

    static boolean isPowerSaving() {
        return WiFireStore.powerSaving;
    }
}
