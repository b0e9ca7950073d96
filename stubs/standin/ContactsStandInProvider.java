/*
 * Stand-in for the phone's contacts provider (the host's part; Robolectric has none). What runs
 * the app registers it under ContactsContract.AUTHORITY. It keeps contacts and their data rows in
 * SQLite and answers the queries the app makes: a phone lookup by number (numbers compared in E.164
 * form for the network's country, as a phone does), and data rows (all, phones, postal addresses)
 * filtered by the caller's selection, whose values go as parameters.
 * Contacts and data rows are added through insert on Contacts.CONTENT_URI and Data.CONTENT_URI.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsStandInProvider extends ContentProvider {

    private static final int LOOKUP = 1, DATA = 2, PHONES = 3, POSTALS = 4, CONTACTS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so its contacts vanish with this provider, unlike the phone's
        // provider, which stores them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return ofKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return ofKind(StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            // Queries on the contacts URI end here and throw, whereas the phone's provider answers
            // them.
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private Cursor ofKind(String mimetype, String[] projection, String selection, String[] selectionArgs,
                          String sortOrder) {
        List<String> args = new ArrayList<>();
        args.add(mimetype);
        if (selectionArgs != null) for (String arg : selectionArgs) args.add(arg);
        String where = "mimetype = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** The contacts that have a phone number equal to the given one. */
    private Cursor lookup(String number, String[] projection) {
        String country = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkCountryIso().toUpperCase(Locale.ROOT);
        String wanted = normalized(number, country);
        List<String> ids = new ArrayList<>();
        Cursor phones = db.query("data", new String[]{"contact_id", "data1"}, "mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null);
        while (phones.moveToNext()) {
            if (wanted.equals(normalized(phones.getString(1), country))) ids.add(phones.getString(0));
        }
        phones.close();
        String marks = TextUtils.join(",", java.util.Collections.nCopies(ids.size(), "?"));
        return db.query("contacts", projection, "_id IN (" + marks + ")", ids.toArray(new String[0]),
                null, null, null);
    }

    private static String normalized(String number, String country) {
        String e164 = PhoneNumberUtils.formatNumberToE164(number, country);
        return e164 != null ? e164 : PhoneNumberUtils.normalizeNumber(number);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Direct inserts into contacts are accepted here; the phone's provider refuses them and
        // builds contacts from raw contacts.
        if (match != CONTACTS && match != DATA) throw new IllegalArgumentException("Unknown uri " + uri);
        return ContentUris.withAppendedId(uri, db.insert(match == CONTACTS ? "contacts" : "data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the phone's provider returns its tables' MIME types.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, as does update; the phone's provider supports both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
