/*
 * Stores known Wi-Fi hotspots in a local SQLite table keyed by SSID, each row holding a tag, a
 * public flag and a remote hotspot key. Writers insert or update by SSID, and readers look up one
 * SSID or load every SSID-to-key pair into a map. Every method except deleteTable opens the
 * database itself and closes it before returning, so no connection is kept between calls. Both
 * writers derive the public flag from the tag text and need a non-null tag.
 */
package com.zensadex.wildfire.databaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zensadex.wifire.models.HotSpot;

import java.util.HashMap;

/**
 * Marked deprecated but still a full helper for the PrivateHotspots table; onCreate and onUpgrade
 * run as the database is first opened or its version changes.
 */
@Deprecated
public class PrivateHotspotDB extends DBMaster {

    private static final String TAG = PrivateHotspotDB.class.getName();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database NAME
    private static final String DATABASE_NAME = "PrivateHotspotDB";

    // Autoincrement index
    private final String KEY_INDEX = "hs_index";

    // Private hotspots table name
    private static final String TABLE_NAME = "PrivateHotspots";

    private final String KEY_SSID = "ssid";
    private final String KEY_TAG = "tag";
    private final String KEY_FIREBASE_REF = "firebase_key";
    private final String KEY_PUBLIC = "public";

    /**
     * SSID is NOT NULL and UNIQUE, so at most one row exists per network, and a second insert of
     * the same SSID fails rather than adding a duplicate.
     */
    private final String CREATE_TABLE_DB = "CREATE TABLE " + TABLE_NAME + "("
            + KEY_INDEX + " INTEGER PRIMARY KEY autoincrement," + KEY_SSID + " TEXT  not null unique,"
            + KEY_TAG + " TEXT,"
            + KEY_PUBLIC + " INTEGER,"
            + KEY_FIREBASE_REF + " TEXT" + ")";

    /**
     * Lets a caller choose the file name and version; the table schema is the same either way.
     */
    public PrivateHotspotDB(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Fixes the file name to PrivateHotspotDB at version 1.
     */
    public PrivateHotspotDB(Context applicationcontext) {
        super(applicationcontext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DB);
    }

    /**
     * Drops the table and rebuilds it empty, so every stored hotspot is lost on any version
     * change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Create tables again
        onCreate(db);
    }

    /**
     * Add private spot
     */

    public long addHotSpot(HotSpot data, String hsKey) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SSID, data.getSsid());
        values.put(KEY_TAG, data.getTag());
        values.put(KEY_FIREBASE_REF, hsKey);
        // The flag is 1 only when the tag is exactly "public" (case-sensitive); any other tag
        // gives 0, and a null tag throws before anything is written.
        int publicType = 0;
        if (data.getTag().equals("public")) {
            publicType = 1;
        }
        values.put(KEY_PUBLIC, publicType);

        // Returns the new autoincrement row id, or -1 if the insert fails, for example when the
        // SSID is already stored.
        long index = db.insert(TABLE_NAME, null, values);
        db.close();
        return index;
    }

    /**
     * Finds the row by the hotspot's own SSID, so it can change tag and key but never the SSID
     * itself; with no matching row, nothing is written and 0 rows are logged.
     */
    public void updateData(HotSpot data, String hsKey) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_SSID, data.getSsid());
        cv.put(KEY_FIREBASE_REF, hsKey);
        cv.put(KEY_TAG, data.getTag());
        // Only a "public" tag writes the flag; for any other tag the column is left out, and the
        // stored flag stays as it was.
        if (data.getTag().equals("public")) {
            cv.put(KEY_PUBLIC, 1);
        }

        SQLiteDatabase db = this.getWritableDatabase();
        int rowCount = db.update(TABLE_NAME, cv, KEY_SSID + " = ?",
                new String[]{data.getSsid()});
        Log.d(TAG, String.valueOf(rowCount) + " rows updated");
        db.close();
    }

    /**
     * Get all private spots, mapped from SSID to hotspot key
     */

    public HashMap<String, String> getAllHotSpots() {
        // Because SSIDs are unique, each row gives its own map entry; an empty table gives an
        // empty map.
        HashMap<String, String> privateHotspots = new HashMap<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String ssid = cursor.getString(cursor
                        .getColumnIndex(KEY_SSID));
                String hsKey = cursor.getString(cursor
                        .getColumnIndex(KEY_FIREBASE_REF));
                privateHotspots.put(ssid, hsKey);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return privateHotspots;
    }

    /**
     * Returns the stored remote key for the SSID, or null when no row matches.
     */
    public String getHotspotRefBySSID(String ssid) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SSID + " = ?";
        String hotspotReference = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{ssid});
        if (cursor != null && cursor.moveToFirst()) {
            hotspotReference = cursor.getString(cursor.getColumnIndex(KEY_FIREBASE_REF));
        }
        cursor.close();
        db.close();
        return hotspotReference;
    }

    /**
     * Returns false both for an unknown SSID and for a row whose flag is 0.
     */
    public boolean isPublic(String ssid) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SSID + " = ?";
        int publicValue = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{ssid});
        if (cursor != null && cursor.moveToFirst()) {
            publicValue = cursor.getInt(cursor.getColumnIndex(KEY_PUBLIC));
        }
        cursor.close();
        db.close();

        return publicValue == 1;
    }

    /**
     * A null SSID returns null at once, without opening the database.
     */
    public String getTagBySSID(String ssid) {

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SSID + " = ?";
        String tag = null;

        if (ssid != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{ssid});
            if (cursor != null && cursor.moveToFirst()) {
                tag = cursor.getString(cursor.getColumnIndex(KEY_TAG));
            }
            cursor.close();
            db.close();
        }

        return tag;
    }

    /**
     * Deletes every row but keeps the table, so later inserts work without a rebuild.
     */
    public void deleteTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,null,null);
    }

}
