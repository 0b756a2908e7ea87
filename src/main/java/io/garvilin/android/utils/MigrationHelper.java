/*
 * Opens the app's SQLite database at schema version 16. On first creation it builds every table
 * through DaoMaster. On upgrade it adds columns for each migration step newer than the stored
 * version. Each step commits in its own transaction.
 */
package io.garvilin.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.garvilin.android.DaoMaster;

public class MigrationHelper extends SQLiteOpenHelper {

    public static final int SCHEMA_VERSION = 16;

    public MigrationHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Log the version info
        Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
        DaoMaster.createAllTables(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-if, so they chain: a version-14 database runs
        // migration15 and then migration16, while a version-15 database runs only migration16.
        if (oldVersion < 15) migration15(db);
        if (oldVersion < 16) migration16(db);
    }

    private void migration16(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE 'EVOACCOUNT' ADD COLUMN 'IMAP_USERNAME' TEXT;");
            // Without this mark, endTransaction rolls the new column back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void migration15(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE 'EVOMESSAGE' ADD COLUMN 'IS_SNOOZED' INTEGER;");
            db.execSQL("ALTER TABLE 'EVOMESSAGE' ADD COLUMN 'SNOOZE_UNTIL' INTEGER;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
