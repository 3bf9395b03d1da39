/*
 * Runs a one-shot GeoFire radius search around the device's location, but only while notifications
 * are enabled or the main activity is in the foreground. It fetches each hotspot key that enters
 * the area once and sorts it into the app's active list or its caches. fetchData reads the
 * location, starts the query and stores the queried coordinates. The shared static listener reacts
 * to key events through getHotSpotFromFireBase. The static geoQuery and App's static fields are
 * shared state, and App.geoQueryInitialized is set once results, errors or a missing location end
 * the wait.
 */
package com.zensadex.wildfire;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.cache.WaniHotspotsCache;
import com.zensadex.wildfire.utils.Util;

import java.util.HashMap;

public class HotSpotService extends Service {

    private static final String TAG = "HotSpotService";
    Context context;
    static GeoQuery geoQuery;
    static SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service asks to be restarted after being killed only while notifications are
        // enabled; onStartCommand never fetches, so data loads once per creation.
        return Util.isNotificationEnabled() ? Service.START_STICKY : Service.START_NOT_STICKY;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
         fetchData(context);
    }

    /**
     * Compares the class name of each running service reported by ActivityManager with this class,
     * returning false when none matches.
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) App.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HotSpotService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public static void fetchData(Context context) {
        if(Util.isNotificationEnabled() || MainActivity.isInForeground)
        {
            Location location = Util.getLocation(context);
            if (location != null) {
                if (sharedPreferences == null) {
                    sharedPreferences = App.mContext.getSharedPreferences("notification_data", Context.MODE_PRIVATE);
                }
                // SharedPreferences has no double type, so the coordinates are stored as raw long
                // bits, which Double.longBitsToDouble restores without rounding.
                performGeoQuery(location.getLatitude(), location.getLongitude());
                //Saving the queried location to sharedPreferences

                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                prefEditor.putLong("last_geo_query_lat", Double.doubleToRawLongBits(location.getLatitude()));
                prefEditor.putLong("last_geo_query_lng", Double.doubleToRawLongBits(location.getLongitude()));
                prefEditor.apply();
            } else {
                // With no location no query starts, so initialization is marked done here instead
                // of by the listener.
                App.geoQueryInitialized = true;
                Log.d(TAG, "Location disabled");
            }
        }

    }
    /**
     * Reads one hotspot once; add is true for entered or moved keys and false for exited ones.
     * With add false, a convertible hotspot causes nothing, and only a snapshot that fails
     * conversion or has no SSID leads to removeHotSpots.
     */
    private static void getHotSpotFromFireBase(final String key, final boolean add) {
        DatabaseReference fireBaseRef = App.hotSpotBase.child(key);
        fireBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any returned snapshot ends the wait, even one later skipped by the filters
                // below.
                App.geoQueryInitialized = true;
                if (dataSnapshot != null) {
                    if (dataSnapshot.hasChild("type")) {
                        DataSnapshot typeChild = dataSnapshot.child("type");
                        // Hotspots of type "eap" (any letter case) are ignored below API 18; on an
                        // API 17 device such a key is never added or cached.
                        if (typeChild != null && typeChild.getValue() != null && typeChild.getValue().toString().equalsIgnoreCase("eap") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            return;
                        }
                    }
                    //Converting data snapshot to HotSpot
                    HotSpot hotSpot = dataSnapshot.getValue(HotSpot.class);
                    if (hotSpot != null && hotSpot.getSsid() != null && App.accessPointMap != null) {
                        if (dataSnapshot.hasChild("waniData")) {
                            hotSpot.setWaniObject((HashMap) dataSnapshot.child("waniData").getValue());
                        }
                        if (add && App.accessPointMap != null) {
                            // The SSID must appear in the current scan with a level above -80, for
                            // example -75 is added as live while -85, or an SSID missing from the
                            // scan, is only cached.
                            if (App.accessPointMap.containsKey(hotSpot.getSsid()) && App.accessPointMap.get(hotSpot.getSsid()).level > -80) {
                                App.addHotSpots(hotSpot, key);
                                Log.d("Signal check", "added " + App.accessPointMap.get(hotSpot.getSsid()).SSID + " " + App.accessPointMap.get(hotSpot.getSsid()).level);
                            } else {
                                HotspotCache.getInstance(App.mContext).add(hotSpot.getSsid(), hotSpot);
                                HotspotKeyCache.getInstance().put(key, hotSpot);
                                // Its key is not fetched again, so the scan that maps it later finds the key here.
                                App.hotSpotKeyMap.put(hotSpot.getSsid(), key);
                            }
                            // WANI hotspots go to their own cache whether or not they were added
                            // as live.
                            if (hotSpot.isWani()) {
                                WaniHotspotsCache.getInstance().put(hotSpot.getSsid(), hotSpot);
                            }
                        }
                    } else {
                        App.removeHotSpots(hotSpot);
                    }
                } else {
                    Log.d(TAG, "Null data for " + key);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, databaseError.getMessage());
                if (databaseError.getCode() != -3) {
                    App.geoQueryInitialized = true;
                }
            }
        });
    }
    /**
     * One static listener serves every query that performGeoQuery creates.
     */
    static GeoQueryEventListener geoQueryEventListener = new GeoQueryEventListener() {
        @Override
        public void onKeyEntered(String key, GeoLocation location) {
            Log.d(TAG, "Entered " + key);
            // A key already in HotspotKeyCache was read before, so no second database read
            // happens.
            if (HotspotKeyCache.getInstance().get(key) == null) {
                getHotSpotFromFireBase(key, true);
            }
        }

        @Override
        public void onKeyExited(String key) {
            // A cached key is removed directly; an uncached one needs a read with add false.
            if (HotspotKeyCache.getInstance().get(key) == null) {
                getHotSpotFromFireBase(key, false);
            } else {
                App.removeHotSpots(HotspotKeyCache.getInstance().get(key));
            }
        }

        @Override
        public void onKeyMoved(String key, GeoLocation location) {
            Log.d(TAG + " moved ", key);
            if (HotspotKeyCache.getInstance().get(key) == null) {
                getHotSpotFromFireBase(key, true);
            }
        }

        @Override
        public void onGeoQueryReady() {
            Log.d(TAG, "Query ready");
            App.geoQueryInitialized = true;
            // Removing the listeners once the initial results arrive means later enter or exit
            // events are not delivered; each fetchData yields one snapshot of nearby keys.
            HotSpotService.disableGeoQuery();
        }

        @Override
        public void onGeoQueryError(DatabaseError error) {
            Log.d(TAG, error.getMessage());
            // Any error code other than -3 ends the wait; code -3 leaves App.geoQueryInitialized
            // unchanged.
            if (error.getCode() != -3) {
                App.geoQueryInitialized = true;
            }
        }
    };

    private static void performGeoQuery(double lat, double lng) {
        GeoLocation geoCenter = new GeoLocation(lat, lng);
        GeoFire geoFire = new GeoFire(App.hotSpotBase);
        // A query not yet ready is stopped here, so its ready event cannot end the new one.
        disableGeoQuery();
        // GeoFire takes the radius in kilometres, so hotspots within 3 km of the location are
        // matched.
        geoQuery = geoFire.queryAtLocation(geoCenter, 3.0);
        try {
            // Adding the same listener twice to one query throws IllegalArgumentException, which
            // is logged and ignored.
            geoQuery.addGeoQueryEventListener(geoQueryEventListener);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Listener already added");
        }
    }

    public static void disableGeoQuery() {
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
    }

    /**
     * Writes the hotspot under its key and adds it locally at once, without waiting for the
     * database write to complete.
     */
    public static void updateHotSpot(String hotSpotKey, HotSpot hotSpot) {
        DatabaseReference hotSpotRef = App.hotSpotBase.child(hotSpotKey);

        hotSpotRef.setValue(hotSpot);
        App.addHotSpots(hotSpot, hotSpotKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // A query not yet ready stops with the service; onCreate starts a fresh one.
        disableGeoQuery();
        // Clearing the reference makes a later disableGeoQuery call do nothing until
        // performGeoQuery creates a new query.
        geoQuery = null;
    }
}
