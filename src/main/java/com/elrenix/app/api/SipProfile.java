/*
 * Maps one row of the accounts table to public fields and back. getDbContentValues turns the
 * fields into column values for an insert or update through ACCOUNT_URI. getProfileFromDbId
 * queries one row by id, and createFromDb fills a fresh profile from it, using getString and
 * getInt so that columns left out of the projection come back as null or 0. Proxies share one text
 * column, joined by a vertical bar.
 */
package com.elrenix.app.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elrenix.app.db.DBProvider;

/**
 * A SIP account as the app's accounts table stores it.
 */
public class SipProfile {
    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
    /**
     * Base for ContentUris.withAppendedId, so id 7 gives .../accounts/7, the single-row form that
     * the provider matches.
     */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse(ACCOUNT_URI + "/");

    public static final String FIELD_ID = "id";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_REG_TIMEOUT = "reg_timeout";
    public static final String FIELD_RTP_PORT = "rtp_port";
    public static final String FIELD_KA_INTERVAL = "ka_interval";
    public static final String FIELD_PROXY = "proxy";
    private static final String PROXIES_SEPARATOR = "|";

    /**
     * -1 means the profile has no stored row.
     */
    public long id = -1;
    public String display_name;
    public String username;
    public String data;
    public String acc_id;
    public String reg_uri;
    public String realm;
    public String scheme;
    public int datatype;
    public int transport;
    public int reg_timeout;
    public int rtp_port;
    public int ka_interval;
    public String[] proxies;

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        // When id is left out, the INTEGER PRIMARY KEY column takes the next row id on insert;
        // when it is included, an update keeps the row's id.
        if (id != -1) {
            values.put(FIELD_ID, id);
        }
        values.put(FIELD_DISPLAY_NAME, display_name);
        values.put(FIELD_USERNAME, username);
        values.put(FIELD_DATA, data);
        values.put(FIELD_ACC_ID, acc_id);
        values.put(FIELD_REG_URI, reg_uri);
        values.put(FIELD_REALM, realm);
        values.put(FIELD_SCHEME, scheme);
        values.put(FIELD_DATATYPE, datatype);
        values.put(FIELD_TRANSPORT, transport);
        values.put(FIELD_REG_TIMEOUT, reg_timeout);
        values.put(FIELD_RTP_PORT, rtp_port);
        values.put(FIELD_KA_INTERVAL, ka_interval);
        // Proxies {"sip:a", "sip:b"} are stored as "sip:a|sip:b"; null proxies store a null
        // column.
        values.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
        return values;
    }

    /**
     * The stored account with that id, or a profile whose id is -1 when there is none.
     */
    public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
        SipProfile profile = new SipProfile();
        Cursor c = ctxt.getContentResolver().query(
                ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId), projection, null, null, null);
        // The cursor is closed in finally even if reading a column throws; with no matching row
        // the profile keeps id -1 and null fields.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    profile.createFromDb(c);
                }
            } finally {
                c.close();
            }
        }
        return profile;
    }

    private void createFromDb(Cursor c) {
        // id is read without the index check that the helpers do, so the projection passed in must
        // include the id column.
        id = c.getLong(c.getColumnIndex(FIELD_ID));
        display_name = getString(c, FIELD_DISPLAY_NAME);
        username = getString(c, FIELD_USERNAME);
        data = getString(c, FIELD_DATA);
        acc_id = getString(c, FIELD_ACC_ID);
        reg_uri = getString(c, FIELD_REG_URI);
        realm = getString(c, FIELD_REALM);
        scheme = getString(c, FIELD_SCHEME);
        datatype = getInt(c, FIELD_DATATYPE);
        transport = getInt(c, FIELD_TRANSPORT);
        reg_timeout = getInt(c, FIELD_REG_TIMEOUT);
        rtp_port = getInt(c, FIELD_RTP_PORT);
        ka_interval = getInt(c, FIELD_KA_INTERVAL);
        String proxy = getString(c, FIELD_PROXY);
        // TextUtils.split takes a regular expression, hence the escaped bar. An empty or null
        // column gives null proxies, so an empty array, which is written as "", also reads back as
        // null.
        proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
    }

    /**
     * A column missing from the projection gives -1 from getColumnIndex, which reads as null here
     * or 0 in getInt instead of throwing.
     */
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? 0 : c.getInt(index);
    }
}
