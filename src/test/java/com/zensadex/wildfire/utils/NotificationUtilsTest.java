/*
 * Checks notifications posted by four separate parts of the app, each looked up in the shadow
 * NotificationManager by its id. App.postNotification posts the free-network-nearby one, the
 * WIFI_STATE_CHANGE broadcast the captive-portal one, RatingNotificationAlarmReceiver the rating
 * reminder, and the boot-scheduled alarm via NudgeNotificationService the daily nudge. setUp marks
 * the app as in the background and logs a user in before each test. `hotSpot()` builds a located
 * HotSpot with a place id.
 */
package com.zensadex.wildfire.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.receivers.BootReceiver;
import com.zensadex.wildfire.receivers.RatingNotificationAlarmReceiver;
import com.zensadex.wildfire.services.NudgeNotificationService;
import com.zensadex.wildfire.LoggedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A14: the app's notifications, each from the part of the program that posts it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private Application context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Set before every test, so each case runs with the app marked as in the background.
        App.wasInBackground = true;
        LoggedInUser.logIn();
    }

    private static HotSpot hotSpot(String ssid, String placeId) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid(ssid);
        hotSpot.setPlaceID(placeId);
        hotSpot.setL(Arrays.asList(12.9716, 77.5946));
        // The geohash is computed from the same coordinates as L, so the two position fields
        // agree.
        hotSpot.setG(new GeoHash(new GeoLocation(12.9716, 77.5946)).getGeoHashString());
        return hotSpot;
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void freeWiFiNearbyIsPostedTwoMinutesLaterWithThePlace() {
        // The Place id matches the hotspot's place id, so the notification can find the name
        // "Corner Cafe".
        Places.GeoDataApi.register(new Place("place-cafe", "Corner Cafe", "1 MG Road", null, null,
                new LatLng(12.9716, 77.5946)), null);
        App.hotSpotMap.put("Cafe Free WiFi", hotSpot("Cafe Free WiFi", "place-cafe"));
        ScanResult scanResult = ReflectionHelpers.callConstructor(ScanResult.class);
        scanResult.SSID = "Cafe Free WiFi";
        // The key must equal the SSID given to postNotification and used in hotSpotMap.
        App.accessPointMap.put("Cafe Free WiFi", scanResult);

        // The delay is pinned between 119 and 120 seconds: nothing under id 655 after 119 s, the
        // notification after one more second.
        App.postNotification("Cafe Free WiFi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(notifications.getNotification(655));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Notification notification = notifications.getNotification(655);
        assertEquals("WiFire", title(notification));
        FrameLayout parent = new FrameLayout(context);
        // `bigContentView` is a RemoteViews; applying it inflates real views under a throwaway
        // parent so the place name can be read.
        TextView placeName = (TextView) notification.bigContentView.apply(context, parent).findViewById(R.id.notification_place_name);
        assertEquals("Corner Cafe", placeName.getText().toString());
    }

    @Test
    public void eachCaptivePortalInTurnIsAnnounced() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is registered with ConnectivityManager, so the app sees Wi-Fi
        // as up when the state broadcast comes.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Notifications are cancelled each round, so the one found under 656 belongs to this SSID;
        // the second round shows an earlier announcement does not suppress the next.
        for (String ssid : new String[]{"Lobby", "Airport_Lounge_Free"}) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(new Intent("com.zensadex.wifire.WIFI_STATE_CHANGE").setPackage(context.getPackageName())
                    .putExtra("wifiState", WiFiState.WIFI_CAPTIVE_PORTAL));
            shadowOf(Looper.getMainLooper()).idle();

            Notification notification = notifications.getNotification(656);
            assertEquals("Login to access free Wi-Fi?", title(notification));
            assertEquals("Auto login available for " + ssid, notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void ratingReminderAsksToRateTheSavedHotspot() {
        // A network name may hold a percent sign.
        App.hotSpotBase.child("hs1").setValue(hotSpot("Cafe 100% Free", "place-cafe"));
        // The key names the hotspot "hs1" written above; commit writes it before the receiver
        // runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("hotspot_rating_key", "hs1").commit();

        // The receiver is called directly with an empty intent, as its alarm would fire it.
        new RatingNotificationAlarmReceiver().onReceive(context, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The percent sign must reach the title unchanged.
        assertEquals("Rate Cafe 100% Free", title(notifications.getNotification(662)));
    }

    @Test
    public void dailyNudgeOnTheDayAfterInstallCountsHotspotsInTheCityAndCancels() throws Exception {
        // One hotspot, a login location near it, and an install time 1.5 days back (INTERVAL_DAY *
        // 3 / 2 = 36 hours), which puts now on the day after install.
        App.hotSpotBase.child("hs1").setValue(hotSpot("Cafe Free WiFi", "place-cafe"));
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("loginLocation").setValue("12.97,77.59");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 3 / 2;

        // The boot receiver schedules the alarm. The earliest scheduled alarm is taken, and its
        // PendingIntent is fired by hand.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        // Other started services are skipped until the nudge service; if it never appears, started
        // becomes null and the loop throws.
        while (!NudgeNotificationService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(context).getNextStartedService();
        }
        // The service is built from the intent the alarm started and given one start command
        // (flags 0, start id 1).
        Robolectric.buildService(NudgeNotificationService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification nudge = notifications.getNotification(658);
        // The count "1" is the single hotspot hs1 near the login location.
        assertEquals("1 WiFire hotspots in your city", title(nudge));
        // Dismissing it sends CancelNotification, which removes it.
        nudge.deleteIntent.send();
        // Idling lets the dismissal's handling remove the notification before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(658));
    }
}
