/*
 * Exercises the home tab using helpers inherited from HomeScreen, which set location, seed
 * hotspots, scan, connect, launch MainActivity and poll with waitUntil. The connection card moves
 * between captive, connected and limited states. Which one it shows depends on whether
 * CaptivePortalServer answers and whether its form has been sent. The hotspot list puts the
 * in-range entry first and connects on tap. Once online, the card offers a speed test, favourite,
 * share and rating. Conditions are polled with waitUntil because the state checks and backend
 * writes finish after the triggering call returns.
 */
package com.zensadex.wildfire.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HomeScreen;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.dialogFragments.NetworkRatingDialog;
import com.zensadex.wildfire.dialogFragments.ShareDialog;
import com.zensadex.wildfire.receivers.RatingNotificationAlarmReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import servers.CaptivePortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab: the connection card, the hotspots around and the actions on the connected network.
 */
public class HomeFragmentTest extends HomeScreen {

    @Test
    public void connectionCardFollowsTheWiFiState() throws Exception {
        // Location and connection are set before launch, so the card's first state comes from an
        // existing connection.
        locationAt(LAT, LNG);
        connectTo("Cafe Portal");
        launch(scan("Cafe Portal", -50));

        // The portal server answers and no form has been sent yet, so the card should show the
        // captive state and a login button naming the SSID.
        waitUntil(subtitleIs(app.getString(R.string.state_captive)));
        TextView login = activity.findViewById(R.id.captive_login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Login to Cafe Portal", login.getText().toString());

        // The user logs in on the portal page; the next check finds the internet.
        submitPortalForm();
        // checkNetworkState is called by hand to run a fresh check after the form is sent, since
        // the Wi-Fi state itself has not changed.
        App.checkNetworkState();
        waitUntil(subtitleIs("Connected"));
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_test_container).getVisibility());

