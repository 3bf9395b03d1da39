/*
 * Drives adding a network from the main screen's FAB buttons, through HostActivity's network list
 * and the add dialog. LoggedInUser supplies the login, scan results, connections and reads of the
 * backend tree. Each test scans, opens the host screen for one FAB, taps a row through tapNetwork,
 * then presses the dialog's ok button and steps the main looper. The private case expects the
 * network under userNetworks and in the local MyNetworksDB with its password. The public case
 * expects it under hotspots and in App.hotSpotKeyMap. The known-network case expects a hand-off to
 * the system Wi-Fi settings with nothing written.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.zensadex.wildfire.LoggedInUser.scanResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A7: adding a network from the FAB, through HostActivity's add-network screen and AddHotSpotDialogV2. */
@RunWith(RobolectricTestRunner.class)
public class AddHotSpotDialogV2Test {

    /**
     * Launched in setUp right after logIn. Every test opens its HostActivity from this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        LoggedInUser.logIn();
        main = LoggedInUser.launchMain(null);
    }

    @Test
    public void privateNetworkFromTheFabIsSavedToMyNetworks() {
        // The capabilities string marks a WPA2 network, so the dialog that follows asks for a
        // password.
        LoggedInUser.scan(scanResult("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50));
        HostActivity host = LoggedInUser.openHost(main, R.id.fab_private_container);
        assertEquals("Add a private network", host.getSupportActionBar().getTitle());

        Dialog dialog = tapNetwork(host, 0);
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.ssid_name)).getText().toString());
        ((TextView) dialog.findViewById(R.id.wifi_password)).setText("secret-pass-1");
        // The ok button is pressed twice. The first press connects with the typed password. After
        // connectTo reports the join and three seconds of looper time let the dialog react, the
        // second press on its Awesome label saves and closes.
        dialog.findViewById(R.id.ok_button).performClick();
        LoggedInUser.connectTo("HomeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Awesome", ((TextView) dialog.findViewById(R.id.ok_button)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Finishing the host screen marks the end of the flow. The saved record is then found
        // through the first key in the user's myNetworks list.
        assertTrue(host.isFinishing());
        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        String key = ((List<String>) user.get("myNetworks")).get(0);
        Map<String, Object> network = (Map<String, Object>) LoggedInUser.read("userNetworks/" + key);
        assertEquals("HomeNet", network.get("ssid"));
        assertEquals(LoggedInUser.UID, network.get("owner"));
        MyNetworksDB db = new MyNetworksDB(host);
        HotSpot saved = db.getMyNetworksMap().get("HomeNet");
        db.closeDB();
        // The local copy carries the myNetwork tag and gives back the typed password through
        // fetchPlaintextPassword.
        assertEquals("myNetwork", saved.getTag());
        assertEquals("secret-pass-1", saved.fetchPlaintextPassword());
    }

    @Test
    public void publicScreenLeavesOutRouterNamesAndTheNetworkGoesToHotspots() {
        // Two networks are scanned, but the public list must hold one row, so the router-named
        // SSID is expected to be left out and the open one kept.
        LoggedInUser.scan(scanResult("TP-Link_5G", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP][ESS]", -40),
                scanResult("CafeFree", "aa:bb:cc:dd:ee:03", "[ESS]", -60));
        HostActivity host = LoggedInUser.openHost(main, R.id.fab_public_container);
        assertEquals("Add a public network", host.getSupportActionBar().getTitle());
        RecyclerView list = host.findViewById(R.id.network_list);
        assertEquals(1, list.getAdapter().getItemCount());

        Dialog dialog = tapNetwork(host, 0);
        // An open network needs no password: the dialog connects at once.
        LoggedInUser.connectTo("CafeFree");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView ok = dialog.findViewById(R.id.ok_button);
        // After the connection the button reads Skip. The test clicks it twice before idling,
        // which takes the dialog through to the save.
        assertEquals("Skip", ok.getText().toString());
        ok.performClick();
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        String key = ((List<String>) user.get("addedHotspots")).get(0);
        assertEquals("CafeFree", ((Map<String, Object>) LoggedInUser.read("hotspots/" + key)).get("ssid"));
        // The new key also lands in App.hotSpotKeyMap under the SSID, where the deleteAddedHotspot
        // test in the My networks tests looks keys up.
        assertEquals(key, App.hotSpotKeyMap.get("CafeFree"));
    }

    @Test
    public void networkTheDeviceAlreadyKnowsIsSentToWiFiSettings() {
        WifiConfiguration known = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs inside double quotes, so the quotes are part of the value.
        known.SSID = "\"HomeNet\"";
        ((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).addNetwork(known);
        LoggedInUser.scan(scanResult("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50));
        HostActivity host = LoggedInUser.openHost(main, R.id.fab_private_container);

        Dialog dialog = tapNetwork(host, 0);
        TextView ok = dialog.findViewById(R.id.ok_button);
        // Because the device already holds a configuration for this SSID, the dialog offers WiFi
        // settings instead of a password step.
        assertEquals("WiFi settings", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        assertEquals("Tap on \"HomeNet\" and select FORGET", ShadowToast.getTextOfLatestToast());
        // Nothing at all is written under userNetworks, so the read comes back null.
        assertNull(LoggedInUser.read("userNetworks"));
    }

    /**
     * Opens the dialog for one row. The RecyclerView is measured and laid out at 1080 by 1920 by
     * hand, since it creates no child views to click until a layout pass runs. row indexes those
     * laid-out children. The looper is idled so the dialog is showing before
     * ShadowDialog.getLatestDialog fetches it.
     */
    private static Dialog tapNetwork(HostActivity host, int row) {
        RecyclerView list = host.findViewById(R.id.network_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
