/*
 * Keeps hotspots in the SQLite table VerifiedHotSpots, one row per hotspot with latitude,
 * longitude, SSID, password, type and place id, and converts between HotSpot objects and those
 * rows. Writes take the first two entries of getL() as latitude and longitude, and getAllHotSpots
 * rebuilds the list in the same order through Util.getFirebaseList. Each method opens the database
 * and closes it before returning, and the class is marked deprecated.
 */
package com.zensadex.wildfire.databaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;

/**
 * All database related operations
 */
@Deprecated
public class HotspotDB extends DBMaster {
    private static final String TAG = HotspotDB.class.getName();


    // DB Version
    private static final int DATABASE_VERSION = 1;

    // DB Name
    private static final String DATABASE_NAME = "HotspotDB";

    private static final String TABLE_NAME = "VerifiedHotSpots";
    private final String KEY_INDEX = "hs_index";
    private final String KEY_LAT = "lat";
    private final String KEY_LNG = "lng";
    private final String KEY_SSID = "ssid";
    private final String KEY_PASSWORD = "password";
    private final String KEY_TYPE = "type";
    private final String KEY_PLACE_ID = "place_id";
    private final String KEY_RADIUS = "radius";

    public HotspotDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // Table Create Statements
    private final String CREATE_TABLE_DB =
            "CREATE TABLE " + TABLE_NAME
                    + "("
                    + KEY_INDEX + " INTEGER PRIMARY KEY autoincrement,"
                    + KEY_LAT + " REAL,"
                    + KEY_LNG + " REAL,"
                    + KEY_SSID + " TEXT,"
                    + KEY_PASSWORD + " TEXT,"
                    + KEY_TYPE + " TEXT,"
                    + KEY_PLACE_ID + " TEXT,"
                    + KEY_RADIUS + " REAL"
                    + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_DB);


    }

    /**
     * A version change drops the table with every stored hotspot, then recreates it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // create new tables
        onCreate(db);
    }


    /**
     * No column besides the autoincrement index is unique, so adding the same hotspot twice stores
     * two rows; the new row id is returned.
     */
    public long addHotSpot(HotSpot data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LAT, data.getL().get(0));
        values.put(KEY_LNG, data.getL().get(1));
        values.put(KEY_SSID, data.getSsid());
        values.put(KEY_PASSWORD, data.getPassword());
        values.put(KEY_TYPE, data.getType());
        values.put(KEY_PLACE_ID, data.getPlaceID());
        long index = db.insert(TABLE_NAME, null, values);
        db.close();
        return index;
    }
    /**
     * Uses one database handle for the whole list and discards the row ids; each insert runs on
     * its own, with no enclosing transaction. An empty list only opens and closes the database.
     */
    public void addHotSpots(ArrayList<HotSpot> hotSpots) {
        SQLiteDatabase db = getWritableDatabase();
        for(HotSpot data : hotSpots) {
            ContentValues values = new ContentValues();
            values.put(KEY_LAT, data.getL().get(0));
            values.put(KEY_LNG, data.getL().get(1));
            values.put(KEY_SSID, data.getSsid());
            values.put(KEY_PASSWORD, data.getPassword());
            values.put(KEY_TYPE, data.getType());
            values.put(KEY_PLACE_ID, data.getPlaceID());
            db.insert(TABLE_NAME, null, values);
        }
        db.close();
    }

    /**
     * Reads every row, in no stated order, into a new HotSpot; an empty table gives an empty list.
     */
    public ArrayList<HotSpot> getAllHotSpots() {
         ArrayList<HotSpot> hotSpots = new ArrayList<HotSpot>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                HotSpot hotSpot = new HotSpot();
                double lat = c.getDouble(c.getColumnIndex(KEY_LAT));
                double lng = c.getDouble(c.getColumnIndex(KEY_LNG));
                // Latitude comes first and longitude second, the same order addHotSpot reads from
                // getL().
                hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
                hotSpot.setSsid(c.getString(c.getColumnIndex(KEY_SSID)));
                // The stored password text goes through encryptAndStorePassword rather than a
                // plain setter, so the HotSpot keeps whatever value that method makes of it.
                hotSpot.encryptAndStorePassword(c.getString(c.getColumnIndex(KEY_PASSWORD)));
                hotSpot.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                hotSpot.setPlaceID(c.getString(c.getColumnIndex(KEY_PLACE_ID)));
                hotSpots.add(hotSpot);

            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return hotSpots;
    }

    /**
     * Deletes every row but keeps the table.
     */
    public void deleteTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

}
