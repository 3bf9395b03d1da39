/*
 * Stores the user's Wi-Fi networks in two SQLite tables on the device. One table holds the user's
 * own networks, keyed by a unique firebase_key. The other holds favourite and shared networks,
 * where one key may appear in several rows under different type tags. Add methods look for an
 * existing row first and update it instead of inserting, and read methods scan a whole table into
 * HotSpot objects returned as maps or lists. The public constructor opens one writable handle that
 * every method then uses until closeDB.
 */
package com.zensadex.wildfire.databaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MyNetworksDB extends DBMaster {

    private static final String DATABASE_NAME = "MyNetworksDatabase";
    private static final String TABLE_MY_NETWORKS = "MyNetworks";
    private static final String TABLE_FAVOURITE_NETWORKS = "FavouriteNetworks";
    private static final String TAG = MyNetworksDB.class.getName();
    /**
     * Raising this number makes onUpgrade run on existing installs; the steps there must add any
     * column that CREATE_TABLE_MY or CREATE_TABLE_FAVOURITE gains.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Values stored in the network type tag column. getSharedNetworksWithExpiry selects only rows
     * tagged TAG_SHARED_WITH_ME.
     */
    public static final String TAG_MY_NETWORK = "myNetwork";
    public static final String TAG_FAVOURITE = "favourite";
    public static final String TAG_SHARED_WITH_ME = "sharedWithMe";
    public static final String TAG_ADDED_PUBLIC_NETWORK = "public";

    /**
     * Cached row counts, -1 until counted. The add and delete methods here reset them to -1, so
     * the next read counts again.
     */
    int sharedCount, myNetworkCount;

    /**
     * Column names of the own-networks table; my_index is its autoincrement primary key.
     */
    private final String KEY_INDEX_MY = "my_index";
    private final String KEY_FIREBASE_REF = "firebase_key";
    private final String KEY_SSID = "ssid";
    private final String KEY_PASSWORD_MY = "password";
    private final String KEY_LAT_MY = "lat_my_networks";
    private final String KEY_LNG_MY = "lng_my_networks";
    private final String KEY_NETWORK_TYPE_TAG_MY = "network_type_tag";

    /**
     * Column names of the favourites table. Several hold the same strings as the own-networks
     * constants, so both sets name identical columns. shared_index is the primary key that
     * getAllSharedNetworks hands out and deleteFavouriteNetwork(int) takes.
     */
    private final String KEY_INDEX_FAVOURITE = "shared_index";
    private final String KEY_FIREBASE_FAVOURITE = "firebase_key";
    private final String KEY_SSID_FAVOURITE = "ssid";
    private final String KEY_PASSWORD_FAVOURITE = "password";
    private final String KEY_SHARED_BY = "shared_by";
    private final String KEY_SHARE_EXPIRY = "expires_on";
    private final String KEY_LAT_FAVOURITE = "lat_shared_networks";
    private final String KEY_LNG_FAVOURITE = "lng_shared_networks";
    private final String KEY_NETWORK_TYPE_TAG = "network_type_tag";

    /**
     * firebase_key is NOT NULL and UNIQUE here, so each key has at most one row. addMyNetwork
     * checks for the key first because a second insert with that key would break the constraint.
     */
    private final String CREATE_TABLE_MY = "CREATE TABLE " + TABLE_MY_NETWORKS +
            "(" + KEY_INDEX_MY + " INTEGER PRIMARY KEY autoincrement," +
            KEY_SSID + " TEXT," +
            KEY_FIREBASE_REF + " TEXT  not null unique," +
            KEY_PASSWORD_MY + " TEXT," +
            KEY_LAT_MY + " REAL," +
            KEY_LNG_MY + " REAL," +
            KEY_NETWORK_TYPE_TAG_MY + " TEXT)";

    /**
     * firebase_key has no UNIQUE constraint here, so the same key can be stored once per tag.
     * expires_on holds the Long passed to addFavouriteNetwork.
     */
    private final String CREATE_TABLE_FAVOURITE = "CREATE TABLE " + TABLE_FAVOURITE_NETWORKS +
            "(" + KEY_INDEX_FAVOURITE + " INTEGER PRIMARY KEY autoincrement," +
            KEY_SSID_FAVOURITE + " TEXT," +
            KEY_FIREBASE_FAVOURITE + " TEXT," +
            KEY_SHARED_BY + " TEXT  ," +
            KEY_PASSWORD_FAVOURITE + " TEXT," +
            KEY_LAT_FAVOURITE + " REAL," +
            KEY_LNG_FAVOURITE + " REAL," +
            KEY_NETWORK_TYPE_TAG + " TEXT," +
            KEY_SHARE_EXPIRY + " INTEGER)";

    private Context mContext;
    /**
     * Single handle shared by every query, update and delete below; closeDB closes it.
     */
    SQLiteDatabase db;

    public MyNetworksDB(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        sharedCount = -1;
        myNetworkCount = -1;
    }

    /**
     * Opens the writable database once, at construction. The callbacks below create or upgrade the
     * schema as needed, so later methods can use db directly.
     */
    public MyNetworksDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sharedCount = -1;
        myNetworkCount = -1;
        mContext = context;
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = CREATE_TABLE_MY;
        db.execSQL(CREATE_TABLE);
        CREATE_TABLE = CREATE_TABLE_FAVOURITE;
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Case 1 has no break, so a version 1 database gets expires_on on the favourites table and
        // then network_type_tag on the own-networks table. A version 2 database gets only the
        // second change, and any other old version gets nothing.
        switch (oldVersion) {
            case 1:
                String ADD_COLUMN = "ALTER TABLE " + TABLE_FAVOURITE_NETWORKS + " ADD COLUMN " + KEY_SHARE_EXPIRY + " INTEGER";
                db.execSQL(ADD_COLUMN);
            case 2:
                ADD_COLUMN = "ALTER TABLE " + TABLE_MY_NETWORKS + " ADD COLUMN " + KEY_NETWORK_TYPE_TAG_MY + " TEXT";
                db.execSQL(ADD_COLUMN);
                break;
            default:
                break;
        }
    }

    /**
     * Inserts or updates by key. When hsKey already has a row, updateMyNetwork runs and the result
     * is the number of rows updated rather than a new row id. That update path leaves the stored
     * tag as it was.
     */
    public long addMyNetwork(HotSpot data, String hsKey, String tag) {
        if (isMyNetworkAdded(hsKey))
            return updateMyNetwork(data, hsKey);
        ContentValues values = new ContentValues();
        values.put(KEY_SSID, data.getSsid());
        if (data.getPassword() != null)
            values.put(KEY_PASSWORD_MY, data.getPassword());
        values.put(KEY_FIREBASE_REF, hsKey);
        // getL() must hold at least two entries, latitude at position 0 and longitude at position
        // 1. The read methods rebuild the list in the same order.
        values.put(KEY_LAT_MY, data.getL().get(0));
        values.put(KEY_LNG_MY, data.getL().get(1));
        values.put(KEY_NETWORK_TYPE_TAG_MY, tag);
        myNetworkCount = -1;

        // Returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE_MY_NETWORKS, null, values);
    }

    /**
     * A null key returns -1 before any query runs. A row is added only when no row has both this
     * key and this tag. The location comes from Util.getLocation, not from the caller.
     */
    public long addFavouriteNetwork(String ssid, String password, String hsKey,
                                    String sharedBy, String tag, Long expiresOn) {
        if (hsKey == null) {
            return -1;
        }

        // The match needs both key and tag. A key stored under another tag leads to a second row
        // with the same key. A match goes to updateFavouriteNetwork, which changes neither tag nor
        // expiry.
        if (isFavouriteNetworkAdded(hsKey, tag))
            return updateFavouriteNetwork(ssid, password, hsKey, sharedBy);

        ContentValues values = new ContentValues();
        values.put(KEY_SSID_FAVOURITE, ssid);
        if (password != null)
            values.put(KEY_PASSWORD_FAVOURITE, password);
        if (hsKey != null) {
            values.put(KEY_FIREBASE_FAVOURITE, hsKey);
        }
        if (sharedBy != null) {
            values.put(KEY_SHARED_BY, sharedBy);
        }
        if (expiresOn != null) {
            values.put(KEY_SHARE_EXPIRY, expiresOn);
        }
        // Coordinates are stored only when a location exists and LocationProvider did not get it
        // from GeoIP. Otherwise lat and lng are left out of the insert.
        if (Util.getLocation(mContext) != null && !LocationProvider.isLocationFromGeoIP) {
            Location location = Util.getLocation(mContext);
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            values.put(KEY_LAT_FAVOURITE, lat);
            values.put(KEY_LNG_FAVOURITE, lng);
        }
        values.put(KEY_NETWORK_TYPE_TAG, tag);
        // Forces getSharedCount to count again after this insert.
        sharedCount = -1;

        return db.insert(TABLE_FAVOURITE_NETWORKS, null, values);
    }

    /**
     * Adds a favourite with no expiry. The expires_on column stays empty, so
     * getSharedNetworksWithExpiry skips the row.
     */
    public long addFavouriteNetwork(String ssid, String password,
                                    String hsKey, String sharedBy, String tag) {
        return addFavouriteNetwork(ssid, password, hsKey, sharedBy, tag, null);
    }

    public HashMap<HotSpot, String> getAllMyNetworks() {
        return getAllMyNetworks(-1);
    }

    /**
     * Any positive limit adds a LIMIT clause. Zero or a negative number reads every row, but only
     * -1 refreshes the cached count.
     */
    public HashMap<HotSpot, String> getAllMyNetworks(int limit) {
        HashMap<HotSpot, String> myHotspots = new HashMap<HotSpot, String>();

        String selectQuery = "SELECT  * FROM " + TABLE_MY_NETWORKS;

        if (limit > 0) {
            selectQuery = selectQuery + " Limit " + String.valueOf(limit);
        }

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID));
                String hsKey = c.getString(c.getColumnIndex(KEY_FIREBASE_REF));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_MY));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_MY));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_MY));
                String tag = c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG_MY));
                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPassword(password);
                // Coordinates go back in the same lat, lng order that addMyNetwork reads from
                // getL().
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                hotSpot.setTag(tag);

                // Keyed by HotSpot with the firebase key as value. A plain HashMap, so iteration
                // order need not follow row order.
                myHotspots.put(hotSpot, hsKey);
            } while (c.moveToNext());
        }

        // Only an unlimited read sees every row, so only then is the cursor count stored as
        // myNetworkCount. For example, a limit of 5 over 12 rows leaves the cache unchanged.
        if (limit == -1)
            myNetworkCount = c.getCount();
        c.close();
        return myHotspots;
    }

    /**
     * Keyed by SSID. When two rows share an SSID, the row read later replaces the earlier one.
     */
    public  HashMap<String, HotSpot> getMyNetworksMap() {
        HashMap<String, HotSpot> myHotspots = new HashMap<String, HotSpot>();
        String selectQuery = "SELECT  * FROM " + TABLE_MY_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID));
                String hsKey = c.getString(c.getColumnIndex(KEY_FIREBASE_REF));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_MY));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_MY));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_MY));
                String tag = c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG_MY));

                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setTag(tag);
                hotSpot.setPassword(password);
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                myHotspots.put(ssid, hotSpot);
            } while (c.moveToNext());

        }
        c.close();
        return myHotspots;
    }

    /**
     * Keeps every row in cursor order with no key attached, so duplicate SSIDs all appear.
     */
    public ArrayList<HotSpot> getMyNetworksList() {
        ArrayList<HotSpot> myHotspots = new ArrayList<HotSpot>();
        String selectQuery = "SELECT  * FROM " + TABLE_MY_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_MY));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_MY));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_MY));
                String tag = c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG_MY));

                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPassword(password);
                hotSpot.setTag(tag);
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                myHotspots.add(hotSpot);
            } while (c.moveToNext());

        }
        c.close();
        return myHotspots;
    }

    public HashMap<HotSpot, String> getAllSharedNetworks() {
        return getAllSharedNetworks(-1);
    }

    /**
     * Builds the map and, as a side effect, hands the host screen the primary keys of the rows it
     * kept. A positive limit caps the rows read, as in getAllMyNetworks.
     */
    public HashMap<HotSpot, String> getAllSharedNetworks(int limit) {
        // Kept in cursor order, the order of the indices handed to the host screen below.
        HashMap<HotSpot, String> sharedHotspots = new LinkedHashMap<HotSpot, String>();

        String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE_NETWORKS;
        if (limit > 0)
            selectQuery = selectQuery + " Limit " + String.valueOf(limit);
        List<Integer> indices = new ArrayList<Integer>();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID_FAVOURITE));
                String hsKey = c.getString(c.getColumnIndex(KEY_FIREBASE_FAVOURITE));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_FAVOURITE));
                String sharedBy = c.getString(c.getColumnIndex(KEY_SHARED_BY));
                // Autoincrement primary key of the row, the value deleteFavouriteNetwork(int)
                // takes.
                int index = c.getInt(c.getColumnIndex(KEY_INDEX_FAVOURITE));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_FAVOURITE));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_FAVOURITE));

                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPassword(password);
                hotSpot.setOwner(sharedBy);
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                hotSpot.setTag(c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG)));

                // A row equal to an earlier one (same SSID and tag) is left out, so each index
                // pairs with the entry at the same position.
                if (!sharedHotspots.containsKey(hotSpot)) {
                    // Example: rows 4 and 7 hold equal HotSpots and row 9 differs. The map gets
                    // two entries, and indices becomes [4, 9].
                    indices.add(index);
                    sharedHotspots.put(hotSpot, hsKey);
                }

            } while (c.moveToNext());
        }

        // Counts every cursor row, duplicates included. So sharedCount can exceed the size of the
        // returned map.
        if (limit == -1)
            sharedCount = c.getCount();

        c.close();

        // The indices reach the shared-networks view only when the context is a HostActivity whose
        // myNetworksScreen exists. Otherwise they are dropped.
        if (mContext instanceof HostActivity) {
            HostActivity hostActivity = (HostActivity) mContext;
            if (hostActivity.myNetworksScreen != null) {
                hostActivity.myNetworksScreen.getSharedNetwork().setSharedIndices(indices);
            }
        }

        return sharedHotspots;
    }

    /**
     * Keyed by SSID, so a later row with the same SSID replaces an earlier one whatever its tag.
     * The firebase key is not kept.
     */
    public HashMap<String, HotSpot> getSharedNetworkMap() {
        HashMap<String, HotSpot> sharedHotspots = new HashMap<String, HotSpot>();

        String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID_FAVOURITE));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_FAVOURITE));
                String sharedBy = c.getString(c.getColumnIndex(KEY_SHARED_BY));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_FAVOURITE));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_FAVOURITE));

                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPassword(password);
                hotSpot.setOwner(sharedBy);
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                hotSpot.setTag(c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG)));

                sharedHotspots.put(ssid, hotSpot);
            } while (c.moveToNext());
        }

        c.close();
        return sharedHotspots;
    }

    /**
     * Every row in cursor order, with no dedupe and no key.
     */
    public ArrayList<HotSpot> getSharedNetworksList() {
        ArrayList<HotSpot> sharedHotspots = new ArrayList<HotSpot>();

        String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String ssid = c.getString(c.getColumnIndex(KEY_SSID_FAVOURITE));
                String password = c.getString(c.getColumnIndex(KEY_PASSWORD_FAVOURITE));
                String sharedBy = c.getString(c.getColumnIndex(KEY_SHARED_BY));
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT_FAVOURITE));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG_FAVOURITE));

                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPassword(password);
                hotSpot.setOwner(sharedBy);
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                hotSpot.setTag(c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG)));
                sharedHotspots.add(hotSpot);
            } while (c.moveToNext());
        }

        c.close();
        return sharedHotspots;
    }

    /**
     * Returns rows tagged TAG_SHARED_WITH_ME that have an expiry set, keyed by firebase key, with
     * expiresOn filled in.
     */
    public HashMap<String, HotSpot> getSharedNetworksWithExpiry(){
        HashMap<String, HotSpot> expiryHotspots = new HashMap<String, HotSpot>();

        String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String tag = c.getString(c.getColumnIndex(KEY_NETWORK_TYPE_TAG));
                int expiresOnColIndex = c.getColumnIndex(KEY_SHARE_EXPIRY);
                // Checked before getLong, so a row with no expiry is skipped rather than read as a
                // number.
                boolean hasNullExpiry = c.isNull(expiresOnColIndex);
                if(tag.equals(TAG_SHARED_WITH_ME) && !hasNullExpiry){
                    String ssid = c.getString(c.getColumnIndex(KEY_SSID_FAVOURITE));
                    String hsKey = c.getString(c.getColumnIndex(KEY_FIREBASE_FAVOURITE));
                    String password = c.getString(c.getColumnIndex(KEY_PASSWORD_FAVOURITE));
                    String sharedBy = c.getString(c.getColumnIndex(KEY_SHARED_BY));
                    double lat = c.getDouble(c.getColumnIndex(KEY_LAT_FAVOURITE));
                    double lng = c.getDouble(c.getColumnIndex(KEY_LNG_FAVOURITE));
                    long expiryDate = c.getLong(expiresOnColIndex);

                    HotSpot hotSpot = new HotSpot();
                    hotSpot.setSsid(ssid);
                    hotSpot.setPassword(password);
                    hotSpot.setOwner(sharedBy);
                    hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                    hotSpot.setTag(tag);
                    hotSpot.setExpiresOn(expiryDate);
                    // Keyed by firebase key. If two qualifying rows share a key, the later one
                    // wins.
                    expiryHotspots.put(hsKey, hotSpot);
                }
            } while (c.moveToNext());
        }

        c.close();
        return expiryHotspots;
    }

    /**
     * Overwrites SSID, key, password and coordinates of the row with this key. The tag column is
     * not written.
     */
    public long updateMyNetwork(HotSpot data, String hsKey) {

        ContentValues cv = new ContentValues();
        cv.put(KEY_SSID, data.getSsid());
        cv.put(KEY_FIREBASE_REF, hsKey);
        cv.put(KEY_PASSWORD_MY, data.getPassword());
        cv.put(KEY_LAT_MY, data.getL().get(0));
        cv.put(KEY_LNG_MY, data.getL().get(1));

        // Returns the number of rows changed, which is 0 when no row has this key.
        long i = db.update(TABLE_MY_NETWORKS, cv, KEY_FIREBASE_REF + " = ?", new String[]{hsKey});

        Log.d(TAG, String.valueOf(i) + " row updated");

        return i;
    }

    /**
     * The WHERE clause matches on key alone, so every row with this key is updated whatever its
     * tag. Null password or sharedBy leaves those columns as they were.
     */
    public long updateFavouriteNetwork(String ssid, String password,
                                       String hsKey, String sharedBy) {
        ContentValues values = new ContentValues();
        values.put(KEY_SSID_FAVOURITE, ssid);
        if (password != null)
            values.put(KEY_PASSWORD_FAVOURITE, password);
        if (hsKey != null) {
            values.put(KEY_FIREBASE_FAVOURITE, hsKey);
        }
        if (sharedBy != null) {
            values.put(KEY_SHARED_BY, sharedBy);
        }
        // Same location rule as addFavouriteNetwork. Without a usable location, the stored
        // coordinates stay as they were.
        if (Util.getLocation(mContext) != null && !LocationProvider.isLocationFromGeoIP) {
            Location location = Util.getLocation(mContext);
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            values.put(KEY_LAT_FAVOURITE, lat);
            values.put(KEY_LNG_FAVOURITE, lng);
        }
        long i = db.update(TABLE_FAVOURITE_NETWORKS, values, KEY_FIREBASE_FAVOURITE +
                " = ?", new String[]{hsKey});

        Log.d(TAG, String.valueOf(i) + " row updated");

        return i;
    }

    /**
     * True when a row with this key exists. Key is NOT NULL here, so any match reads back a
     * non-null value.
     */
    public boolean isMyNetworkAdded(String firebaseRef) {
        String q = "SELECT * FROM " + TABLE_MY_NETWORKS + " WHERE " + KEY_FIREBASE_REF + " = ?";
        String fireBaseKey = null;

        Cursor cursor = db.rawQuery(q, new String[]{firebaseRef});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fireBaseKey = cursor.getString(cursor.getColumnIndex(KEY_FIREBASE_REF));
            }
            cursor.close();
        }

        return fireBaseKey != null;
    }

    /**
     * Only the first row found for the key is compared with tagType. With one key stored under two
     * tags, the answer depends on which row the query returns first. A null key returns false
     * without a query.
     */
    public boolean isFavouriteNetworkAdded(String firebaseRef, String tagType) {
        boolean isKeyMatched = false;
        if (firebaseRef != null) {
            String q = "SELECT * FROM " + TABLE_FAVOURITE_NETWORKS + " WHERE " + KEY_FIREBASE_FAVOURITE + " = ?";
            String fireBaseKey = null;
            String tag = null;

            Cursor cursor = db.rawQuery(q, new String[]{firebaseRef});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fireBaseKey = cursor.getString(cursor.getColumnIndex(KEY_FIREBASE_FAVOURITE));
                    tag = cursor.getString(cursor.getColumnIndex(KEY_NETWORK_TYPE_TAG));
                }
                cursor.close();
            }
            isKeyMatched = fireBaseKey != null && tag.equals(tagType);
        }
        return isKeyMatched;
    }

    /**
     * Looks up the primary key of the row for this key, then deletes by that index. An unknown key
     * finds no row, leaving index at -1, so nothing is deleted.
     */
    public void deleteMyNetwork(String firebaseRef) {
        String q = "SELECT * FROM " + TABLE_MY_NETWORKS + " WHERE " + KEY_FIREBASE_REF + " = ?";
        int index = -1;
        Cursor cursor = db.rawQuery(q, new String[]{firebaseRef});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex(KEY_INDEX_MY));
            }
            cursor.close();
        }

        if (index > -1) {
            String DELETE_ROW = "DELETE FROM " + TABLE_MY_NETWORKS + " WHERE " +
                    KEY_INDEX_MY + " = '" + index + "'";
            db.execSQL(DELETE_ROW);
            myNetworkCount = -1;
        }

    }

    /**
     * The index is the shared_index primary key, such as those from getAllSharedNetworks. A
     * negative value is ignored.
     */
    public void deleteFavouriteNetwork(int index) {
        if (index > -1) {
            String DELETE_ROW = "DELETE FROM " + TABLE_FAVOURITE_NETWORKS + " WHERE " +
                    KEY_INDEX_FAVOURITE + " = '" + index + "'";
            db.execSQL(DELETE_ROW);
            sharedCount = -1;
        }
    }

    /**
     * Deletes only the first row found with this key. Rows with the same key under other tags
     * remain.
     */
    public void deleteFavouriteNetwork(String firebaseRef) {
        String q = "SELECT * FROM " + TABLE_FAVOURITE_NETWORKS + " WHERE " + KEY_FIREBASE_FAVOURITE + " = ?";
        int index = -1;
        Cursor cursor = db.rawQuery(q, new String[]{firebaseRef});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex(KEY_INDEX_FAVOURITE));
            }
            cursor.close();
        }

        if (index > -1) {
            String DELETE_ROW = "DELETE FROM " + TABLE_FAVOURITE_NETWORKS + " WHERE " +
                    KEY_INDEX_FAVOURITE + " = '" + index + "'";
            db.execSQL(DELETE_ROW);
            sharedCount = -1;
        }
    }

    /**
     * Removes all rows from both tables but keeps the schema, and resets the cached counts.
     */
    public void deleteTable() {
        db.delete(TABLE_MY_NETWORKS, null, null);
        db.delete(TABLE_FAVOURITE_NETWORKS, null, null);
        sharedCount = myNetworkCount = -1;
    }

    /**
     * Returns the cached value when one exists; otherwise counts all favourite rows and caches the
     * result. A count of 0 is cached too, since only -1 means not counted.
     */
    public int getSharedCount() {
        if (sharedCount > -1)
            return sharedCount;

        String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        sharedCount = c.getCount();
        c.close();

        return sharedCount;
    }

    /**
     * Same caching rule as getSharedCount, applied to the own-networks table.
     */
    public int getMyNetworkCount() {
        if (myNetworkCount > -1)
            return myNetworkCount;
        String selectQuery = "SELECT  * FROM " + TABLE_MY_NETWORKS;
        Cursor c = db.rawQuery(selectQuery, null);
        myNetworkCount = c.getCount();
        c.close();

        return myNetworkCount;
    }

    /**
     * Closes the shared handle only if it is still open, so a second call does nothing.
     */
    public void closeDB() {
        if (isDBOpen()) {
            db.close();
        }
    }

    public boolean isDBOpen() {
        return db.isOpen();
    }

}
