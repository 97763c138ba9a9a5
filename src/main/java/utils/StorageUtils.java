package utils;

import android.os.Build;

/**
 * Tells which storage model the device uses.
 */
public class StorageUtils {

    /**
     * True from Android 10 (Q) on, where shared files are written through MediaStore.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * True when work files belong in the app's own storage (the same test as scoped storage).
     */
    public static boolean useAppStorage() {
        return isScopedStorage();
    }
}
