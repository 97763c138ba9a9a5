/*
 * Stores contact ringtone records (number, title, uri) in one SQLite table whose autoincrement _id
 * fixes insertion order. getRingtones, indexOf and update all count positions over that same _id
 * ascending order, so a position from indexOf can be passed straight to update. Every public
 * method is synchronized on the instance, so calls from different threads run one at a time.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Persistent list of contact ringtone records, kept in insertion order. */
public class ContactDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contact_ringtones.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "contact_ringtones";
    /**
     * The autoincrement key is used only for ordering and for addressing a row in update. It is
     * never returned to callers.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_URI = "uri";

    public ContactDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NUMBER + " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_URI + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored record and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Returns a new list of every record, oldest first. */
    public synchronized List<ContactRingtone> getRingtones() {
        List<ContactRingtone> ringtones = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_NUMBER, COLUMN_TITLE, COLUMN_URI},
                null, null, null, null, COLUMN_ID + " ASC")) {
            while (cursor.moveToNext()) {
                // Columns are read in projection order: number, title, uri.
                ringtones.add(new ContactRingtone(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return ringtones;
    }

    public synchronized void insert(ContactRingtone ringtone) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NUMBER, ringtone.getNumber());
        values.put(COLUMN_TITLE, ringtone.getTitle());
        values.put(COLUMN_URI, ringtone.getUri());
        // Nothing checks for an existing number, so the same number can be stored in several rows.
        // indexOf finds the oldest of them.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Position of the first record with this number in getRingtones() order, or -1. */
    public synchronized int indexOf(String number) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_NUMBER},
                null, null, null, null, COLUMN_ID + " ASC")) {
            int index = 0;
            while (cursor.moveToNext()) {
                String rowNumber = cursor.getString(0);
                // The match also works for null: a null number matches a row whose number is NULL.
                if (rowNumber == null ? number == null : rowNumber.equals(number)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /** Rewrites the record at this position (getRingtones() order) with the given values. */
    public synchronized void update(String number, String title, String uri, int index) {
        // A negative position, such as the -1 from indexOf, changes nothing.
        if (index < 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        long id;
        try (Cursor cursor = db.query(TABLE, new String[]{COLUMN_ID}, null, null, null, null,
                COLUMN_ID + " ASC", index + ",1")) {
            if (!cursor.moveToFirst()) {
                return;
            }
            id = cursor.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_URI, uri);
        // The row is updated by its _id, so it keeps its position in the order.
        db.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
