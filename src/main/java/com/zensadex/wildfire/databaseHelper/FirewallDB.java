/*
 * Stores a list of apps in the SQLite table FireWall, each with package name, app name and uid,
 * and reads them back as AppItem objects. Each query method gets a database, runs one statement
 * and closes the database again before returning, so the calls do not depend on each other.
 * Package names are unique in the table, so an app can appear at most once, and every app that
 * getAllApps reads back is marked blocked.
 */
package com.zensadex.wildfire.databaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.wildfire.models.AppItem;

import java.util.ArrayList;

/**
 * All database related operations
 */
public class FirewallDB extends DBMaster {
    private static final String TAG = FirewallDB.class.getName();


    // DB Version
    private static final int DATABASE_VERSION = 1;

    // DB Name
    private static final String DATABASE_NAME = "FireWallDB";

    private static final String TABLE_NAME = "FireWall";
    private final String KEY_INDEX = "fw_index";
    private final String KEY_PACKAGE = "package_name";
    private final String KEY_NAME = "app_name";
    private final String KEY_UID = "uid";

    /**
     * Lets a caller choose the database file and version; the table schema and the upgrade rule
     * stay the same.
     */
    public FirewallDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses the default database file FireWallDB at version 1.
     */
    public FirewallDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // Table Create Statements
    private final String CREATE_TABLE_DB =
            "CREATE TABLE " + TABLE_NAME
                    + "("
                    + KEY_INDEX + " INTEGER PRIMARY KEY autoincrement,"
                    + KEY_PACKAGE + " TEXT  not null unique,"
                    + KEY_NAME + " TEXT  ,"
                    + KEY_UID + " INTEGER"
                    + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_DB);


    }

    /**
     * Any version change drops the table with all stored apps and recreates it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // create new tables
        onCreate(db);
    }


    /**
     * Returns the new row id; inserting a package already in the table breaks its unique
     * constraint, and SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    public long addApp(AppItem data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PACKAGE, data.getAppPackage());
        values.put(KEY_UID, data.getUid());
        values.put(KEY_NAME, data.getAppName());
        long index = db.insert(TABLE_NAME, null, values);
        db.close();
        return index;
    }

    /**
     * Results are sorted by app name; a limit of zero or less means no limit, while a limit of 20
     * appends " Limit 20" to the query. An empty table gives an empty list.
     */
    public ArrayList<AppItem> getAllApps(int limit) {
        ArrayList<AppItem> apps;
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_NAME;
        apps = new ArrayList<AppItem>();
        if (limit > 0) {
            selectQuery = selectQuery + " Limit " + String.valueOf(limit);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                AppItem appItem = new AppItem();
                appItem.setAppPackage(c.getString(c.getColumnIndex(KEY_PACKAGE)));
                appItem.setAppName(c.getString(c.getColumnIndex(KEY_NAME)));
                appItem.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                // No column holds the blocked flag, so every row read is returned with the flag
                // set.
                appItem.setBlocked(true);
                apps.add(appItem);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return apps;
    }

    /**
     * Returns every stored package name in no stated order, or an empty list when the table has no
     * rows.
     */
    public ArrayList<String> getAllPackageNames() {
        ArrayList<String> apps;
        String selectQuery = "SELECT "+KEY_PACKAGE+" FROM " + TABLE_NAME;
        apps = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                apps.add(c.getString(c.getColumnIndex(KEY_PACKAGE)));
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return apps;
    }


    /**
     * Counts rows by loading every package name; moveToFirst fails on an empty result, which
     * leaves 0.
     */
    public int getAppCount() {
        int n = 0;
        String selectQuery = "SELECT "+KEY_PACKAGE+" FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst())
            n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    public boolean isAppAdded(String packageName) {
        // -111 marks no match; it is overwritten by the uid of the first row with this package,
        // which is bound as a query argument.
        int n = -111;
        // check if app is already added
        String q = "SELECT * FROM " + TABLE_NAME + " WHERE "+KEY_PACKAGE+" = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[]{packageName});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                n = cursor.getInt(cursor.getColumnIndex(KEY_UID));
            }
            cursor.close();
        }
        db.close();
        return (n != -111);
    }

    /**
     * Deletes every row but keeps the table.
     */
    public void deleteTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Matches on package name only; the item's name and uid play no part, and a package that is
     * not stored deletes nothing.
     */
    public void removeApp(AppItem appItem) {
        String packageName = appItem.getAppPackage();

        String q = "DELETE FROM " + TABLE_NAME + " WHERE "+KEY_PACKAGE+" = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(q, new Object[]{packageName});
        db.close();
    }


    public void closeDB() {
        close();
    }
}
