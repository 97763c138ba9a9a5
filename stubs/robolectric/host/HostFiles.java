/*
 * Host stand-in helper: the real file behind a data source the app hands to the media framework
 * (a path, a file:// Uri, or a content Uri whose row has _data).
 */
package host;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;

final class HostFiles {
    private HostFiles() {
    }

    static File of(Context context, Uri uri) {
        if (uri == null) return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new File(uri.getPath());
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static File of(String path) {
        return path == null ? null : path.startsWith("file:") ? new File(Uri.parse(path).getPath()) : new File(path);
    }
}
