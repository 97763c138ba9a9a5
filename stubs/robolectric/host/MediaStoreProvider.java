/*
 * Host stand-in (Robolectric has no media store): a plain media-store provider for the authority
 * "media". It keeps the rows the app and the runner insert in SQLite, answers queries with their
 * projection, selection, arguments and order, fills what the system fills (_data, bucket, title,
 * dates, size, length) and opens the file behind a row. Registered by Device.install().
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_data", "_display_name", "title", "mime_type", "relative_path",
            "bucket_id INTEGER", "bucket_display_name", "duration INTEGER", "_size INTEGER", "date_added INTEGER",
            "date_modified INTEGER", "datetaken INTEGER", "album_id INTEGER", "album", "artist", "is_pending INTEGER DEFAULT 0",
            "width INTEGER", "height INTEGER", "media_type INTEGER", "volume_name"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", COLUMNS) + ")");
        return true;
    }

    /** content://media/<volume>/(audio|video|images)/media[/id] or content://media/<volume>/file[/id]. */
    private static int mediaType(Uri uri) {
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        switch (kind) {
            case "audio": return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video": return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "images": return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            default: return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    /** The row id a Uri names: <volume>/file/<id> or <volume>/<kind>/media/<id>; null for a whole table. */
    private static String rowId(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() == 3 && s.get(1).startsWith("file")) return s.get(2);
        return s.size() == 4 && s.get(2).equals("media") ? s.get(3) : null;
    }

    /** The rows a Uri names, as a WHERE clause; its arguments are put before the selection's. */
    private String where(Uri uri, String selection, List<String> args) {
        StringBuilder w = new StringBuilder("1");
        List<String> own = new ArrayList<>();
        int type = mediaType(uri);
        if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            w.append(" AND media_type = ?");
            own.add(String.valueOf(type));
        }
        String id = rowId(uri);
        if (id != null) {
            w.append(" AND _id = ?");
            own.add(id);
        }
        args.addAll(0, own);
        return selection == null || selection.isEmpty() ? w.toString() : w + " AND (" + selection + ")";
    }

    private static List<String> list(String[] args) {
        List<String> l = new ArrayList<>();
        if (args != null) for (String a : args) l.add(a);
        return l;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = list(selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        // Rows with is_pending set come back like any other row here, unlike Android's media
        // store, which by default leaves pending items out of query results.
        Cursor c = qb.query(db, projection, where(uri, selection, args), args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // A whole-table Uri gets the mime_type of its first row here, or null when the table is
        // empty, unlike Android, which gives a directory type such as
        // vnd.android.cursor.dir/audio.
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        // The folder the public Music, Movies ... folders are in (Robolectric's external storage).
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        String data = v.getAsString("_data");
        if (data == null) {
            String rel = v.containsKey("relative_path") ? v.getAsString("relative_path") : defaultFolder(uri);
            data = new File(new File(root, rel), v.getAsString("_display_name")).getAbsolutePath();
            v.put("_data", data);
        }
        File file = new File(data);
        if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        String name = v.getAsString("_display_name");
        String rel = file.getParent().startsWith(root.getPath() + "/") ? file.getParent().substring(root.getPath().length() + 1) : "";
        v.put("relative_path", rel + "/");
        v.put("bucket_display_name", file.getParentFile().getName());
        v.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        // title falls back to the file name without its extension; Android's scanner reads title,
        // artist and album from the file's tags, which this stub never fills.
        if (!v.containsKey("title")) v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!v.containsKey("mime_type")) {
            v.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        }
        int type = mediaType(uri);
        v.put("media_type", type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE ? type : typeOf(v.getAsString("mime_type")));
        long now = System.currentTimeMillis();
        if (!v.containsKey("date_added")) v.put("date_added", now / 1000);
        if (!v.containsKey("date_modified")) v.put("date_modified", now / 1000);
        if (!v.containsKey("datetaken")) v.put("datetaken", now);
        // volume_name is the Uri's first segment as given, so an insert through "external" stores
        // "external", where Android records the concrete volume such as external_primary.
        v.put("volume_name", uri.getPathSegments().get(0));
        scan(v, file);
        long id = db.insert("files", null, v);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(contentUri(v.getAsInteger("media_type")), id);
    }

    private static String defaultFolder(Uri uri) {
        int type = mediaType(uri);
        return type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES
                : type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? Environment.DIRECTORY_PICTURES
                : type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? Environment.DIRECTORY_MUSIC
                : Environment.DIRECTORY_DOWNLOADS;
    }

    private static int typeOf(String mime) {
        if (mime == null) return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        return mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    private static Uri contentUri(int mediaType) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            default: return MediaStore.Files.getContentUri("external");
        }
    }

    /** What the scanner reads from a file that exists: its size and, when not given, its length and frame. */
    private static void scan(ContentValues v, File file) {
        if (!file.isFile()) return;
        v.put("_size", file.length());
        Long duration = v.getAsLong("duration");
        if (duration == null || duration == 0) {
            MediaProbe probe = MediaProbe.of(file);
            if (probe != null) {
                v.put("duration", probe.durationMs);
                if (probe.hasVideo) {
                    v.put("width", probe.width);
                    v.put("height", probe.height);
                }
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        String w = where(uri, selection, args);
        int n = db.update("files", values, w, args.toArray(new String[0]));
        // Rows whose file was written in the meantime get its size (and length) as the scanner would.
        try (Cursor c = db.query("files", new String[]{"_id", "_data", "duration"}, w, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                ContentValues scanned = new ContentValues();
                if (!c.isNull(2)) scanned.put("duration", c.getLong(2));
                scan(scanned, new File(c.getString(1)));
                if (scanned.size() > 0) db.update("files", scanned, "_id = ?", new String[]{c.getString(0)});
            }
        }
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** Deletes the rows and, as the system does, the files behind them. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        String w = where(uri, selection, args);
        try (Cursor c = db.query("files", new String[]{"_data"}, w, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        int n = db.delete("files", w, args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        if (rowId(uri) != null) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (c.moveToFirst()) data = c.getString(0);
            }
        }
        if (data == null) throw new FileNotFoundException("No media row for " + uri);
        File file = new File(data);
        if (!mode.equals("r")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
