package utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers for screen density, the app's working folder and text search.
 */
public class DensityUtils {

    /**
     * The app-private folder where work files go, created if missing: the external files folder,
     * or the internal one when no external storage is mounted.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * True when title contains query, ignoring case.
     */
    public static boolean matches(String title, String query) {
        return title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
