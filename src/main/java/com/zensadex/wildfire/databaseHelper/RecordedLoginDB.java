/*
 * Keeps one record per SSID of a recorded captive-portal login: a JSON array of events, a JSON
 * array of URLs and an optional redirect URL. A single SQLiteDatabase handle is held in a field,
 * opened by the one-argument constructor, and reopened by most public methods whenever it is null
 * or closed. Saving works as an upsert: addData and setRedirectUrl ask isAdded whether the SSID
 * exists, then either update the row through updateData or insert a new one. isAdded and
 * updateData use the field directly, so they depend on a caller having opened it first. closeDB
 * closes the helper, and later calls reopen it through the null-or-closed check.
 */
package com.zensadex.wildfire.databaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zensadex.wildfire.models.RecordedLoginItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecordedLoginDB extends DBMaster {

    private static final String TAG = "RecordedLoginDB";
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "RecordedLogin";

    // Autoincrement index
    private final String KEY_INDEX = "rec_index";

    // Recorded logins table name
    private static final String TABLE_NAME = "LoginDB";

    private final String KEY_EVENTS = "events";
    private final String KEY_SSID = "ssid";
    private final String KEY_URL = "url";
    private final String KEY_REDIRECT_URL = "redirect_url";
    /**
     * Shared handle for most queries; it stays null after the four-argument constructor until a
     * method reopens it.
     */
    SQLiteDatabase db;

    /**
     * Each SSID appears at most once (NOT NULL UNIQUE), which is what lets updates target a row by
     * SSID alone.
     */
    private final String CREATE_TABLE_DB = "CREATE TABLE " + TABLE_NAME
            + "(" + KEY_INDEX + " INTEGER PRIMARY KEY autoincrement," + KEY_SSID
            + " TEXT  not null unique," + KEY_EVENTS + " TEXT  ," +KEY_REDIRECT_URL+ " TEXT  ," + KEY_URL + " TEXT" + ")";

    /**
     * Opens the writable database straight away, which also runs onCreate or onUpgrade if needed.
     */
    public RecordedLoginDB(Context applicationcontext) {
        super(applicationcontext, DATABASE_NAME, null, DATABASE_VERSION);
        db = this.getWritableDatabase();
    }

    public RecordedLoginDB(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_DB);
    }

    /**
     * Only the step from version 1 to 2 is handled: it adds the redirect_url column and keeps
     * existing rows; other version pairs change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String addRedirectUrlColumn = "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + KEY_REDIRECT_URL + " TEXT";

        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(addRedirectUrlColumn);
        }
    }

    /**
     * The arrays are stored as their JSON text; a null array leaves that column out, so on update
     * its old value stays and on insert it is NULL. Example: a new SSID returns the row id from
     * insert (or -1 on failure), while a known SSID is updated and returns -555.
     */
    public long addData(String ssid, JSONArray json, JSONArray urls) {
        ContentValues values = new ContentValues();

        if(db == null || !db.isOpen()){
            db = this.getWritableDatabase();
        }

        values.put(KEY_SSID, ssid);
        if(urls!=null){
            values.put(KEY_URL, urls.toString());
        }
        if(json!=null){
            values.put(KEY_EVENTS, json.toString());
        }

        // -555 is returned when an existing row was updated
        long rows = -555L;
        if (isAdded(ssid))
        {
            updateData(values);
        }
        else{
            rows = db.insert(TABLE_NAME, null, values);
            Log.d(TAG, String.valueOf(rows) + " row added");
        }
        return rows ;
    }

    /**
     * Only updates an existing row: for an unknown SSID nothing is written. The return is -555 in
     * both cases.
     */
    public long setRedirectUrl(String ssid, String redirectUrl) {
        ContentValues values = new ContentValues();

        if(db == null || !db.isOpen()){
            db = this.getWritableDatabase();
        }

        values.put(KEY_SSID, ssid);
        values.put(KEY_REDIRECT_URL, redirectUrl);
        long rows = -555L;
        if (isAdded(ssid))
        {
            // Copies the stored events and URL into the values, so the row is rewritten with its
            // current data plus the new redirect URL.
            RecordedLoginItem recordedLoginItem = getSavedLogin(ssid);
            values.put(KEY_EVENTS, recordedLoginItem.getLoginData());
            values.put(KEY_URL,recordedLoginItem.getUrl());
            updateData(values);
        }
        return rows ;
    }

    /**
     * A matching row replaces the -111 starting value with the column value read through getInt;
     * no row leaves -111 and gives false.
     */
    public boolean isAdded(String ssid) {

        boolean retBool = true;

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SSID + " = ?";
        int idx = -111;

        // Uses the field without reopening it, so the handle must already be open.
        Cursor cursor = db.
                rawQuery(query, new String[]{ssid});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                idx = cursor.getInt(cursor.getColumnIndex(KEY_SSID));
            }
            cursor.close();
        }
        if (idx == -111) {
            retBool = false;
        }

        return retBool;
    }

    /**
     * Returns null when the SSID has no row; otherwise it fills all four stored columns.
     */
    public RecordedLoginItem getSavedLogin(String ssid) {
        RecordedLoginItem recordedLoginItem = null;
        if(db == null || !db.isOpen()){
            db = this.getWritableDatabase();
        }

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SSID + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{ssid});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recordedLoginItem = new RecordedLoginItem();
                recordedLoginItem.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
                recordedLoginItem.setRedirectUrl(cursor.getString(cursor.getColumnIndex(KEY_REDIRECT_URL)));
                recordedLoginItem.setSsid(cursor.getString(cursor.getColumnIndex(KEY_SSID)));
                recordedLoginItem.setLoginData(cursor.getString(cursor.getColumnIndex(KEY_EVENTS)));
            }
            cursor.close();
        }
        return recordedLoginItem;
    }

    /**
     * The WHERE value comes from the SSID inside cv, so cv must contain KEY_SSID; it returns the
     * number of rows changed, 0 or 1.
     */
    private long updateData(ContentValues cv) {
        long rows = db.update(TABLE_NAME, cv, KEY_SSID + " = ?", new String[]{cv.getAsString(KEY_SSID)})  ;
        Log.d(TAG, String.valueOf(rows) + " row updated");

        return rows;
    }

    /**
     * Builds one item per row with its URL, SSID and events; an empty table gives an empty list.
     */
    public ArrayList<RecordedLoginItem> getAllNetworks() {

        if(db == null || !db.isOpen()){
            db = this.getWritableDatabase();
        }
        ArrayList<RecordedLoginItem> networks = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                RecordedLoginItem recordedLoginItem = new RecordedLoginItem();
                recordedLoginItem.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
                recordedLoginItem.setSsid(cursor.getString(cursor.getColumnIndex(KEY_SSID)));
                recordedLoginItem.setLoginData(cursor.getString(cursor.getColumnIndex(KEY_EVENTS)));
                // Adding network to list
                networks.add(recordedLoginItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return networks;
    }

    public void closeDB(){
        this.close();
    }

    /**
     * The DELETE binds the SSID as a parameter, and an unknown SSID removes nothing.
     */
    public void removeLogin(String ssid){
        if(db == null || !db.isOpen()){
            db = this.getWritableDatabase();
        }
        String query = "DELETE FROM "+ TABLE_NAME +" WHERE "+KEY_SSID+" = ?";
        // The local handle hides the field, and it is this handle that runs the delete and is then
        // closed.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(query, new Object[]{ssid});
        db.close();
    }
}
