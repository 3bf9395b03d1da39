/*
 * Keeps a set of nearby hotspots in step with the device's position by running a GeoFire radius
 * query over the Firebase hotspots node. fetchData reads the best known location and passes it to
 * performGeoQuery, which replaces any previous query, then stores the queried coordinates in
 * private preferences. The shared geoQueryEventListener reacts to keys entering, moving within or
 * leaving the circle. It checks SingleHotSpotCache first and reads the record from Firebase
 * through getHotSpotFromFireBase only on a cache miss. All state is static (context, query,
 * radius, preferences), so the callbacks use whichever context the service last stored, and both
 * query paths do nothing below 15 percent battery.
 */
package com.zensadex.wifire;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.cache.MultiHotSpotCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.HashMap;

public class HotSpotService extends Service {
    private static final String TAG = "HotSpotService";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    static HotSpotService mInstance = null;
    public static final int SYNC_RADIUS_DEFAULT = 1500;
    public static final double SYNC_RADIUS_MAX = 3000;
    public static final double SYNC_RADIUS_MIN = 100;
    public static final String EXTRA_SYNC_RADIUS = "sync_radius";
    /**
     * Radius in meters, overwritten on every start command; performGeoQuery divides it by 1000
     * because GeoFire takes kilometers, so the default 1500 becomes a 1.5 km query.
     */
    public static double syncRadius = SYNC_RADIUS_DEFAULT;
    private static final String PREFS_QUERY = "query_shared_preferences";
    /**
     * Coordinates are written as raw long bits because SharedPreferences has no double setter;
     * Double.longBitsToDouble restores the exact value.
     */
    private static final String PREFS_KEY_LAST_GEO_QUERY_LAT = "last_geo_query_lat";
    private static final String PREFS_KEY_LAST_GEO_QUERY_LNG = "last_geo_query_lng";
    static Context mContext;
    static SharedPreferences sharedPreferences;

