/*
 * Host stand-in (Robolectric has no contacts provider): the part of the contacts provider the app
 * reads and writes, in SQLite: phone rows (content://com.android.contacts/data/phones) with contact
 * id, name and number, and a contact's custom_ringtone (content://com.android.contacts/contacts/<id>).
 * Registered by Device.install(); contacts are added with Device.addContact.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
        // photo_uri is always null in this stub, whereas Android's provider fills it for a contact
        // that has a photo.
        db.execSQL("CREATE VIEW phone_rows AS SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name,"
                + " p.data1 AS data1, NULL AS photo_uri, c.custom_ringtone AS custom_ringtone"
                + " FROM phones p JOIN contacts c ON c._id = p.contact_id");
        return true;
    }

    private static boolean isPhones(Uri uri) {
        return uri.getPath().startsWith("/data/phones");
    }

    /** The contact a Uri names (contacts/<id>), as a WHERE clause; its argument goes before the selection's. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segs = uri.getPathSegments();
        String w = "1";
        if (segs.size() == 2 && segs.get(1).matches("\\d+")) {
            w = "_id = ?";
            args.add(segs.get(1));
        }
        if (selectionArgs != null) for (String a : selectionArgs) args.add(a);
        return selection == null || selection.isEmpty() ? w : w + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args);
        return db.query(isPhones(uri) ? "phone_rows" : "contacts", projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** contacts: display_name; data/phones: contact_id and number (data1). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isPhones(uri)) {
            long id = db.insert("phones", null, values);
            return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
        }
        // A row goes straight into the contacts table here; Android's provider refuses inserts
        // into Contacts.CONTENT_URI, because contacts there are built from raw contacts.
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insert("contacts", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("contacts", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete(isPhones(uri) ? "phones" : "contacts", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        // Every non-phone Uri gets the single-contact type here, including the whole contacts
        // directory, unlike Android, which gives that directory Contacts.CONTENT_TYPE.
        return isPhones(uri) ? ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE : ContactsContract.Contacts.CONTENT_ITEM_TYPE;
    }
}
