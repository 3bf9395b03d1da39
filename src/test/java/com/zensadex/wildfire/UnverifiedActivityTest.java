/*
 * Tests UnverifiedActivity, which lists the Wi-Fi networks in range so that one can be added.
 * Scans are fed either by setting results on the shadow WifiManager and sending
 * SCAN_RESULTS_AVAILABLE_ACTION, or through LoggedInUser.scan. The tests cover reaching the screen
 * from the home card and opening the password dialog, and the list no longer refreshing once the
 * screen is destroyed. They also check that the dialog waits for the chosen SSID rather than any
 * network the device joins.
 */
package com.zensadex.wildfire;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnverifiedActivityTest {

    /**
     * The BSSID ends in 10 plus the SSID length, so "Office" gets 16 and "Corner Cafe" gets 21,
     * keeping the two test networks apart.
     */
    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:" + (10 + ssid.length());
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    @Test
    public void withNoWiFireNetworkNearbyTheCardOpensTheNetworksInRangeToAddOne() {
        LoggedInUser.logIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Corner Cafe", "[ESS]", -40), scan("Office", "[WPA2-PSK-CCMP][ESS]", -70)));
        // The broadcast delivers the results set above to receivers registered for scan results.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // An empty hotspot list makes the home fragment show the no-hotspots card checked next.
        main.getHomeFragment().wiFireView.addHotspots(new ArrayList<HotSpot>(), false);
        View card = main.findViewById(R.id.error_layout);
        assertTrue(LoggedInUser.shows(card, main.getString(R.string.no_hotspots_nearby)));
        card.performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        UnverifiedActivity unverified = Robolectric.buildActivity(UnverifiedActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = unverified.findViewById(R.id.available_networks);
        // Robolectric does no layout by itself; without measure and layout the RecyclerView has no
        // view holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row; its SSID is read from the popup and checked to be Office below, so row
        // order is part of the test.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        View popup = unverified.findViewById(R.id.add_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        String picked = ((TextView) popup.findViewById(R.id.ssid_name)).getText().toString();
        popup.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", picked);
        assertTrue(unverified.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") != null);
    }

    @Test
    public void leftScreenStopsRefreshingItsList() {
        LoggedInUser.logIn();
        LoggedInUser.scan(scan("Corner Cafe", "[ESS]", -40));
        ActivityController<UnverifiedActivity> screen = Robolectric.buildActivity(UnverifiedActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = screen.get().findViewById(R.id.available_networks);
        assertEquals(1, list.getAdapter().getItemCount());
        // Going back does not move the controller on by itself, so pause, stop and destroy are
        // driven by hand.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        LoggedInUser.scan(scan("Corner Cafe", "[ESS]", -40), scan("Office", "[WPA2-PSK-CCMP][ESS]", -70));
        // Seven and a half seconds pass on the main looper after the new scan, yet the destroyed
        // screen's list still holds one network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void thePasswordDialogWaitsForTheChosenNetworkNotAnotherOneJoinedMeanwhile() {
        LoggedInUser.logIn();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Office", "[WPA2-PSK-CCMP][ESS]", -70)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // As the home card starts it.
        UnverifiedActivity unverified = Robolectric.buildActivity(UnverifiedActivity.class, new Intent(app, UnverifiedActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = unverified.findViewById(R.id.available_networks);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        unverified.findViewById(R.id.add_popup).findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) unverified.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        ((EditText) dialog.getDialog().findViewById(R.id.wifi_password)).setText("office-pass");
        dialog.getDialog().findViewById(R.id.ok_button).performClick();

        // Meanwhile the device joins another saved network.
        LoggedInUser.connectTo("HomeNet");
        // The state-change broadcast is what tells the app that the device joined HomeNet.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog stays up because HomeNet is not the network it is waiting for.
        assertTrue(dialog.isAdded());
        assertTrue(dialog.getDialog().isShowing());

        // Half a minute on, the attempt has failed; the other network is not added in its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The error view shows while the screen stays open, and HomeNet gets no key.
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.connection_error).getVisibility());
        assertFalse(unverified.isFinishing());
        assertFalse(App.hotSpotKeyMap.containsKey("HomeNet"));

        // The user tries again, and the device joins the chosen network.
        ((EditText) dialog.getDialog().findViewById(R.id.wifi_password)).setText("office-pass");
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        LoggedInUser.connectTo("Office");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Joining Office completes the add: the screen finishes and Office gets an entry in
        // App.hotSpotKeyMap.
        assertTrue(unverified.isFinishing());
        assertTrue(App.hotSpotKeyMap.containsKey("Office"));
    }
}
