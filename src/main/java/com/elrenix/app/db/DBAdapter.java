/*
 * Holds the database name and version, and a SQLiteOpenHelper whose onCreate builds the accounts
 * table from SipProfile's column names, so the schema and the profile's ContentValues share one
 * set of names. open forces the database to be opened for writing; DBProvider builds its own
 * DatabaseHelper instead of going through this adapter.
 */
package com.elrenix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrenix.app.api.SipProfile;

/**
 * Opens and closes the app's database; its helper creates the accounts table.
 */
public class DBAdapter {
    static final String DATABASE_NAME = "com.elrenix.app.db";
    static final int DATABASE_VERSION = 1;

    private final DatabaseHelper databaseHelper;

    public DBAdapter(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public DBAdapter open() {
        // The returned database is dropped; the call only makes the helper create the file and run
        // onCreate when needed, and open returns this for chaining.
        databaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        databaseHelper.close();
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // An id declared INTEGER PRIMARY KEY aliases SQLite's row id, so an insert without an
            // id gets the next number, 1 in an empty table.
            db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY, "
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
                    + SipProfile.FIELD_USERNAME + " TEXT, "
                    + SipProfile.FIELD_DATA + " TEXT, "
                    + SipProfile.FIELD_ACC_ID + " TEXT, "
                    + SipProfile.FIELD_REG_URI + " TEXT, "
                    + SipProfile.FIELD_REALM + " TEXT, "
                    + SipProfile.FIELD_SCHEME + " TEXT, "
                    + SipProfile.FIELD_DATATYPE + " INTEGER, "
                    + SipProfile.FIELD_TRANSPORT + " INTEGER, "
                    + SipProfile.FIELD_REG_TIMEOUT + " INTEGER, "
                    + SipProfile.FIELD_RTP_PORT + " INTEGER, "
                    + SipProfile.FIELD_KA_INTERVAL + " INTEGER, "
                    + SipProfile.FIELD_PROXY + " TEXT)");
        }

        /**
         * Raising DATABASE_VERSION only reaches this empty method, so an existing table keeps its
         * old columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema.
        }
    }
}