        // Wi-Fi goes away.
        disconnect();
        // With no Wi-Fi, the place name falls back to the app's wifire_networks string.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.wifire_networks).equals(text(R.id.connected_status_place_name));
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.speed_test_container).getVisibility());
    }

    @Test
    public void cardShowsLimitedAccessWhenTheCheckCannotReachAnything() throws Exception {
        locationAt(LAT, LNG);
        connectTo("Cafe Portal");
        // Stopping the portal server leaves the check nothing to reach. It is restarted in finally
        // so later tests find it running even if the wait fails.
        CaptivePortalServer.stop();
        try {
            launch(scan("Cafe Portal", -50));
            waitUntil(subtitleIs(app.getString(R.string.state_limited)));
        } finally {
            CaptivePortalServer.start();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.captive_login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.speed_test_container).getVisibility());
    }

    @Test
    public void hotspotsAroundAreListedAndOneInRangeConnects() throws Exception {
        locationAt(LAT, LNG);
        // h1 is 0.0005 degrees of latitude away, about 55 m, and h2 is 0.01 degrees, about 1.1 km.
        // Only h1's SSID appears in the scan.
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        hotspotInFirebase("h2", "Library WiFi", "City Library", LAT + 0.01, LNG);
        launch(scan("Blue Tokai", -55), scan("HomeNet", -40));
        // The location is given again once the activity is running, and the list is awaited only
        // after this second call.
        locationAt(LAT, LNG);

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows are compared as "name | action" strings from hotspotRows. The in-range
                // hotspot is expected first with CONNECT, while the other row shows only its place
                // name before the separator.
                return hotspotRows().size() == 2
                        && "2".equals(((TextView) activity.findViewById(R.id.hotspot_count_number)).getText().toString());
            }
        });
        assertEquals("Blue Tokai | CONNECT", hotspotRows().get(0));
        assertTrue(hotspotRows().get(1), hotspotRows().get(1).startsWith("City Library | "));
        assertEquals(app.getResources().getQuantityString(R.plurals.hotspot_count, 2),
                ((TextView) activity.findViewById(R.id.hotspot_count_text)).getText().toString());

        // The user taps the hotspot in range; the system joins the network the app configured.
        View row = ((RecyclerView) activity.findViewById(R.id.network_list)).getChildAt(0);
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar_network_connection).getVisibility());
        connectTo("Blue Tokai");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Blue Tokai Coffee".equals(text(R.id.connected_status_place_name));
            }
        });
        waitUntil(subtitleIs(app.getString(R.string.state_captive)));

        // The first connection earns its badge; the hotspot was never rated, so a reminder to rate it is set.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.asList("first_connect").equals(LoggedInUser.read("users/" + LoggedInUser.UID + "/earnedBadges"));
            }
        });
        // The rating reminder's PendingIntent is taken from its alarm and sent by hand after
        // disconnecting. The notification it posts has id 662 and a title built from the SSID.
        PendingIntent reminder = LoggedInUser.alarmFor(RatingNotificationAlarmReceiver.class).operation;
        disconnect();
        reminder.send();
        ShadowLooper.idleMainLooper();
        Notification rate = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(662);
        assertEquals("Rate Blue Tokai", rate.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void hotspotWhoseReviewIsGoneIsAskedToBeRatedAgain() throws Exception {
        // A reviews entry for h1 is set before launch. The reminder is still expected, so an entry
        // pointing at a review that no longer exists does not count as rated.
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("reviews").child("h1").setValue("-Kremoved");
        locationAt(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        launch(scan("Blue Tokai", -55));
        locationAt(LAT, LNG);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hotspotRows().size() == 1;
            }
        });

        ((RecyclerView) activity.findViewById(R.id.network_list)).getChildAt(0).performClick();
        connectTo("Blue Tokai");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoggedInUser.alarmFor(RatingNotificationAlarmReceiver.class) != null;
            }
        });
    }

    @Test
    public void cardNamesThePrivateNetworkJoinedAfterAHotspot() throws Exception {
        onBlueTokaiPastItsPortal();

        connectTo("HomeNet");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "HomeNet".equals(text(R.id.connected_status_place_name));
            }
        });
    }

    @Test
    public void speedTestOnTheConnectedHotspotIsShownAndSaved() throws Exception {
        onBlueTokaiPastItsPortal();

        // Tapping run_speedTest is expected to show both speeds, relabel the button RESET and save
        // a record linking the hotspot h1 and the user.
        activity.findViewById(R.id.run_speedTest).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.upload_speed_text).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_speed_text).getVisibility());
        assertEquals("RESET", ((TextView) activity.findViewById(R.id.run_speedTest)).getText().toString());
        // Takes the first value under speedtests; the test expects only one.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) LoggedInUser.read("speedtests")).values().iterator().next();
        assertEquals("h1", saved.get("hotspot"));
        assertEquals(LoggedInUser.UID, saved.get("user"));
        assertTrue(((Number) saved.get("upload")).doubleValue() > 0);
    }

    @Test
    public void connectedHotspotCanBeFavouritedSharedAndRated() throws Exception {
        onBlueTokaiPastItsPortal();

        activity.findViewById(R.id.favorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("h1"), LoggedInUser.read("users/" + LoggedInUser.UID + "/favourites"));

        activity.findViewById(R.id.share_network).performClick();
        ShadowLooper.idleMainLooper();
        // Share shows ShareDialog under the tag "Dialog Fragment". It is dismissed so the rating
        // dialog is the next fragment looked up.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") instanceof ShareDialog);
        ((ShareDialog) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).dismiss();

        // The rating reminder's notification opens the app on the network.
        controller.newIntent(new Intent(app, MainActivity.class).setAction("RATING")
                .putExtra("hotspot", App.hotSpotMap.get("Blue Tokai")).putExtra("key", "h1").putExtra("ssid", "Blue Tokai"));
        ShadowLooper.idleMainLooper();
        NetworkRatingDialog rating = (NetworkRatingDialog) activity.getSupportFragmentManager().findFragmentByTag("Network Rating Dialog");
        ((RatingBar) rating.getDialog().findViewById(R.id.review_bar)).setRating(4);
        rating.getDialog().findViewById(R.id.submit_rating).performClick();
        ShadowLooper.idleMainLooper();
        // A four-star rating is counted under ratingV2/r4, here reaching 1.
        assertEquals(1L, LoggedInUser.read("hotspots/h1/ratingV2/r4"));
    }

    /** Home screen on the Blue Tokai hotspot, its portal's form sent: connected with internet. */
    private void onBlueTokaiPastItsPortal() throws Exception {
        locationAt(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        submitPortalForm();
        connectTo("Blue Tokai");
        launch(scan("Blue Tokai", -55));
        waitUntil(subtitleIs("Blue Tokai -- Connected"));
    }
}
