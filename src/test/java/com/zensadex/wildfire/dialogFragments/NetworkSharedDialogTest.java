package com.zensadex.wildfire.dialogFragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.LoginActivityTest;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.receivers.SharedNetworkExpiryAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A9: a share link opens the app, the network is saved and announced; its expiry alarm takes it away again. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSharedDialogTest {

    /**
     * Sharer id with a provider prefix. substring(9) cuts the first nine characters, "phone:+91",
     * and leaves the digits passed to the sign-up helper.
     */
    private static final String SHARER = "phone:+919800000002";
    /**
     * The link carries this key as hotspotDBKey, and the user's sharedWithMe list holds it after a
     * share.
     */
    private static final String KEY = "userNetworks/-Kfriend";

    private WifiManager wifiManager;

    @Before
    public void setUp() {
        LoggedInUser.logIn();
        // Read by configuredSsids to see which networks were added to the device.
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void sharedLinkSavesTheNetworkAndNamesTheSharer() throws Exception {
        // The sharer signed up through the login screen, on their own phone.
        LoginActivityTest.signUpWithGoogle(Robolectric.buildActivity(LoginActivity.class).setup().get(), SHARER.substring(9), "Ravi", "Kumar");
        // logIn runs again to switch back to the test user before the link is opened.
        LoggedInUser.logIn();
        // One hour ahead: 3600 * 1000 milliseconds.
        long expiresOn = System.currentTimeMillis() + 3600 * 1000;
        openLink(expiresOn);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("FriendNet", text(dialog, R.id.network_name));
        assertEquals("Ravi shared a Wi-Fi network with you", text(dialog, R.id.share_network_title));
        assertTrue(configuredSsids().contains("\"FriendNet\""));
        MyNetworksDB db = new MyNetworksDB(RuntimeEnvironment.getApplication());
        HotSpot saved = db.getSharedNetworksWithExpiry().get(KEY);
        db.closeDB();
        assertEquals("FriendNet", saved.getSsid());
        assertEquals(expiresOn, saved.getExpiresOn());
        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        assertEquals(Arrays.asList(KEY), user.get("sharedWithMe"));
        // In the sharedNetworkExpiry map the key's slash appears as '~', so the entry is
        // userNetworks~-Kfriend.
        assertEquals(expiresOn, ((Map<String, Object>) user.get("sharedNetworkExpiry")).get("userNetworks~-Kfriend"));
        // The expiry alarm must fire at exactly the link's expiresOn.
        assertEquals(expiresOn, LoggedInUser.alarmFor(SharedNetworkExpiryAlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void expiryAlarmRemovesTheSharedNetworkAndSaysSo() {
        openLink(System.currentTimeMillis() + 3600 * 1000);
        // The share dialog is closed first, so the latest dialog read later is the one the alarm
        // brings up.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        PendingIntent alarm = LoggedInUser.alarmFor(SharedNetworkExpiryAlarmReceiver.class).operation;

        // The alarm is fired by hand: the PendingIntent's saved intent is broadcast and the looper
        // idled so the receiver runs.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(configuredSsids().contains("\"FriendNet\""));
        MyNetworksDB db = new MyNetworksDB(RuntimeEnvironment.getApplication());
        assertTrue(db.getSharedNetworksWithExpiry().isEmpty());
        db.closeDB();
        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        List<String> shared = (List<String>) user.get("sharedWithMe");
        // The list may be removed entirely or left empty; both are accepted.
        assertTrue(shared == null || shared.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Access to FriendNet has expired", text(dialog, R.id.share_network_title));
    }

    @Test
    public void linkThatHasAlreadyExpiredSavesNothing() {
        // Ten seconds ahead is expected to count as already expired. The test expects the expired
        // dialog, no configured network, no alarm and no stored share.
        openLink(System.currentTimeMillis() + 10 * 1000);

        assertEquals("Access to FriendNet has expired", text(ShadowDialog.getLatestDialog(), R.id.share_network_title));
        assertFalse(configuredSsids().contains("\"FriendNet\""));
        assertNull(LoggedInUser.alarmFor(SharedNetworkExpiryAlarmReceiver.class));
        MyNetworksDB db = new MyNetworksDB(RuntimeEnvironment.getApplication());
        assertTrue(db.getAllSharedNetworks().isEmpty());
        db.closeDB();
    }

    /** Opens the app with a link as the sharer's ShareDialog makes it (password in its stored, encrypted form). */
    private MainActivity openLink(long expiresOn) {
        LoggedInUser.scan(LoggedInUser.scanResult("FriendNet", "aa:bb:cc:dd:ee:09", "[WPA2-PSK-CCMP][ESS]", -55));
        HotSpot network = new HotSpot();
        network.encryptAndStorePassword("friend-pass-1");
        Uri link = new Uri.Builder().scheme("wildfire").authority("share")
                .appendQueryParameter("ssid", "FriendNet")
                .appendQueryParameter("password", network.getPassword())
                .appendQueryParameter("hotspotDBKey", KEY)
                .appendQueryParameter("sharedBy", SHARER)
                .appendQueryParameter("expiresOn", String.valueOf(expiresOn)).build();
        return LoggedInUser.launchMain(new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Collects the SSID of every configuration WifiManager holds, each still in its double quotes.
     */
    private List<String> configuredSsids() {
        List<String> ssids = new java.util.ArrayList<>();
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks())
            ssids.add(c.SSID);
        return ssids;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
