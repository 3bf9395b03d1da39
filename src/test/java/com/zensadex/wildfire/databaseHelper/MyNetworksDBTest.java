/*
 * A fresh MyNetworksDB is opened on the Robolectric application before each test and closed after
 * it. One test adds, replaces, counts, looks up and deletes own networks by key. The other adds
 * favourite and shared entries with and without an expiry, and checks which are listed and which
 * are expiring.
 */
package com.zensadex.wildfire.databaseHelper;

import com.zensadex.wifire.models.HotSpot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local store of the user's networks: own networks by Firebase key, favourites and shares with their expiry. */
@RunWith(RobolectricTestRunner.class)
public class MyNetworksDBTest {

    private MyNetworksDB db;

    @Before
    public void setUp() {
        db = new MyNetworksDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.closeDB();
    }

    @Test
    public void ownNetworkIsStoredOncePerKeyFoundAndDeleted() {
        db.addMyNetwork(network("HomeNet", "old"), "-Khome", "myNetwork");
        // Same key as the line above: the password is replaced by "new" but the tag stays
        // "myNetwork", as asserted below.
        db.addMyNetwork(network("HomeNet", "new"), "-Khome", "public");
        db.addMyNetwork(network("Office", "pw"), "-Koffice", "public");

        assertEquals(2, db.getAllMyNetworks().size());
        assertEquals(2, db.getMyNetworkCount());
        assertTrue(db.isMyNetworkAdded("-Khome"));
        // The map is keyed by SSID.
        HotSpot home = db.getMyNetworksMap().get("HomeNet");
        assertEquals("new", home.getPassword());
        assertEquals("myNetwork", home.getTag());
        // The two numbers given through setL come back as an equal list.
        assertEquals(Arrays.asList(12.97, 77.59), home.getL());

        db.deleteMyNetwork("-Khome");
        assertFalse(db.isMyNetworkAdded("-Khome"));
        assertEquals(1, db.getAllMyNetworks().size());
    }

    @Test
    public void onlySharedNetworksWithAnExpiryAreListedAsExpiring() {
        // One hour ahead: 3,600 s times 1,000 gives 3,600,000 ms.
        long expiresOn = System.currentTimeMillis() + 3600 * 1000;
        db.addFavouriteNetwork("Cafe", null, "hotspots/-Kcafe", null, "favourite");
        db.addFavouriteNetwork("FriendNet", "enc", "userNetworks/-Kfriend", "phone:+919800000002", "sharedWithMe", expiresOn);
        db.addFavouriteNetwork("Forever", "enc", "userNetworks/-Kforever", "phone:+919800000002", "sharedWithMe", null);
        // With a null key the add returns -1 and stores nothing, leaving three entries.
        assertEquals(-1, db.addFavouriteNetwork("NoKey", null, null, null, "favourite"));

        // All three stored entries count, the favourite Cafe included.
        assertEquals(3, db.getAllSharedNetworks().size());
        assertTrue(db.isFavouriteNetworkAdded("userNetworks/-Kfriend", "sharedWithMe"));
        // The lookup matches the kind as well as the key.
        assertFalse(db.isFavouriteNetworkAdded("userNetworks/-Kfriend", "favourite"));
        HashMap<String, HotSpot> expiring = db.getSharedNetworksWithExpiry();
        // Forever has a null expiry and Cafe was added without one, so only FriendNet is expiring.
        assertEquals(1, expiring.size());
        HotSpot friend = expiring.get("userNetworks/-Kfriend");
        assertEquals("FriendNet", friend.getSsid());
        assertEquals("phone:+919800000002", friend.getOwner());
        assertEquals(expiresOn, friend.getExpiresOn());

        db.deleteFavouriteNetwork("userNetworks/-Kfriend");
        assertTrue(db.getSharedNetworksWithExpiry().isEmpty());
        // Deleting FriendNet leaves Cafe and Forever.
        assertEquals(2, db.getAllSharedNetworks().size());
    }

    private static HotSpot network(String ssid, String password) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid(ssid);
        hotSpot.setPassword(password);
        hotSpot.setL(Arrays.asList(12.97, 77.59));
        return hotSpot;
    }
}
