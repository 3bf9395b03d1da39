/*
 * Keeps a signed-in user's record in a Firebase Realtime Database in step with the app: hotspots
 * they add, private networks, favourites, networks shared with them, badges, counters, ratings,
 * speed tests and recorded captive-portal logins. Almost every method follows one pattern: read
 * the user's node once, change a list or value in memory, then write just that child back with
 * updateChildren so the user's other fields stay as they are. Results go back to the UI only as
 * local broadcasts (global for ratings) whose action strings and extra keys are the contract with
 * receivers. All Firebase callbacks are asynchronous, so nothing a method starts has finished when
 * the method returns. The static fields are scratch space that each callback overwrites.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.databaseHelper.RecordedLoginDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Purely static: there is no instance state and the only fields are the scratch lists and key
 * constants below. Every user-scoped method quietly does nothing when Util.getUserId() returns
 * null, so callers cannot tell a skipped call from one that succeeded.
 */
public class FirebaseHelper {

    /**
     * Replaced by the list read in addHotspotForUser's callback each time that callback runs, and
     * it holds whatever was last read and written; no other method reads it.
     */
    static List<String> addedHotspots;
    /**
     * Set only inside addBadgeForUser's callback, either to the stored list or to a new empty
     * list.
     */
    static List<String> earnedBadges;
    /**
     * Set only inside addFavouriteForUser's callback before the favourites child is written back.
     */
    static List<String> favouriteNetworks;
    /**
     * Set only inside addMyNetworkForUser's callback; getMyNetworks declares a local list with the
     * same name that hides this field.
     */
    static List<String> myNetworks;
    /**
     * Keys are hotspot paths with '/' replaced by '~', values are the expiry Long passed to
     * addSharedNetworkForUser; read and rewritten whole on each call.
     */
    static Map<String, Long> sharedExpiries;

    /**
     * These constants name children of a user's node; other methods use the same names as string
     * literals, so renaming a constant alone does not move data that is stored.
     */
    public static final String ADDED_HOTSPOTS_ARRAY_KEY = "addedHotspots";
    /**
     * Stored as a map beside the sharedWithMe list rather than inside it, so one entry per shared
     * path can carry an expiry.
     */
    public static final String SHARED_EXPIRIES_KEY = "sharedNetworkExpiry";
    public static final String MY_NETWORKS_ARRAY_KEY = "myNetworks";
    public static final String SHARED_WITH_ME_ARRAY_KEY = "sharedWithMe";
    public static final String FAVOURITES_ARRAY_KEY = "favourites";
    /**
     * Set only inside addSharedNetworkForUser's callback; getMyNetworks uses a local list with the
     * same name.
     */
    static List<String> sharedNetworks;

