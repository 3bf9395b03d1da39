/*
 * Shows a one-off nudge notification on the first or third day after install, unless the user
 * already has the matching connection badge. onStartCommand asks for the user's badges, and the
 * receiver registered in onCreate gets them back through a local "user_earned_badges" broadcast.
 * The receiver works out whole days since first install, records analytics, and calls stopSelf.
 * For a nudge, the stored login location is read from Firebase and hotspots near it are counted
 * with a GeoFire query. The static fields carry the badges, the context and the count into the
 * static helpers and the asynchronous callbacks, which may finish after the service has stopped.
 */
package com.zensadex.wildfire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class NudgeNotificationService extends Service {


    /**
     * Set from the collected keys in onGeoQueryReady. The show helpers reset it to 0 right after
     * starting the location request, while the query result arrives later through callbacks.
     */
    private static int hotspotCount = 0;
    /**
     * Application context, kept statically so the notification callbacks can still post after
     * stopSelf has run.
     */
    private static Context mContext;
    /**
     * Replaced on every broadcast and read by the show helpers to skip nudges for badges already
     * earned.
     */
    private static ArrayList<String> badges;
    private static final String TAG = NudgeNotificationService.class.getSimpleName();

    private ArrayList<String> keys;

    /**
     * Does the work for each start: picks the day-1 or day-3 nudge from the install age, then
     * stops the service.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            badges = intent.getStringArrayListExtra("badges");

            // A broadcast without the extra is treated as "no badges", so the contains() checks in
            // the show helpers don't throw and the nudge can still be shown.
            if (badges == null) badges = new ArrayList<>();

            // Get the package info for the current app.
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            String packageName = context.getApplicationContext().getPackageName();
            // If the package lookup fails this stays 0, so the elapsed time becomes the whole
            // epoch time and the day count is far above 3, which means no nudge.
            long installTimeInMillis = 0;

            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                installTimeInMillis = packageInfo.firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.toString());
            }

            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

            long timeInstallToNowMillis = currentTimeInMillis - installTimeInMillis;

            // DAYS.convert truncates, e.g. 36 hours (129,600,000 ms) gives day 1 and shows the
            // first nudge, while 71 hours gives 2 and shows nothing.
            int numberOfDaysAfterInstalled =
                    (int) TimeUnit.DAYS.convert(timeInstallToNowMillis, TimeUnit.MILLISECONDS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The analytics events are recorded after the helper returns, even when it
                // returned early because the badge was already earned.
                switch (numberOfDaysAfterInstalled) {
                    case 1:
                        showFirstConnectionNudge();
                        AnalyticsHelper.trackEvent("Engagement", "Nudge: Notification displayed", "Connection D1");
                        AnalyticsHelper.trackBranchEvent("nudge_to_connectD1");
                        break;
                    case 3:
                        showDay3ConnectionNudge();
                        AnalyticsHelper.trackEvent("Engagement", "Nudge: Notification displayed", "Connection D3");
                        AnalyticsHelper.trackBranchEvent("nudge_to_connectD3");
                        break;
                    default:
                        break;
                }
            } else {
                switch (numberOfDaysAfterInstalled) {
                    case 1:
                        showFirstConnectionNudge();
                        AnalyticsHelper.trackEvent("Engagement", "Nudge: Notification displayed", "Connection D1");
                        AnalyticsHelper.trackBranchEvent("nudge_to_connectD1");
                        break;
                    case 3:
                        showDay3ConnectionNudge();
                        AnalyticsHelper.trackEvent("Engagement", "Nudge: Notification displayed", "Connection D3");
                        AnalyticsHelper.trackBranchEvent("nudge_to_connectD3");
                        break;
                    default:
                        break;
                }
            }

            // Runs right after the nudge request is issued, while the Firebase and GeoFire
            // callbacks are still pending, and leads to onDestroy unregistering the receiver.
            stopSelf();
        }
    };


    public NudgeNotificationService() {
    }

    /**
     * The service only supports being started. Binding to it throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The badge list comes back later through badgeReceiver. START_NOT_STICKY means the system
     * won't recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Retrieve a list of badge codes of the badges earned by the currently logged-in user.
        FirebaseHelper.getUserAddedBadges();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the receiver is registered, and reused in onDestroy so unregistering
        // goes through the same LocalBroadcastManager instance.
        mContext = getApplicationContext();

        // Register a local broadcast receiver that listens for the "user_earned_badges" broadcast
        IntentFilter fetchBadgesFilter =
                new IntentFilter("user_earned_badges");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(badgeReceiver, fetchBadgesFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(badgeReceiver);
    }

    /**
     * Passes null as dataUsed, so performGeoQuery uses the "in your city" wording.
     */
    private static void showFirstConnectionNudge() {

        if (badges.contains("first_connect")) {
            return;
        }
        fetchUserLocation(null);
        hotspotCount = 0;
    }

    private static void showDay3ConnectionNudge() {

        if (badges.contains("third_connect")) {
            return;
        }
        fetchUserLocation(null);
        hotspotCount = 0;
    }

    /**
     * Reads users/<id>/loginLocation once. Nothing happens when there is no user id, when the
     * value is missing, or when the read is cancelled.
     */
    private static void fetchUserLocation(final String dataUsed) {

        DatabaseReference usersTable = App.wildFireBase.child("users");
        String userId = Util.getUserId();

        Log.d("fetch_user_latlong", "called");
        if(userId != null){
            usersTable.child(userId).child("loginLocation").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        // Expects "lat,long", e.g. "12.9,77.6" gives lat 12.9 and long 77.6. A
                        // value with no comma or a non-numeric part throws here.
                        String[] latlong = (dataSnapshot.getValue().toString()).split(",");
                        double customerLat = Double.parseDouble(latlong[0]);
                        double customerLong = Double.parseDouble(latlong[1]);
                        NudgeNotificationService.performGeoQuery(customerLat, customerLong, dataUsed);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Counts the hotspots within the GeoFire radius of 30, which GeoFire measures in kilometres,
     * around the login location, and then posts one notification.
     */
    private static void performGeoQuery(double customerLat, double customerLong, final String dataUsed) {

        GeoLocation geoCenter = new GeoLocation(customerLat, customerLong);
        final GeoQuery geoQuery = new GeoFire(App.hotSpotBase).queryAtLocation(geoCenter, 30);

        try {
            geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {

                // Collects each hotspot key reported inside the radius before the initial data is
                // ready.
                ArrayList<String> keys = new ArrayList<>();

                @Override
                public void onKeyEntered(String key, GeoLocation location) {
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
                    // Called once the initial keys have loaded. Removing the listeners stops any
                    // later enter or exit updates. The message depends on whether dataUsed is set
                    // and whether the count is positive, e.g. null dataUsed with 5 keys gives "5
                    // WiFire hotspots in your city".
                    hotspotCount = keys.size();
                    geoQuery.removeAllListeners();
                    if (dataUsed != null) {
                        if (hotspotCount > 0) {
                            NotificationUtils.showGenericNotification(mContext,
                                    hotspotCount + " WiFire hotspots around you",
                                    "Connect and save data. You've used " + dataUsed
                                            + " of mobile data in the last 3 days!");
                        } else {
                            NotificationUtils.showGenericNotification(mContext,
                                    "Connect to WiFi networks around you",
                                    "You've used " + dataUsed + " of mobile data in the last 3 days!");
                        }
                    } else {
                        if (hotspotCount > 0) {
                            NotificationUtils.showGenericNotification(mContext,
                                    hotspotCount + " WiFire hotspots in your city",
                                    "Connect to these networks and save mobile data!");
                        } else {
                            NotificationUtils.showGenericNotification(mContext,
                                    "Connect to the WiFire hotspots in your city",
                                    "Turn on location to see the networks around you!");
                        }
                    }

                }

                @Override
                public void onGeoQueryError(DatabaseError error) {
                    Log.d(TAG, error.getMessage());
                }
            });
        } catch (IllegalArgumentException ex) {
            // When adding the listener throws, only a log entry is written and no notification is
            // posted.
            Log.d(TAG, "Listener already added");
        }
    }
}
