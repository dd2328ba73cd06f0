/*
 * Exposes the accounts table under AUTHORITY as a content provider. URI_MATCHER recognises the
 * whole table and a single row by numeric id. query and update turn a row URI into an id
 * selection, insert returns the new row's URI, and delete is refused. Every operation goes through
 * match, so an unrecognised URI throws IllegalArgumentException before the table is touched.
 */
package com.elrenix.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.elrenix.app.api.SipProfile;

/**
 * The accounts content provider, over the accounts table of the app's database.
 */
public class DBProvider extends ContentProvider {
    public static final String AUTHORITY = "com.elrenix.app.db";
    /**
     * Every column of the accounts table, in table order; passing it as the projection lets
     * SipProfile fill every field.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            SipProfile.FIELD_ID, SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_USERNAME,
            SipProfile.FIELD_DATA, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI,
            SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE,
            SipProfile.FIELD_TRANSPORT, SipProfile.FIELD_REG_TIMEOUT, SipProfile.FIELD_RTP_PORT,
            SipProfile.FIELD_KA_INTERVAL, SipProfile.FIELD_PROXY};

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
        // # matches digits only, so accounts/abc fails in match.
        URI_MATCHER.addURI(AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
    }

    private DBAdapter.DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new DBAdapter.DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a row URI, the caller's selection and arguments are replaced, so accounts/7 queries
        // exactly id = 7.
        if (match(uri) == ACCOUNTS_ID) {
            selection = SipProfile.FIELD_ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return databaseHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Called only to reject unknown URIs; a row URI inserts the same way as the table URI, and
        // the id inside it is ignored in favour of values.
        match(uri);
        long rowId = databaseHelper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so the failure becomes
        // an exception here.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The same narrowing as in query: accounts/7 updates only row 7 and returns 1, or 0 when
        // that row doesn't exist.
        if (match(uri) == ACCOUNTS_ID) {
            selection = SipProfile.FIELD_ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return databaseHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME,
                values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Accounts are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }
}
