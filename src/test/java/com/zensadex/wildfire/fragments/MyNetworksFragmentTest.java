package com.zensadex.wildfire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.utils.FirebaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A8: the user's own networks, from the profile card to the My networks screen: details, delete, share by link. */
@RunWith(RobolectricTestRunner.class)
public class MyNetworksFragmentTest {

    /**
     * Opened on the profile page in setUp. Each test starts the HostActivity from it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        LoggedInUser.logIn();
        HotSpot home = new HotSpot();
        home.setSsid("HomeNet");
        // The password goes in through encryptAndStorePassword, not as plain text. The share test
        // checks that the typed text never reaches the link.
        home.encryptAndStorePassword("secret-pass-1");
        home.setL(Arrays.asList(12.97, 77.59));
        home.setOwner(LoggedInUser.UID);
        home.setTag("myNetwork");
        App.userNetworks.child("-Khome").setValue(home);
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("myNetworks").setValue(Arrays.asList("-Khome"));
        // The profile page shows the my_networks_list card that the first test reads.
        main = LoggedInUser.launchMainOn(MainActivity.PAGE_PROFILE);
    }

    @Test
    public void ownNetworkIsListedAndDeletedFromItsDetails() {
        LinearLayout card = main.findViewById(R.id.my_networks_list);
        assertEquals("HomeNet", ((TextView) card.getChildAt(0).findViewById(R.id.my_network_name)).getText().toString());

        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        RecyclerView list = listOf(host);
        View row = list.getChildAt(0);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.my_network_name)).getText().toString());
        assertEquals("Private", ((TextView) row.findViewById(R.id.my_network_subtext)).getText().toString());

        Dialog details = openDetails(row);
        assertEquals("HomeNet", ((TextView) details.findViewById(R.id.my_network_title)).getText().toString());
        details.findViewById(R.id.delete_network).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting an own network must remove both its userNetworks record and its key from
        // myNetworks. The list then shows the no_my_networks text and has zero rows.
        assertNull(LoggedInUser.read("userNetworks/-Khome"));
        Map<String, Object> user = (Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID);
        List<String> myNetworks = (List<String>) user.get("myNetworks");
        // myNetworks may be removed entirely or merely lose the key; both pass.
        assertTrue(myNetworks == null || !myNetworks.contains("-Khome"));
        TextView empty = host.findViewById(R.id.text_error);
        assertEquals(host.getString(R.string.no_my_networks), empty.getText().toString());
        assertEquals(0, listOf(host).getAdapter().getItemCount());
    }

    @Test
    public void sharingANetworkSendsALinkThatCarriesItButNotItsPlainPassword() {
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        listOf(host).getChildAt(0).findViewById(R.id.share_my_network).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog share = ShadowDialog.getLatestDialog();
        // got_it dismisses the explanation and starts the system chooser. The message is read from
        // the wrapped EXTRA_INTENT.
        share.findViewById(R.id.got_it).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Hey, I'm sharing my WiFi network HomeNet"));
        android.net.Uri link = android.net.Uri.parse(text.substring(text.indexOf("wildfire://")));
        assertEquals("HomeNet", link.getQueryParameter("ssid"));
        assertEquals("userNetworks/-Khome", link.getQueryParameter("hotspotDBKey"));
        assertEquals(LoggedInUser.UID, link.getQueryParameter("sharedBy"));
        assertFalse(text.contains("secret-pass-1"));
    }

    @Test
    public void publicNetworkNotNearbyIsTakenOffMyListButStaysPublic() {
        publicCafeInFirebase();
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("addedHotspots").setValue(Arrays.asList("-Kcafe"));
        // getMyNetworks is called by hand so the addedHotspots entry, written after launch,
        // reaches the list before the screen opens.
        FirebaseHelper.getMyNetworks();
        shadowOf(Looper.getMainLooper()).idle();
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        View row = null;
        // Rows are found by name because the list holds both HomeNet and CafeFree and their order
        // is not assumed.
        for (int i = 0; i < listOf(host).getChildCount(); i++)
            if ("CafeFree".equals(((TextView) listOf(host).getChildAt(i).findViewById(R.id.my_network_name)).getText().toString()))
                row = listOf(host).getChildAt(i);
        assertEquals("Public", ((TextView) row.findViewById(R.id.my_network_subtext)).getText().toString());

        openDetails(row).findViewById(R.id.delete_network).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Taking a public network off only drops its key from addedHotspots. The hotspots record
        // stays, and one row, HomeNet, remains.
        assertEquals("CafeFree", ((Map<String, Object>) LoggedInUser.read("hotspots/-Kcafe")).get("ssid"));
        List<String> added = (List<String>) ((Map<String, Object>) LoggedInUser.read("users/" + LoggedInUser.UID)).get("addedHotspots");
        assertTrue(added == null || added.isEmpty());
        assertEquals(1, listOf(host).getAdapter().getItemCount());
    }

    @Test
    public void publicNetworkAddedAfterTheLastOneWasTakenOffIsTheOnlyOneOnTheUsersRecord() {
        // pushHotspot records the new key in App.hotSpotKeyMap, which deleteAddedHotspot then
        // reads. The looper is idled after each call so each step completes before the next
        // starts.
        FirebaseHelper.pushHotspot(openNetwork("CafeFree"), false);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseHelper.deleteAddedHotspot(App.hotSpotKeyMap.get("CafeFree"), false);
        shadowOf(Looper.getMainLooper()).idle();

        FirebaseHelper.pushHotspot(openNetwork("ParkFree"), false);
        shadowOf(Looper.getMainLooper()).idle();

        // After an add and its removal, a second add must leave addedHotspots holding only the new
        // key.
        assertEquals(Arrays.asList(App.hotSpotKeyMap.get("ParkFree")),
                LoggedInUser.read("users/" + LoggedInUser.UID + "/addedHotspots"));
    }

    @Test
    public void detailsConnectOnlyToANetworkInRange() {
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        Dialog details = openDetails(listOf(host).getChildAt(0));
        // With no scan result for HomeNet, connect shows "Network out of range" and disables
        // itself. The dialog is closed and reopened after the scan so a fresh, enabled button is
        // used.
        details.findViewById(R.id.connect_button).performClick();
        assertEquals("Network out of range", ShadowToast.getTextOfLatestToast());
        assertFalse(details.findViewById(R.id.connect_button).isEnabled());
        details.findViewById(R.id.close_button).performClick();

        LoggedInUser.scan(LoggedInUser.scanResult("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50));
        details = openDetails(listOf(host).getChildAt(0));
        details.findViewById(R.id.connect_button).performClick();
        assertEquals("Connecting to HomeNet", ShadowToast.getTextOfLatestToast());
        WifiManager wifiManager = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Connecting adds a configuration for the quoted SSID, which is first in the list because
        // none existed before.
        assertEquals("\"HomeNet\"", wifiManager.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void sharedTabDeletesTheRowThatWasTapped() {
        MyNetworksDB db = new MyNetworksDB(main);
        long expiresOn = System.currentTimeMillis() + 3600 * 1000;
        // Three shared networks, all tagged sharedWithMe and expiring in an hour, keyed as
        // userNetworks/-K followed by the name.
        for (String name : Arrays.asList("Alpha", "Beta", "Gamma"))
            db.addFavouriteNetwork(name, null, "userNetworks/-K" + name, "phone:+919800000002", "sharedWithMe", expiresOn);
        db.closeDB();
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        // The shared tab is measured and laid out by hand, like listOf, so its rows exist as
        // children.
        RecyclerView shared = host.myNetworksScreen.getSharedNetwork().getView().findViewById(R.id.my_networks);
        shared.measure(0, 0);
        shared.layout(0, 0, 1080, 1920);
        View beta = null;
        for (int i = 0; i < shared.getChildCount(); i++)
            if ("Beta".equals(((TextView) shared.getChildAt(i).findViewById(R.id.my_network_name)).getText().toString()))
                beta = shared.getChildAt(i);
        openDetails(beta).findViewById(R.id.delete_network).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        db = new MyNetworksDB(main);
        java.util.Set<String> left = db.getSharedNetworkMap().keySet();
        db.closeDB();
        // getSharedNetworkMap is keyed by name. Deleting Beta must leave exactly Alpha and Gamma
        // there and two rows in the adapter.
        assertEquals(new java.util.HashSet<>(Arrays.asList("Alpha", "Gamma")), left);
        assertEquals(2, shared.getAdapter().getItemCount());
    }

    @Test
    public void sharedTabListsEachNetworkOnceWhenItsViewIsRebuilt() {
        MyNetworksDB db = new MyNetworksDB(main);
        db.addFavouriteNetwork("Alpha", null, "userNetworks/-KAlpha", "phone:+919800000002", "sharedWithMe", System.currentTimeMillis() + 3600 * 1000);
        db.closeDB();
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        MyNetworksFragment shared = host.myNetworksScreen.getSharedNetwork();
        FragmentManager tabs = host.myNetworksScreen.getChildFragmentManager();
        // Detaching and reattaching with commitNow destroys and rebuilds the tab's view at once.
        // The adapter must still hold one row, not one for each build.
        tabs.beginTransaction().detach(shared).commitNow();
        tabs.beginTransaction().attach(shared).commitNow();
        RecyclerView list = shared.getView().findViewById(R.id.my_networks);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void favouriteArrivingWhileTheScreenIsOpenShowsOnTheSharedTab() {
        publicCafeInFirebase();
        HostActivity host = LoggedInUser.openHost(main, R.id.my_networks_more);
        // The favourite is written after the screen is open, and getMyNetworks is run by hand. The
        // open shared tab must then show it.
        App.wildFireBase.child("users").child(LoggedInUser.UID).child("favourites").setValue(Arrays.asList("-Kcafe"));
        FirebaseHelper.getMyNetworks();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView shared = host.myNetworksScreen.getSharedNetwork().getView().findViewById(R.id.my_networks);
        assertEquals(1, shared.getAdapter().getItemCount());
    }

    /** A public network, CafeFree, stored under the key -Kcafe. */
    private static void publicCafeInFirebase() {
        HotSpot cafe = new HotSpot();
        cafe.setSsid("CafeFree");
        cafe.setL(Arrays.asList(12.97, 77.59));
        cafe.setTag("public");
        App.hotSpotBase.child("-Kcafe").setValue(cafe);
    }

    /**
     * An open network with a location and no password, suitable for pushHotspot.
     */
    private static HotSpot openNetwork(String ssid) {
        HotSpot network = new HotSpot();
        network.setSsid(ssid);
        network.setType("open");
        network.setL(Arrays.asList(12.97, 77.59));
        return network;
    }

    /**
     * Idles the looper so the details dialog is showing before ShadowDialog.getLatestDialog
     * fetches it.
     */
    private static Dialog openDetails(View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Measures and lays out on every call, so children reflect the adapter's current data after a
     * delete or refresh.
     */
    private static RecyclerView listOf(HostActivity host) {
        RecyclerView list = host.myNetworksScreen.getMyNetworkFragment().getView().findViewById(R.id.my_networks);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
