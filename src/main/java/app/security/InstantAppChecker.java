package app.security;

import android.content.Context;

import app.util.ApiLevels;

/**
 * Tells whether this app runs as an instant app; instant apps exist from O on.
 */
public final class InstantAppChecker {
    private InstantAppChecker() {
    }

    public static boolean isInstantApp(Context context) {
        if (ApiLevels.isAtLeastO()) {
            return context.getPackageManager().isInstantApp();
        }
        return false;
    }
}
