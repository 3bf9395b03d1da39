package com.zensadex.wildfire.databaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.wifire.database.BaseDatabaseHelper;

/**
 * Common base of the app's SQLite helpers. It adds nothing to the SDK's database helper; each
 * subclass names its file and version and creates and upgrades its own tables.
 */
public abstract class DBMaster extends BaseDatabaseHelper {

    public DBMaster(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