    /**
     * Writes a new hotspot and records it in three places: the database node, the user's own key
     * list, and the local MyNetworksDB. A private hotspot goes under App.userNetworks and into
     * myNetworks; a public one goes under App.hotSpotBase, into addedHotspots, into the in-memory
     * SSID maps, and triggers a "stateChanged" broadcast.
     */
    public static void pushHotspot(HotSpot hotSpot, boolean privateHotspot) {
        // The owner comes from the "login" preferences and not from Util.getUserId(); if "uid" was
        // never saved, the hotspot is stored with a null owner and still pushed.
        SharedPreferences prefs = App.mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = prefs.getString("uid", null);
        hotSpot.setOwner(userId);
        if (privateHotspot) {
            hotSpot.setTag("myNetwork");
            // push() makes a unique child key on the client, so getKey() gives the final key at
            // once, before the server confirms the write; that is what lets the key be linked to
            // the user and stored locally in the same pass.
            DatabaseReference fb = App.userNetworks.push();
            fb.setValue(hotSpot);
            String privateHotspotKey = fb.getKey();
            // Beyond recording the key, a successful write in addMyNetworkForUser also calls
            // getMyNetworks, so the My Networks lists are rebroadcast after a private hotspot is
            // added.
            addMyNetworkForUser(privateHotspotKey);
            MyNetworksDB myNetworksDB = new MyNetworksDB(App.mContext);
            // The local row records the same key and tag as the database, so later deletes by key
            // can match both copies.
            myNetworksDB.addMyNetwork(hotSpot, privateHotspotKey, "myNetwork");
            // A new MyNetworksDB is opened and closed for each push; nothing keeps it open between
            // calls.
            myNetworksDB.closeDB();
        } else {
            MainActivity.hotspotAddedByUser = true;
            hotSpot.setTag("public");
            DatabaseReference fb = App.hotSpotBase.push();
            fb.setValue(hotSpot);
            String hsKey = fb.getKey();
            addHotspotForUser(hsKey);
            MyNetworksDB myNetworksDB = new MyNetworksDB(App.mContext);
            myNetworksDB.addMyNetwork(hotSpot, fb.getKey(), "public");
            myNetworksDB.closeDB();
            // Keyed by SSID, so a second public hotspot with the same SSID replaces the earlier
            // key; updateHotspotPassword, rateHotspot and saveRecordedLogin look hotspots up
            // through this map.
            App.hotSpotKeyMap.put(hotSpot.getSsid(), hsKey);
            // getType() must not be null here or equals throws; only hotspots typed "open" are
            // remembered as the last open hotspot for their SSID.
            if (hotSpot.getType().equals("open")) {
                App.lastOpenHotspot.put(hotSpot.getSsid(), hsKey);
            }
            // Carries no extras; receivers only learn that something changed and must reload what
            // they need.
            Intent intent = new Intent("stateChanged");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Finds the database key by SSID through App.hotSpotKeyMap, so it only reaches public hotspots
     * that were pushed or mapped in this process; with no mapping it does nothing. Only the
     * password child is overwritten.
     */
    public static void updateHotspotPassword(HotSpot hotspot) {
        String publicKey = App.hotSpotKeyMap.get(hotspot.getSsid());
        if (publicKey != null) {
            App.hotSpotBase.child(publicKey).child("password").setValue(hotspot.getPassword());
        }
    }

    /**
     * Appends one key to the user's addedHotspots list. Steps: read the whole user node once, take
     * the stored list or start an empty one, append, then write that child back. Nothing is
     * written if there is no user id or the read is cancelled.
     */
    public static void addHotspotForUser(String hsKey) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        Log.d("addHotspotForUser", "called");
        if (uid != null) {
            final String currentUserId = uid;
            final String newHotspotKey = hsKey;
            // A single-value listener fires once with the current data and then detaches, so the
            // callback runs at most once per call.
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("addHotspotForUser", "ondatachanged");
                    if (dataSnapshot.hasChild(ADDED_HOTSPOTS_ARRAY_KEY)) {
                        // The whole user node is cast to a map of lists, but only the
                        // addedHotspots entry is read, so other children of other types are not
                        // touched by the cast.
                        Map<String, List<String>> val = (Map<String, List<String>>) dataSnapshot.getValue();
                        addedHotspots = val.get(ADDED_HOTSPOTS_ARRAY_KEY);
                        addedHotspots.size();
                    } else {
                        addedHotspots = new ArrayList<String>();
                    }
                    // No duplicate check, unlike the other add methods: calling twice with one key
                    // stores it twice, and getMyNetworks later drops the repeat when it reads the
                    // list.
                    addedHotspots.add(newHotspotKey);
                    DatabaseReference user = userRef.child(currentUserId);
                    Map<String, Object> userData = new HashMap<>();
                    userData.put(ADDED_HOTSPOTS_ARRAY_KEY, addedHotspots);
                    // updateChildren replaces only the addedHotspots child with the full list; the
                    // user's other fields are left as stored.
                    user.updateChildren(userData);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.d("addHotspotForUser", firebaseError.getMessage());
                }
            });
        }
    }

    // this method adds a newly created network to the myNetworks list
    public static void addMyNetworkForUser(String hsKey) {
        // Same read-append-write pattern as addHotspotForUser, for the myNetworks list, with two
        // differences: a key already present is not added again, and the write carries a
        // completion listener.
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        Log.d("addMyNetworkForUser", "called");
        if (uid != null) {
            final String currentUserId = uid;
            final String newHotspotKey = hsKey;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("addMyNetworkForUser", "ondatachanged");
                    if (dataSnapshot.hasChild(MY_NETWORKS_ARRAY_KEY)) {
                        Map<String, List<String>> val = (Map<String, List<String>>) dataSnapshot.getValue();
                        myNetworks = val.get(MY_NETWORKS_ARRAY_KEY);
                        myNetworks.size();
                    } else {
                        myNetworks = new ArrayList<String>();
                    }
                    // Keeps myNetworks free of repeats when the same private hotspot key is
                    // registered twice.
                    if (!myNetworks.contains(newHotspotKey)) {
                        myNetworks.add(newHotspotKey);
                    }
                    DatabaseReference user = userRef.child(currentUserId);
                    Map<String, Object> userData = new HashMap<>();
                    userData.put(MY_NETWORKS_ARRAY_KEY, myNetworks);
                    // The completion listener fires once the server accepts or rejects the write;
                    // a rejected write is ignored with no log.
                    user.updateChildren(userData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                            // Refreshing only after the write succeeds means getMyNetworks reads a
                            // list that already holds the new key.
                            if (firebaseError == null) {
                                // only if the user has added the above network, fetch the full set of hotspots associated with them
                                getMyNetworks();
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.d("addMyNetworkForUser", firebaseError.getMessage());
                }
            });
        }
    }

    /**
     * Adds a key to the favourites list once; repeats are ignored but the list is written back
     * either way. No refresh broadcast follows, so callers that show favourites must call
     * getMyNetworks themselves.
     */
    public static void addFavouriteForUser(String hsKey) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        Log.d("addFavouriteForUser", "called");
        if (uid != null) {
            final String currentUserId = uid;
            final String newHotspotKey = hsKey;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("addFavouriteForUser", "ondatachanged");
                    if (dataSnapshot.hasChild(FAVOURITES_ARRAY_KEY)) {
                        Map<String, List<String>> val = (Map<String, List<String>>) dataSnapshot.getValue();
                        favouriteNetworks = val.get(FAVOURITES_ARRAY_KEY);
                    } else {
                        favouriteNetworks = new ArrayList<String>();
                    }
                    if (!favouriteNetworks.contains(newHotspotKey)) {
                        favouriteNetworks.add(newHotspotKey);
                    }
                    DatabaseReference user = userRef.child(currentUserId);
                    Map<String, Object> userData = new HashMap<>();
                    userData.put(FAVOURITES_ARRAY_KEY, favouriteNetworks);
                    user.updateChildren(userData);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    // The error code is read and dropped; a cancelled read leaves favourites
                    // unchanged with no log.
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Records a network shared with this user. hsKey is a two-part path such as "nodeA/key1",
     * which getMyNetworks later resolves as a child of a child. Its expiry is stored under the
     * same path with '/' turned into '~', because a Realtime Database key cannot contain '/':
     * "nodeA/key1" is saved as "nodeA~key1". The method logs under addMyNetworkForUser's tag.
     */
    public static void addSharedNetworkForUser(String hsKey, Long expiresOn) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        Log.d("addMyNetworkForUser", "called");
        if (uid != null) {
            final String currentUserId = uid;
            final String newHotspotKey = hsKey;
            final Long expiry = expiresOn;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("addMyNetworkForUser", "ondatachanged");
                    // The whole node is read once up front; val is only used inside the hasChild
                    // branches, so a user with no node does not reach val.get.
                    Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                    if (dataSnapshot.hasChild(SHARED_WITH_ME_ARRAY_KEY)) {
                        sharedNetworks = (List<String>) val.get(SHARED_WITH_ME_ARRAY_KEY);
                    } else {
                        sharedNetworks = new ArrayList<String>();
                    }

                    if (dataSnapshot.hasChild(SHARED_EXPIRIES_KEY)) {
                        sharedExpiries = (Map<String, Long>) val.get(SHARED_EXPIRIES_KEY);
                    } else {
                        sharedExpiries = new HashMap<String, Long>();
                    }
                    // The expiry is recorded only when the key is new; sharing an already listed
                    // network again keeps its first expiry even if a new one is passed. A null
                    // expiresOn stores no expiry entry.
                    if (!sharedNetworks.contains(newHotspotKey)) {
                        sharedNetworks.add(newHotspotKey);
                        if (expiry != null) {
                            sharedExpiries.put(newHotspotKey.replace('/', '~'), expiry);
                        }
                    }
                    DatabaseReference user = userRef.child(currentUserId);
                    Map<String, Object> userData = new HashMap<>();
                    userData.put(SHARED_WITH_ME_ARRAY_KEY, sharedNetworks);
                    // The list and the expiry map go out in one updateChildren call, so both
                    // children change in the same write.
                    userData.put(SHARED_EXPIRIES_KEY, sharedExpiries);
                    user.updateChildren(userData);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }


    /**
     * Awards a badge at most once: the title is added, the list written back and a notification
     * shown only when the stored list does not already contain it. Both incrementConnectionCounter
     * milestones route through here.
     */
    public static void addBadgeForUser(final String badgeTitle) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        Log.d("addBadgeForUser", "called");
        if (uid != null) {
            final String currentUserId = uid;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("addBadgeForUser", "ondatachanged");
                    if (dataSnapshot.hasChild("earnedBadges")) {
                        Map<String, List<String>> val = (Map<String, List<String>>) dataSnapshot.getValue();
                        earnedBadges = val.get("earnedBadges");
                        earnedBadges.size();
                    } else {
                        earnedBadges = new ArrayList<String>();
                    }
                    if (!earnedBadges.contains(badgeTitle)) {
                        earnedBadges.add(badgeTitle);
                        Map<String, Object> userData = new HashMap<>();
                        userData.put("earnedBadges", earnedBadges);
                        userRef.child(currentUserId).updateChildren(userData);
                        // Runs right after the write is issued, not after the server confirms it,
                        // so the notification appears even if that write is later rejected.
                        NotificationUtils.showBadgeNotificationOrPopup(badgeTitle);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Merges the given map into the user's node: each key replaces only that child. An empty map
     * writes nothing useful but is still sent; with no user id nothing is sent.
     */
    public static void addPropertyForUser(Map<String, Object> userData) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        if (uid != null) {
            final String currentUserId = uid;
            DatabaseReference user = userRef.child(currentUserId);
            user.updateChildren(userData);
        }

    }

    /**
     * Saves the current location as a "latitude,longitude" string; for example 12.5 and -3.25
     * become "12.5,-3.25". When Util.getLocation returns null an empty map is passed on, which
     * changes no field.
     */
    public static void addLocationForUser() {
        Location location = Util.getLocation(App.mContext);
        Map<String, Object> userData = new HashMap<>();
        if (location != null) {
            double[] loginLocation = {location.getLatitude(), location.getLongitude()};
            userData.put("loginLocation", loginLocation[0] + "," + loginLocation[1]);
        }
        addPropertyForUser(userData);
    }

    /**
     * Answers with a "user_earned_badges" local broadcast. The "badges" extra holds the stored
     * list, or null when there is no user id, no snapshot or no earnedBadges child. If the child
     * exists but reads back as null, no broadcast is sent at all.
     */
    public static void getUserAddedBadges() {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("getUserAddedBadges", "ondatachanged");
                    if (dataSnapshot != null) {
                        Log.d("getUserAddedBadges", "uid!=null");
                        if (dataSnapshot.hasChild("earnedBadges")) {
                            Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                            ArrayList<String> userEarnedBadges = (ArrayList<String>) val.get("earnedBadges");
                            if (userEarnedBadges != null) {
                                sendUserAddedBadgesBroadcast(userEarnedBadges);
                            }
                        } else {
                            sendUserAddedBadgesBroadcast(null);
                        }
                    } else {
                        sendUserAddedBadgesBroadcast(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        } else {
            sendUserAddedBadgesBroadcast(null);
        }
    }

    /**
     * A null list is still put as the extra, so receivers get null from getStringArrayListExtra
     * and must treat it as no badges.
     */
    private static void sendUserAddedBadgesBroadcast(@Nullable ArrayList<String> userEarnedBadges) {
        Intent intent = new Intent("user_earned_badges");
        intent.putStringArrayListExtra("badges", userEarnedBadges);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Counts successful connections per user and awards milestone badges. The count is read once
     * and the new value written through addPropertyForUser in a separate step, not as a
     * transaction.
     */
    public static void incrementConnectionCounter() {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("ConnectionCounter", "ondatachanged");
                    // Starts at 1 so a user with no stored counter has this connection counted as
                    // the first.
                    long userConnectionCount = 1;
                    if (dataSnapshot.hasChild("connectionCount")) {
                        Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                        // The database hands whole numbers back as Long, so the cast matches a
                        // counter written by this method.
                        Long connectionCount = (Long) val.get("connectionCount");
                        userConnectionCount = connectionCount + 1;
                    }
                    Map<String, Object> userData = new HashMap<>();
                    userData.put("connectionCount", userConnectionCount);
                    FirebaseHelper.addPropertyForUser(userData);
                    // Badges are checked only for exact values: stored 0 or missing gives 1 and
                    // "first_connect"; stored 2 gives 3 and "third_connect"; any other count
                    // awards nothing. addBadgeForUser ignores a badge already earned.
                    if (userConnectionCount == 1) {
                        FirebaseHelper.addBadgeForUser("first_connect");
                    } else if (userConnectionCount == 3) {
                        FirebaseHelper.addBadgeForUser("third_connect");
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Sets only the bssid child of a public hotspot node; a null key does nothing, and a null
     * macAddress is passed to updateChildren as is.
     */
    public static void updateHotSpotBssid(String key, String macAddress) {
        if (key != null) {
            DatabaseReference fb = App.hotSpotBase.child(key);
            Map<String, Object> newData = new HashMap<String, Object>();
            newData.put("bssid", macAddress);
            fb.updateChildren(newData);
        }
    }

    /**
     * Reports how many keys the user's addedHotspots list holds, as the "count" extra of a
     * "hotspots_added_by_user" broadcast. With no list, or no user id, no broadcast is sent, so
     * receivers keep their previous count. Repeated keys are counted as separate entries.
     */
    public static void getUserAddedHotSpots() {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(ADDED_HOTSPOTS_ARRAY_KEY)) {
                        Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                        // The literal "addedHotspots" is the same name as ADDED_HOTSPOTS_ARRAY_KEY
                        // used in the hasChild check just above.
                        List<String> userAddedKeys = (List<String>) val.get("addedHotspots");
                        if (userAddedKeys != null) {
                            Intent intent = new Intent("hotspots_added_by_user");
                            intent.putExtra("count", userAddedKeys.size());
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /*
        this method fetches a list of the users added networks (those added or saved by the user) from firebase
        on the basis of these added keys, fetch the original Hotspots, and display them in the My Networks view
     */
    public static void getMyNetworks() {
        // Four independent sections follow, one per stored key list. Each section removes null and
        // repeated keys, fetches every referenced hotspot with its own single-value read, and
        // sends its own "my_networks_list" broadcast once all of that section's reads are in. A
        // receiver can therefore get up to four broadcasts per call, in any order, each carrying
        // only one section's extras.
        final DatabaseReference userRef = App.wildFireBase.child("users");
        String uid = Util.getUserId();
        if (uid != null) {
            final String currentUserId = uid;
            userRef.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("getMyNetworks", "ondatachanged");
                    // Read once and shared by all four sections; each section reaches val only
                    // after hasChild confirms its child exists.
                    Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                    if (dataSnapshot.hasChild("favourites")) {
                        List<String> favList = (List<String>) val.get("favourites");
                        // Filtering into a new list skips null entries and keeps only the first
                        // copy of each key, so stored repeats are fetched once.
                        final List<String> favNetworks = new ArrayList<String>();
                        final ArrayList<HotSpot> favHotSpots = new ArrayList<>();
                        for (String newKey : favList) {
                            if (newKey != null && !favNetworks.contains(newKey)) {
                                favNetworks.add(newKey);
                            }
                        }

                        // favHotSpots was just created, so the check always passes; the loop below
                        // always runs.
                        if (favHotSpots != null) {
                            // Each key starts its own read; the callbacks come back in any order
                            // and may interleave, and favHotSpots fills in arrival order rather
                            // than key order.
                            for (final String key : favNetworks) {
                                App.hotSpotBase.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if (snapshot != null) {
                                            HotSpot hotSpot = snapshot.getValue(HotSpot.class);
                                            if (hotSpot != null) {
                                                favHotSpots.add(hotSpot);
                                            } else {
                                                // A key whose hotspot no longer exists is dropped,
                                                // which lowers the target count so the section can
                                                // still finish.
                                                favNetworks.remove(key);
                                            }

                                            // Finish test: every key has either produced a hotspot
                                            // or been removed. Example with keys a, b, c: a found
                                            // (1 vs 3), b missing (1 vs 2), c found (2 vs 2), so
                                            // it broadcasts with two hotspots. If all keys are
                                            // missing, the last removal gives 0 vs 0 and an empty
                                            // list is sent. An empty favourites list starts no
                                            // reads and sends nothing.
                                            if (favHotSpots.size() == favNetworks.size()) {
                                                Intent intent = new Intent("my_networks_list");
                                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                                                intent.putParcelableArrayListExtra("favourites", favHotSpots);
                                                // The cast holds because favNetworks was created as
                                                // an ArrayList; the key list sent is the one with
                                                // missing keys removed.
                                                intent.putStringArrayListExtra("favourites_KEY", (ArrayList<String>) favNetworks);
                                                localBroadcastManager.sendBroadcast(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                        firebaseError.getCode();
                                    }
                                });
                            }
                        }
                    }

                    // Same fetch-and-count pattern as favourites, reading from App.hotSpotBase for
                    // the keys in addedHotspots.
                    if (dataSnapshot.hasChild("addedHotspots")) {
                        List<String> addedList = (List<String>) val.get("addedHotspots");
                        final List<String> addedNetworkKeys = new ArrayList<String>();
                        // This local list hides the static addedHotspots field; the callbacks
                        // below fill the local list only.
                        final ArrayList<HotSpot> addedHotspots = new ArrayList<>();
                        for (String newKey : addedList) {
                            if (newKey != null && !addedNetworkKeys.contains(newKey)) {
                                addedNetworkKeys.add(newKey);
                            }
                        }

                        for (final String key : addedNetworkKeys) {
                            App.hotSpotBase.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (snapshot != null) {
                                        HotSpot hotSpot = snapshot.getValue(HotSpot.class);
                                        if (hotSpot != null) {
                                            addedHotspots.add(hotSpot);
                                        } else {
                                            addedNetworkKeys.remove(key);
                                        }

                                        // Same finish test as favourites: broadcast once fetched
                                        // hotspots equal the keys still standing.
                                        if (addedHotspots.size() == addedNetworkKeys.size()) {
                                            Intent intent = new Intent("my_networks_list");
                                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                                            intent.putParcelableArrayListExtra("addedHotspots", addedHotspots);
                                            intent.putStringArrayListExtra("addedHotspots_KEY", (ArrayList<String>) addedNetworkKeys);
                                            localBroadcastManager.sendBroadcast(intent);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {
                                    firebaseError.getCode();
                                }
                            });
                        }
                    }

                    // Shared entries are paths rather than plain keys, so each one is resolved as
                    // a child of a child under App.wildFireBase, and the expiries map goes out
                    // with the result.
                    if (dataSnapshot.hasChild(SHARED_WITH_ME_ARRAY_KEY)) {
                        List<String> sharedList = (List<String>) val.get(SHARED_WITH_ME_ARRAY_KEY);
                        final List<String> sharedNetworks = new ArrayList<String>();
                        final ArrayList<HotSpot> sharedHotSpots = new ArrayList<>();
                        for (int i = 0; i < sharedList.size(); i++) {
                            String newKey = sharedList.get(i);
                            if (newKey != null && !sharedNetworks.contains(newKey)) {
                                sharedNetworks.add(newKey);
                            }
                        }

                        // Stored expiry keys use '~' where the path had '/'; they are turned back
                        // so they match the entries of the key list. Example: "nodeA~key1" becomes
                        // "nodeA/key1". A user with no expiry map gets an empty one.
                        Map<String, Long> expiriesTemp = (Map<String, Long>) val.get(SHARED_EXPIRIES_KEY);
                        final HashMap<String, Long> expiries = new HashMap<String, Long>();
                        if (expiriesTemp != null) {
                            for (Map.Entry<String, Long> entry : expiriesTemp.entrySet()) {
                                expiries.put(entry.getKey().replace('~', '/'), entry.getValue());
                            }
                        }

                        // The callbacks remove missing keys from this copy, not from
                        // sharedNetworks, because the loop below walks sharedNetworks by index and
                        // a removal there would shift later indices while reads are still being
                        // started.
                        final List<String> sharedNetworksAux = new ArrayList<String>(sharedNetworks);

                        if (sharedNetworks != null) {
                            for (int i = 0; i < sharedNetworks.size(); i++) {
                                final String key = sharedNetworks.get(i);
                                // Only keys holding a '/' are fetched; only the first two segments
                                // are used, so "a/b/c" reads child "b" of "a".
                                if (key.contains("/")) {
                                    String[] fireBasePath = key.split("/");
                                    DatabaseReference base = App.wildFireBase.child(fireBasePath[0]).child(fireBasePath[1]);
                                    base.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (snapshot != null) {
                                                HotSpot hotSpot = snapshot.getValue(HotSpot.class);
                                                if (hotSpot != null) {
                                                    sharedHotSpots.add(hotSpot);
                                                } else {
                                                    sharedNetworksAux.remove(key);
                                                }

                                                // Same finish test, against the copy that missing
                                                // paths are removed from.
                                                if (sharedHotSpots.size() == sharedNetworksAux.size()) {
                                                    Intent intent = new Intent("my_networks_list");
                                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                                                    intent.putParcelableArrayListExtra(SHARED_WITH_ME_ARRAY_KEY, sharedHotSpots);
                                                    intent.putStringArrayListExtra("sharedWithMe_KEY", (ArrayList<String>) sharedNetworksAux);
                                                    // The HashMap goes in as a Serializable extra,
                                                    // carrying the '/' form of every stored expiry key,
                                                    // including keys that were not fetched.
                                                    intent.putExtra(SHARED_EXPIRIES_KEY, expiries);
                                                    localBroadcastManager.sendBroadcast(intent);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError firebaseError) {
                                            firebaseError.getCode();
                                        }
                                    });
                                }

                            }
                        }


                    }

                    // Private networks are fetched from App.userNetworks instead of
                    // App.hotSpotBase; otherwise the pattern matches the sections above.
                    if (dataSnapshot.hasChild("myNetworks")) {
                        List<String> newKeys = (List<String>) val.get("myNetworks");
                        final List<String> myNetworks = new ArrayList<String>();
                        for (String newKey : newKeys) {
                            if (newKey != null && !myNetworks.contains(newKey)) {
                                myNetworks.add(newKey);
                            }
                        }

                        final ArrayList<HotSpot> hotSpots = new ArrayList<>();
                        if (myNetworks != null) {
                            final DatabaseReference privateRef = App.userNetworks;
                            for (final String key : myNetworks) {
                                privateRef.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if (snapshot != null) {
                                            HotSpot hotSpot = snapshot.getValue(HotSpot.class);
                                            if (hotSpot != null) {
                                                hotSpots.add(hotSpot);
                                            } else {
                                                // Removing from myNetworks here is allowed because
                                                // the for-each loop that started the reads has
                                                // already finished by the time any callback runs.
                                                myNetworks.remove(key);
                                            }

                                            if (hotSpots.size() == myNetworks.size()) {
                                                Intent intent = new Intent("my_networks_list");
                                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                                                intent.putParcelableArrayListExtra("myNetworks", hotSpots);
                                                intent.putStringArrayListExtra("myNetworks_KEY", (ArrayList<String>) myNetworks);
                                                localBroadcastManager.sendBroadcast(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                        firebaseError.getCode();
                                    }
                                });
                            }
                        }
                    } else {
                        // Only this section reports an empty result when its list is absent, so
                        // receivers are told to clear the private list; the other three sections
                        // send nothing in that case.
                        Intent intent = new Intent("my_networks_list");
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                        intent.putParcelableArrayListExtra("myNetworks", new ArrayList<>());
                        intent.putStringArrayListExtra("myNetworks_KEY", new ArrayList<>());
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Stores the time of this call in milliseconds since the epoch under lastSeen.
     */
    public static void updateLastSeen() {
        Map<String, Object> userData = new HashMap<>();
        userData.put("lastSeen", System.currentTimeMillis());
        addPropertyForUser(userData);
    }

    /**
     * Writes a heartbeat to the user node: lastOpened time, device fields from
     * populateHeartBeatData, the advertising id when one is found, and points when points is 0 or
     * more. Passing -1 or less leaves the stored points as they are. The advertising id lookup
     * blocks and is not allowed on the main thread, so it runs in doInBackground; the write
     * happens in onPostExecute on the main thread.
     */
    public static void updateHeartBeat(final int points) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    // Any failure, such as Play services being unavailable, is caught and leaves
                    // idInfo null.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String advertId = null;

                try {
                    // If idInfo is null, getId throws a NullPointerException that this catch
                    // absorbs, so advertId stays null and the field is omitted below.
                    advertId = idInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
                // The user id is read only after the lookup, so a user who signs out meanwhile
                // gets no write.
                String uid = Util.getUserId();
                if (uid != null) {
                    Map<String, Object> userData = new HashMap<>();
                    userData.put("lastOpened", System.currentTimeMillis());
                    // The cast holds because userData was created as a HashMap;
                    // populateHeartBeatData adds to that same map and returns it.
                    userData = populateHeartBeatData((HashMap<String, Object>) userData);
                    if (advertId != null) {
                        userData.put("googleAdvertisementId", advertId);
                    }
                    if (points > -1) {
                        userData.put("points", points);
                    }
                    addPropertyForUser(userData);
                    Log.d("updateHeartBeat", "done");
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Adds device details to the given map and returns the same map: platform, app version,
     * locale, default time zone id and, when present, the Android device id. Locale.toString gives
     * a form such as "en_US"; TimeZone.getID gives an id such as "UTC".
     */
    public static HashMap<String, Object> populateHeartBeatData(HashMap<String, Object> userData) {
        userData.put("deviceType", "android");
        userData.put("appVersion", Util.getAppVersionCode());
        Configuration config = App.mContext.getResources().getConfiguration();
        Locale current = config.locale;
        String localeName = current.toString();
        userData.put("locale", localeName);
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneName = timeZone.getID();
        userData.put("timeZone", timeZoneName);
        // Settings.Secure can return null for this id; the field is then left out rather than
        // stored as null.
        String deviceId = Settings.Secure.getString(App.mContext.getContentResolver(), "android_id");
        if (deviceId != null) {
            userData.put("deviceId", deviceId);
        }
        return userData;
    }

    /**
     * Stores the given count unchanged under firstHotspotCount; any int, including 0 or negative,
     * is written.
     */
    public static void updateFirstHotspotCount(int hotSpotCount) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("firstHotspotCount", hotSpotCount);
        addPropertyForUser(userData);
    }

    /**
     * Looks up this user's review of one hotspot in two reads: the user's reviews index maps the
     * hotspot key to a review key, and that review is then read from the top-level reviews node.
     * The answer goes out as a global "fetchedHotspotRating" broadcast through App.mContext, not
     * through LocalBroadcastManager. Nothing is sent if either key is null.
     */
    public static void getUserRatingAndReview(final String hotspotKey) {
        final String userKey = Util.getUserId();
        if (userKey != null && hotspotKey != null) {
            DatabaseReference userReviewRef = App.wildFireBase.child("users").child(userKey).child("reviews").child(hotspotKey);
            userReviewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String existingReviewKey = (String) dataSnapshot.getValue();
                    // With no review on record, the broadcast carries rating 0.0 and an empty text
                    // so the UI can show an unrated state.
                    if (existingReviewKey == null) {
                        Intent fetchedRatingIntent = new Intent("fetchedHotspotRating");
                        fetchedRatingIntent.putExtra("rating", 0.0f);
                        fetchedRatingIntent.putExtra("reviewText", "");
                        App.mContext.sendBroadcast(fetchedRatingIntent);
                    } else {
                        DatabaseReference userReviewRef = App.wildFireBase.child("reviews").child(existingReviewKey);
                        userReviewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null) {
                                    Map<String, Object> review = (Map<String, Object>) dataSnapshot.getValue();
                                    // A review missing its rating reports 0 and one missing its
                                    // text reports null, which differs from the empty string sent
                                    // when there is no review at all.
                                    long reviewRating = 0;
                                    if (review != null && review.containsKey("rating")) {
                                        // Ratings are written by rateHotspot as long values, which
                                        // read back as Long.
                                        reviewRating = (Long) review.get("rating");
                                    }
                                    String reviewText = null;
                                    if (review != null && review.containsKey("reviewText")) {
                                        reviewText = (String) review.get("reviewText");
                                    }
                                    Intent fetchedRatingIntent = new Intent("fetchedHotspotRating");
                                    // The rating goes out as a float, for example 4 becomes 4.0f,
                                    // matching the no-review case.
                                    fetchedRatingIntent.putExtra("rating", (float) reviewRating);
                                    fetchedRatingIntent.putExtra("reviewText", reviewText);
                                    App.mContext.sendBroadcast(fetchedRatingIntent);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                Log.e("Rating", firebaseError.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.e("Rating", firebaseError.getMessage());
                }
            });
        }
    }

    /**
     * Saves a 1 to 5 star rating and keeps per-star counters on the hotspot under ratingV2 as r1
     * through r5. A first rating increments one counter and creates a review; a changed rating
     * moves one count from the old bucket to the new one. An unchanged rating only updates the
     * text. Out-of-range ratings, a missing user id, or an SSID absent from App.hotSpotKeyMap make
     * the call do nothing.
     */
    public static void rateHotspot(final HotSpot hotspot, final boolean isPublic, final long rating, @Nullable final String review) {
        final String hotspotKey = App.hotSpotKeyMap.get(hotspot.getSsid());
        final String userKey = Util.getUserId();
        if (hotspotKey != null && userKey != null && rating >= 1 && rating <= 5) {
            final Map<String, Object> reviewObject = new HashMap<>();
            reviewObject.put("rating", rating);
            // A null review is stored as an empty string so reviewText always holds a String.
            reviewObject.put("reviewText", review == null ? "" : review);
            reviewObject.put("user", Util.getUserId());
            reviewObject.put("hotspot", hotspotKey);
            reviewObject.put("createdAt", String.valueOf(System.currentTimeMillis()));

            // Public hotspots keep their counters under App.hotSpotBase, private ones under the
            // "userNetworks" child of App.wildFireBase.
            final DatabaseReference hotspotRef = isPublic ? App.hotSpotBase.child(hotspotKey) : App.wildFireBase.child("userNetworks").child(hotspotKey);
            // This index entry holds the key of the user's review of this hotspot; whether it
            // exists decides between the first-rating and changed-rating paths below.
            final DatabaseReference userReviewRef = App.wildFireBase.child("users").child(userKey).child("reviews").child(hotspotKey);
            userReviewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String existingReviewKey = (String) dataSnapshot.getValue();
                    if (existingReviewKey == null) {
                        // A first rating of 4 increments ratingV2/r4 alone. The transaction reruns
                        // doTransaction with fresh data if another client changes the counter
                        // meanwhile, so concurrent ratings are not lost.
                        hotspotRef.child("ratingV2").child("r" + String.valueOf(rating)).runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData currentData) {
                                // The first run of a transaction can see null even when a value
                                // exists; the handler then writes 1 and the library retries with
                                // the server value if that guess was wrong.
                                if (currentData.getValue() == null) {
                                    currentData.setValue(1L);
                                } else {
                                    currentData.setValue((Long) (currentData.getValue()) + 1L);
                                }
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot currentData) {
                                if (!committed) {
                                    Log.e("Rating", "Commit failed with error " + firebaseError.getMessage());
                                } else {
                                    // The review and the user's index entry are written only after
                                    // the counter commits, so a failed count leaves no review
                                    // behind. Storing the pushed key in the index makes the next
                                    // call take the update path.
                                    DatabaseReference reviewRef = App.wildFireBase.child("reviews").push();
                                    reviewRef.updateChildren(reviewObject);
                                    userReviewRef.setValue(reviewRef.getKey());
                                }
                            }
                        });
                    } else {
                        final long newRating = rating;
                        final DatabaseReference reviewRef = App.wildFireBase.child("reviews").child(existingReviewKey);
                        reviewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Long oldRatingObject = (Long) dataSnapshot.child("rating").getValue();
                                // A stored review with no rating is treated as having the new
                                // rating, so it takes the text-only path below.
                                final long oldRating = oldRatingObject == null ? newRating : oldRatingObject;
                                if (newRating == oldRating) {
                                    // Relies on the stored reviewText being present; a null review
                                    // is compared against the stored text and never matches, so
                                    // the review object is rewritten.
                                    if (!dataSnapshot.child("reviewText").getValue().equals(review)) {
                                        // updateChildren rewrites every field of reviewObject,
                                        // including a new createdAt, while fields not in the map
                                        // stay.
                                        reviewRef.updateChildren(reviewObject);
                                    }
                                } else {
                                    // The transaction runs on the whole ratingV2 node so both
                                    // buckets change together. Example: old 2, new 4 with r2 = 3
                                    // and r4 absent gives r2 = 2 and r4 = 1.
                                    hotspotRef.child("ratingV2").runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData currentData) {
                                            MutableData oldRatingData = currentData.child("r" + String.valueOf(oldRating));
                                            // A missing or below-1 old bucket is set to 0, so a
                                            // counter never goes negative.
                                            if (oldRatingData.getValue() == null || (Long) oldRatingData.getValue() < 1) {
                                                oldRatingData.setValue(0L);
                                            } else {
                                                oldRatingData.setValue((Long) (oldRatingData.getValue()) - 1L);
                                            }
                                            MutableData newRatingData = currentData.child("r" + String.valueOf(newRating));
                                            if (newRatingData.getValue() == null) {
                                                newRatingData.setValue(1L);
                                            } else {
                                                newRatingData.setValue((Long) (newRatingData.getValue()) + 1L);
                                            }
                                            return Transaction.success(currentData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot currentData) {
                                            if (!committed) {
                                                Log.e("Rating", "Commit failed with error " + firebaseError.getMessage());
                                            } else {
                                                // setValue replaces the whole review with
                                                // reviewObject, including a fresh createdAt, only
                                                // after the counters commit.
                                                reviewRef.setValue(reviewObject);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                Log.e("Rating", "Failed to get existing review: " + firebaseError.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    Log.e("Rating", "Error while checking for existing rating: " + firebaseError.getMessage());
                }
            });
        }
    }

    /**
     * Appends one speed test record under a new push key in speedtests; nothing is written without
     * both a hotspot key and a user id. Download and upload are stored as given, with no unit
     * conversion, and createdAt is a millisecond time string.
     */
    public static void saveSpeedtest(String hotspotKey, double download, double upload) {
        String userId = Util.getUserId();
        if (hotspotKey != null && userId != null) {
            Map<String, Object> speedtest = new HashMap<>();
            speedtest.put("hotspot", hotspotKey);
            speedtest.put("user", Util.getUserId());
            speedtest.put("createdAt", String.valueOf(System.currentTimeMillis()));
            speedtest.put("download", download);
            speedtest.put("upload", upload);
            DatabaseReference speedtestRef = App.wildFireBase.child("speedtests").push();
            speedtestRef.setValue(speedtest);
        }
    }

    /**
     * Removes one private network: drops its key from the user's myNetworks list, writes the list
     * back, then deletes the node under App.userNetworks. Both steps happen only when the user has
     * a myNetworks child; the local MyNetworksDB copy is not touched here.
     */
    public static void deleteMyNetwork(final String hotspotKey) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(MY_NETWORKS_ARRAY_KEY)) {
                        Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                        List<String> myNetworkList = (List<String>) val.get(MY_NETWORKS_ARRAY_KEY);
                        // List.remove(Object) drops only the first match, so a key stored twice
                        // would leave one copy.
                        if (myNetworkList.contains(hotspotKey)) {
                            myNetworkList.remove(hotspotKey);
                        }
                        DatabaseReference user = userRef.child(uid);
                        Map<String, Object> userData = new HashMap<String, Object>();
                        userData.put(MY_NETWORKS_ARRAY_KEY, myNetworkList);
                        user.updateChildren(userData);
                        App.userNetworks.child(hotspotKey).removeValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Drops a key from the user's addedHotspots list. When deleteActualHotspot is true the public
     * hotspot is also read, copied under a new push key in deletedHotspots, and then removed. With
     * no addedHotspots child nothing is removed, including the hotspot itself.
     */
    public static void deleteAddedHotspot(final String hotspotKey, final boolean deleteActualHotspot) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(ADDED_HOTSPOTS_ARRAY_KEY)) {
                        Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                        List<String> addedHotspotList = (List<String>) val.get(ADDED_HOTSPOTS_ARRAY_KEY);
                        if (addedHotspotList.contains(hotspotKey)) {
                            addedHotspotList.remove(hotspotKey);
                        }
                        DatabaseReference user = userRef.child(uid);
                        Map<String, Object> userData = new HashMap<String, Object>();
                        userData.put("addedHotspots", addedHotspotList);
                        user.updateChildren(userData);
                        if (deleteActualHotspot) {
                            App.hotSpotBase.child(hotspotKey).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // Deserializing can give null when the node is already gone;
                                    // no archive copy is made then, but removeValue still runs and
                                    // leaves the path empty.
                                    HotSpot hotSpot = snapshot.getValue(HotSpot.class);
                                    if (hotSpot != null) {
                                        DatabaseReference deletedRef = App.wildFireBase.child("deletedHotspots").push();
                                        deletedRef.setValue(hotSpot);
                                    }
                                    snapshot.getRef().removeValue();
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {
                                }
                            });
                        }
                    } else {
                        Log.d("updateFirstHotspotCount", "skipped because user not logged in");
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Drops the first copy of a key from the favourites list and writes the list back; without a
     * favourites child nothing is written.
     */
    public static void deleteFavourite(final String hotspotKey) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (uid != null) {
                        if (dataSnapshot.hasChild("favourites")) {
                            Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                            List<String> myFavList = (List<String>) val.get("favourites");
                            if (myFavList.contains(hotspotKey)) {
                                myFavList.remove(hotspotKey);
                            }
                            DatabaseReference user = userRef.child(uid);
                            Map<String, Object> userData = new HashMap<String, Object>();
                            userData.put("favourites", myFavList);
                            user.updateChildren(userData);
                        }
                    } else {
                        Log.d("updateFirstHotspotCount", "skipped because user not logged in");
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Removes one shared path from sharedWithMe and its expiry, if any, and writes both children
     * back in one update. The expiry is looked up by the '~' form of the path.
     */
    public static void deleteSharedWithMe(final String hotspotKey) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid != null) {
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (uid != null) {
                        if (dataSnapshot.hasChild(SHARED_WITH_ME_ARRAY_KEY)) {
                            Map<String, Object> val = (Map<String, Object>) dataSnapshot.getValue();
                            List<String> mySharedList = (List<String>) val.get(SHARED_WITH_ME_ARRAY_KEY);
                            Map<String, Long> expiries = (Map<String, Long>) val.get(SHARED_EXPIRIES_KEY);
                            if (expiries == null) {
                                expiries = new HashMap<String, Long>();
                            }
                            // Removing by index drops only the first copy; the expiry is removed
                            // only when the path was found in the list.
                            int position = mySharedList.indexOf(hotspotKey);
                            if (position > -1) {
                                mySharedList.remove(position);
                                String tildeKey = hotspotKey.replace('/', '~');
                                if (expiries.containsKey(tildeKey)) {
                                    expiries.remove(tildeKey);
                                }
                            }
                            DatabaseReference user = userRef.child(uid);
                            Map<String, Object> userData = new HashMap<String, Object>();
                            userData.put(SHARED_WITH_ME_ARRAY_KEY, mySharedList);
                            userData.put(SHARED_EXPIRIES_KEY, expiries);
                            user.updateChildren(userData);

                        }
                    } else {
                        Log.d("updateFirstHotspotCount", "skipped because user not logged in");
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Saves a recorded portal login both as a shared node and as a key in the user's savedLogins
     * list. The node key joins the user id and the SSID with characters removed by
     * makeStringFirebaseKeyCompliant, for example uid "u1" and SSID "Cafe.Net" give "u1:CafeNet".
     * Saving again for the same SSID overwrites that node. The hotspot key is included only when
     * the SSID is in App.hotSpotKeyMap.
     */
    public static void saveRecordedLogin(String ssid, String loginData, String redirectUrl) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid == null) {
            Log.d("saveRecordedLogin", "User not logged in");
        } else {
            final String savedLoginsPath = "savedLogins";
            final DatabaseReference savedLoginsBase = App.wildFireBase.child(savedLoginsPath);
            final Map<String, Object> loginDataMap = new HashMap<>();
            loginDataMap.put("ssid", ssid);
            loginDataMap.put("loginData", loginData);
            loginDataMap.put("redirectUrl", redirectUrl);
            if (App.hotSpotKeyMap.containsKey(ssid)) {
                loginDataMap.put("hotspotKey", App.hotSpotKeyMap.get(ssid));
            }
            DatabaseReference savedLogin = savedLoginsBase.child(uid + ":" + makeStringFirebaseKeyCompliant(ssid));
            savedLogin.setValue(loginDataMap);
            // The key is known without waiting for the write because it was built on the client.
            final String key = savedLogin.getKey();
            final String currentUserId = uid;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("saveRecordedLogin", "ondatachanged");
                    List<String> savedLogins = null;
                    if (dataSnapshot.hasChild("savedLogins")) {
                        savedLogins = ((Map<String, List<String>>) dataSnapshot.getValue()).get("savedLogins");
                    }
                    if (savedLogins == null) {
                        savedLogins = new ArrayList<String>();
                    }
                    // A second save for the same SSID finds its key already listed and skips the
                    // user write; only the node's data is replaced.
                    if (!savedLogins.contains(key)) {
                        savedLogins.add(key);
                        DatabaseReference user = userRef.child(currentUserId);
                        Map<String, Object> userData = new HashMap<>();
                        userData.put("savedLogins", savedLogins);
                        user.updateChildren(userData);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Rebuilds the same key as saveRecordedLogin, drops it from savedLogins and deletes the login
     * node. The node is removed only when the user has a savedLogins child, even if the key is not
     * in that list.
     */
    public static void deleteRecordedLogin(String ssid) {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid == null) {
            Log.d("deleteRecordedLogin", "User not logged in");
        } else {
            final String savedLoginsPath = "savedLogins";
            final DatabaseReference savedLoginsBase = App.wildFireBase.child(savedLoginsPath);
            final DatabaseReference savedLogin = savedLoginsBase.child(uid + ":" + makeStringFirebaseKeyCompliant(ssid));
            final String key = savedLogin.getKey();
            final String currentUserId = uid;
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("deleteRecordedLogin", "ondatachanged");
                    if (dataSnapshot.hasChild("savedLogins")) {
                        List<String> savedLogins = ((Map<String, List<String>>) dataSnapshot.getValue()).get("savedLogins");
                        if (savedLogins.contains(key)) {
                            savedLogins.remove(key);
                            DatabaseReference user = userRef.child(currentUserId);
                            Map<String, Object> userData = new HashMap<>();
                            userData.put("savedLogins", savedLogins);
                            user.updateChildren(userData);
                        }
                        savedLogin.removeValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    /**
     * Copies every saved login listed for the user into the local RecordedLoginDB. One read per
     * key runs, and each result is parsed as two JSONArrays and added; a parse failure is printed
     * and that entry is skipped.
     */
    public static void syncRecordedLogins() {
        final DatabaseReference userRef = App.wildFireBase.child("users");
        final String uid = Util.getUserId();
        if (uid == null) {
            Log.d("syncRecordedLogins", "User not logged in");
        } else {
            final String savedLoginsPath = "savedLogins";
            final DatabaseReference savedLoginsBase = App.wildFireBase.child(savedLoginsPath);
            userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("syncRecordedLogins", "ondatachanged");
                    if (dataSnapshot.hasChild("savedLogins")) {
                        List<String> savedLogins = ((Map<String, List<String>>) dataSnapshot.getValue()).get("savedLogins");
                        // One RecordedLoginDB instance is shared by all the callbacks below; it is
                        // closed by the callback for the last index in the list, whenever that
                        // callback runs.
                        RecordedLoginDB recordedLoginDB = new RecordedLoginDB(App.mContext);
                        for (int i = 0; i < savedLogins.size(); i++) {
                            String key = savedLogins.get(i);
                            final int finalI = i;
                            // The size is captured per key so each callback can tell whether it
                            // belongs to the final index.
                            final int size = savedLogins.size();
                            savedLoginsBase.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    String loginData = (String) snapshot.child("loginData").getValue();
                                    String redirectUrl = (String) snapshot.child("redirectUrl").getValue();
                                    String ssid = (String) snapshot.child("ssid").getValue();
                                    try {
                                        recordedLoginDB.addData(ssid, new JSONArray(loginData), new JSONArray(redirectUrl));
                                        if (finalI == size - 1) {
                                            recordedLoginDB.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    firebaseError.getCode();
                }
            });
        }
    }

    // Strips the characters Firebase does not allow in keys
    public static String makeStringFirebaseKeyCompliant(String string) {
        // For example "My.Wifi[2]" becomes "MyWifi2". Removing characters means two SSIDs that
        // differ only in these characters map to the same key.
        return string.replaceAll("[.#$\\[\\]]", "");
    }

    // Set up a sync for user's prime status
    public static void setUpPrimeSync() {
        // Unlike the one-shot reads above, addValueEventListener stays attached and fires now and
        // on every later change to the prime node; no reference is kept, so it cannot be removed
        // from here, and each call adds another listener. A missing node sets App.isUserPrime to
        // false; a node without "active" leaves the previous value. An "updatedPrimeStatus"
        // broadcast follows every change.
        final String uid = Util.getUserId();
        if (uid != null) {
            DatabaseReference primeBase = App.wildFireBase.child("users").child(uid).child("prime");
            primeBase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    HashMap<String, Object> primeObject = (HashMap<String, Object>) snapshot.getValue();
                    if (primeObject != null) {
                        if (primeObject.containsKey("active")) {
                            App.isUserPrime = (Boolean) primeObject.get("active");
                        }
                    } else {
                        App.isUserPrime = false;
                    }
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.mContext);
                    localBroadcastManager.sendBroadcast(new Intent("updatedPrimeStatus"));
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {

                }
            });
        }
    }
}
