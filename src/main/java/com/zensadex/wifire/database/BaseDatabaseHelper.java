/*
 * Abstract SQLiteOpenHelper base whose constructor only forwards name, cursor factory and schema
 * version; subclasses supply onCreate and onUpgrade.
 */
package com.zensadex.wifire.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the SDK's SQLite databases.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