    public HotSpotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, so any bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent without the extra falls back to SYNC_RADIUS_DEFAULT; each start can
        // therefore change the radius before the new query is built.
        syncRadius = intent.getIntExtra(EXTRA_SYNC_RADIUS, SYNC_RADIUS_DEFAULT);
        // onCreate has already set mContext before the first start command, so the query callbacks
        // have a context even though it is reassigned after this call.
        fetchData(this);
        mContext = this;
        // If the process is killed, the system does not recreate the service; a new startService
        // call is needed to resume queries.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mInstance = this;
        // Runs once per service creation, which happens before the first onStartCommand and so
        // before the first fetchData.
        WiFireUtils.forceLocationUpdate(mContext);
    }

    /**
     * Scans the running-service list for this class name. On newer Android releases
     * getRunningServices reports only the caller's own services, which still covers this app's
     * service.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HotSpotService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most one query is tracked; performGeoQuery overwrites it and disableGeoQuery detaches its
     * listeners.
     */
    static GeoQuery geoQuery;

    /**
     * Does a one-shot read of hotspots/locationId. When add is true the hotspot is stored or
     * cached, and when it is false it is removed from WiFireStore.
     */
    private static void getHotSpotFromFireBase(String locationId, boolean add) {
        // Below 15 percent battery no database read is started, so the key is neither added nor
        // removed.
        if (WiFireUtils.getBatteryPercent(mContext) < 15) {
            return;
        }
        WiFireStore.hotspotsRef.child(locationId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            // If the network is EAP and sdk is lower than JB MR2, ignore the network
                            if (dataSnapshot.hasChild("type")) {
                                DataSnapshot type = dataSnapshot.child("type");
                                if (type != null && type.getValue() != null
                                        && type.getValue().toString().equalsIgnoreCase("eap")
                                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    return;
                                }
                            }
                            // The record is used only if it maps to a WiFiNetwork with an SSID and
                            // both the scan results and the context are available; otherwise the
                            // event is dropped.
                            WiFiNetwork value = dataSnapshot.getValue(WiFiNetwork.class);
                            if (value != null && value.getSsid() != null && WiFireStore.scanResults != null && mContext != null) {
                                if (dataSnapshot.hasChild("waniData")) {
                                    // The waniData child is attached separately as a raw map
                                    // through setWaniObject, after the bean mapping.
                                    value.setWaniObject((HashMap) dataSnapshot.child("waniData").getValue());
                                }
                                if (add) {
                                    if (WiFireStore.scanResults != null) {
                                        // A hotspot goes into the live store only if its SSID is
                                        // in the current scan results with a level above -80 dBm.
                                        // For example -70 qualifies, while -85 or an unseen SSID
                                        // sends it to both caches instead.
                                        if (WiFireStore.scanResults.containsKey(value.getSsid())
                                                && WiFireStore.scanResults.get(value.getSsid()).level > -80) {
                                            WiFireStore.addHotspot(mContext, value, locationId);
                                        } else {
                                            MultiHotSpotCache.getInstance(mContext).add(value.getSsid(), value);
                                            // Caching it here means a later onKeyEntered or
                                            // onKeyMoved for the same key finds it in
                                            // SingleHotSpotCache and skips the database read.
                                            SingleHotSpotCache.getInstance(mContext).put(locationId, value);
                                        }

                                        if (WiFireStore.ssidLabels != null) {
                                            // The SSID-to-key label is recorded on every add,
                                            // whatever the signal level.
                                            WiFireStore.ssidLabels.put(value.getSsid(), locationId);
                                        }
                                    }
                                } else {
                                    WiFireStore.removeHotspot(mContext, value);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private static void performGeoQuery(double latitude, double longitude) {
        if (WiFireUtils.getBatteryPercent(mContext) < 15) {
            return;
        }
        // Converts meters to kilometers for GeoFire.
        double radius = syncRadius / 1000.0;
        GeoLocation geoloc = new GeoLocation(latitude, longitude);
        GeoFire geoFire = new GeoFire(WiFireStore.hotspotsRef);
        // The old query's listeners are detached first so they stop firing once the new query
        // takes over.
        disableGeoQuery();
        geoQuery = geoFire.queryAtLocation(geoloc, radius);
        try {
            geoQuery.addGeoQueryEventListener(geoQueryEventListener);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    protected static void disableGeoQuery() {
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
    }

    public static void fetchData(Context context) {
        Location location = WiFireUtils.getBestLocation(context);
        if (location != null) {
            // Preferences are created lazily on the first fetch with a known location and then
            // reused through the static field.
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(PREFS_QUERY, MODE_PRIVATE);
            }
            // The query is started before the coordinates are saved, and nothing is queried or
            // saved when no location is available.
            performGeoQuery(location.getLatitude(), location.getLongitude());

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(PREFS_KEY_LAST_GEO_QUERY_LAT, Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong(PREFS_KEY_LAST_GEO_QUERY_LNG, Double.doubleToRawLongBits(location.getLongitude()));
            editor.apply();
        } else {
            WiFireLogger.error("Couldn't fetch location");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching listeners and dropping the query stops hotspot updates once the service ends;
        // a later fetchData builds a fresh query.
        disableGeoQuery();
        geoQuery = null;
        mInstance = null;
    }

    /**
     * One listener object is shared by every query, so replacing the query reuses the same
     * callbacks.
     */
    static GeoQueryEventListener geoQueryEventListener = new GeoQueryEventListener() {
        @Override
        public void onKeyEntered(String key, GeoLocation location) {
            if (mContext != null) {
                WiFiNetwork result = SingleHotSpotCache.getInstance(mContext).get(key);
                // On a cache hit nothing happens here, because the hotspot was already fetched and
                // cached earlier.
                if (result == null) {
                    getHotSpotFromFireBase(key, true);
                }
            }
        }

        @Override
        public void onKeyExited(String key) {
            if (mContext != null) {
                WiFiNetwork result = SingleHotSpotCache.getInstance(mContext).get(key);
                // On a cache miss the record is read with add set to false, so the removal still
                // happens once the data arrives. On a hit the cached value is removed directly
                // without a read.
                if (result == null) {
                    getHotSpotFromFireBase(key, false);
                } else {
                    WiFireStore.removeHotspot(mContext, SingleHotSpotCache.getInstance(mContext).get(key));
                }
            }
        }

        @Override
        public void onKeyMoved(String key, GeoLocation location) {
            if (mContext != null) {
                WiFiNetwork result = SingleHotSpotCache.getInstance(mContext).get(key);
                // Movement inside the circle is handled like an entry and fetches the hotspot only
                // when it is not cached.
                if (result == null) {
                    getHotSpotFromFireBase(key, true);
                }
            }
        }

        @Override
        public void onGeoQueryReady() {

        }

        @Override
        public void onGeoQueryError(DatabaseError error) {
            // Errors are only logged; the query and its listener stay in place.
            WiFireLogger.debug(TAG, error.getMessage());
        }
    };


    public static HotSpotService getInstance() {
        return mInstance;
    }
}
