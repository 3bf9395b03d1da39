/*
 * Stores named login scripts in an SQLite database, with one version number for the whole set in a
 * separate table. saveScripts writes every map entry through upsertScript under the same version,
 * records that version with saveVersion, then fires and clears a one-shot static completion
 * listener. getScript reads one script's stored text and decrypts it only when WiFireStore.cacheB
 * is set, and getVersion reads the stored version back, returning -1 when there is none. Each
 * public operation opens the database and closes it again before returning.
 */
package com.zensadex.wifire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensadex.wifire.database.BaseDatabaseHelper;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.util.CryptoUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class LoginScriptDatabase extends BaseDatabaseHelper {
    private final String emptyString = "";
    private final String nameColumn = "name";
    private final String dataColumn = "data";
    private final String versionColumn = "version";
    private final String flagColumn = "";
    private final String versionKey = "version";
    /**
     * The name column is unique and not null, so upsertScript's lookup by name matches at most one
     * row and a second insert of the same name would be rejected.
     */
    private final String createScriptsTableSql = "CREATE TABLE IF NOT EXISTS captiveScripts(_id INTEGER PRIMARY KEY autoincrement,name TEXT unique not null,version INTEGER,data TEXT)";
    private final String createVersionTableSql = "CREATE TABLE IF NOT EXISTS captiveVersion(_id INTEGER PRIMARY KEY autoincrement,version INTEGER)";
    /**
     * Static, so it is shared by every instance; saveScripts is synchronized only per instance,
     * and this flag makes a save that arrives while another is in progress return without writing
     * or notifying.
     */
    static boolean isWriting = false;
    /**
     * Called once with null after the next completed save and then cleared, so it must be set
     * again before each save it should observe.
     */
    static OnCompletionListener completionListener;

    LoginScriptDatabase(Context context) {
        // Raising the schema version from 2 makes SQLiteOpenHelper call onUpgrade on next open.
        super(context, "loginEngine.db", null, 2);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Forces English as the locale SQLite uses for localized collation, whatever the device
        // locale is.
        db.setLocale(Locale.ENGLISH);
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createScriptsTableSql);
        db.execSQL(createVersionTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade throws away all stored scripts and the version row, so getVersion returns -1
        // until the next save; the regexer table is dropped but onCreate does not recreate it.
        db.execSQL("DROP TABLE IF EXISTS captiveScripts");
        db.execSQL("DROP TABLE IF EXISTS regexer");
        db.execSQL("DROP TABLE IF EXISTS captiveVersion");
        onCreate(db);
    }

    /**
     * Every entry gets the same version; for example, scripts {a, b} with version 7 give two
     * upserts stamped 7, followed by a version row of 7.
     */
    synchronized void saveScripts(HashMap<String, String> scripts, long version) {
        if (!isWriting) {
            isWriting = true;
            SQLiteDatabase db = getWritableDatabase();
            Iterator<Map.Entry<String, String>> iterator = scripts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> scriptEntry = iterator.next();
                upsertScript(scriptEntry.getKey(), scriptEntry.getValue(), version, db);
            }
            saveVersion(version, db);
            // The listener runs on the calling thread after all rows are written and before the
            // database is closed.
            if (completionListener != null) {
                completionListener.onComplete(null);
            }
            completionListener = null;
            db.close();
            isWriting = false;
        }
    }

    /**
     * Inserts the script when no row has this name, otherwise overwrites data and version on the
     * row whose name matches; upsertId holds the name read back from that row.
     */
    private void upsertScript(String scriptName, String scriptData, long scriptVersion, SQLiteDatabase db) {
        String upsertId = null;
        String selectCmd = "SELECT * FROM captiveScripts WHERE name = ?";
        Cursor upsertCursor = db.rawQuery(selectCmd, new String[]{scriptName});
        if (upsertCursor != null) {
            if (upsertCursor.moveToFirst()) {
                upsertId = upsertCursor.getString(upsertCursor.getColumnIndex(nameColumn));
            }
            upsertCursor.close();
        }
        ContentValues scriptValues = new ContentValues();
        scriptValues.put(nameColumn, scriptName);
        scriptValues.put(dataColumn, scriptData);
        scriptValues.put(versionColumn, scriptVersion);
        if (upsertId == null) {
            db.insert("captiveScripts", null, scriptValues);
        } else {
            db.update("captiveScripts", scriptValues, "name = ?", new String[]{upsertId});
        }
    }

    private void saveVersion(long version, SQLiteDatabase db) {
        // Stays -1 when no row with _id 1 exists, which sends the version to the insert branch
        // below.
        int existingVersion = -1;
        String selectCmd = "SELECT * FROM captiveVersion WHERE _id = ?";
        Cursor versionCursor = db.rawQuery(selectCmd, new String[]{"1"});
        if (versionCursor != null) {
            if (versionCursor.moveToFirst()) {
                existingVersion = versionCursor.getInt(versionCursor.getColumnIndex(flagColumn));
            }
            versionCursor.close();
        }
        ContentValues versionValues = new ContentValues();
        versionValues.put(versionColumn, version);
        versionValues.put(flagColumn, 1);
        if (existingVersion < 1) {
            db.insert("captiveVersion", null, versionValues);
        } else {
            db.update("captiveVersion", versionValues, flagColumn, new String[]{"1"});
        }
    }

    /**
     * Returns null when no row has this name; the database is closed after every lookup.
     */
    String getScript(String scriptName) {
        String data = null;
        scriptName = scriptName.replace(flagColumn, emptyString);
        SQLiteDatabase db = getReadableDatabase();
        String selectCmd = "SELECT * FROM captiveScripts WHERE name = ?";
        Cursor dataCursor = db.rawQuery(selectCmd, new String[]{scriptName});
        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                data = dataCursor.getString(dataCursor.getColumnIndex(dataColumn));
            }
            dataCursor.close();
        }
        // Without a key the stored text is returned unchanged; with one it goes through decrypt,
        // which yields an empty string on failure.
        if (data != null && WiFireStore.cacheB != null) {
            data = decrypt(data);
        }
        db.close();
        return data;
    }

    /**
     * Reads the version column of row _id 1 as text and parses it, so a stored 7 becomes 7L.
     */
    long getVersion() {
        long version = -1;
        SQLiteDatabase db = getReadableDatabase();
        String selectVersionCommand = "SELECT " + versionColumn + " FROM captiveVersion WHERE _id = ?";
        Cursor versionCursor = db.rawQuery(selectVersionCommand, new String[]{"1"});
        if (versionCursor != null) {
            String versionStr = null;
            if (versionCursor.moveToFirst()) {
                versionStr = versionCursor.getString(versionCursor.getColumnIndex(versionColumn));
            }
            if (versionStr != null) {
                try {
                    version = Long.parseLong(versionStr);
                } catch (NumberFormatException nfe) {
                    // An unparsable value is ignored and -1 is returned, the same as when no row
                    // exists.
                    nfe.getMessage();
                }
            }
            versionCursor.close();
        }
        db.close();
        return version;
    }

    /**
     * Returns null when no key is cached, and an empty string when decoding or decryption throws,
     * so callers can tell a missing key from a failed decrypt.
     */
    static String decrypt(String encrypted) {
        String plainText = null;
        if (WiFireStore.cacheB != null) {
            CryptoUtil.CipherText cipherText = new CryptoUtil.CipherText(encrypted);
            try {
                plainText = CryptoUtil.decrypt(cipherText, WiFireStore.cacheB);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                plainText = "";
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                plainText = "";
            }
        }
        return plainText;
    }
}
