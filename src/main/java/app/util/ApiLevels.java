/*
 * Compares Build.VERSION.SDK_INT against KitKat and O; each check is true on that level and on
 * every later one.
 */
package app.util;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public final class ApiLevels {
    private ApiLevels() {
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
