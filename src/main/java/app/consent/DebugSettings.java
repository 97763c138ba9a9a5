/*
 * Immutable debug options for a consent request. The builder decides once, at build time, whether
 * debug mode is on, and copies the geography value, which defaults to 0.
 */
package app.consent;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import java.util.ArrayList;
import java.util.List;

import consentcore.DeviceInfo;

public class DebugSettings {

    private final boolean debugEnabled;
    private final int debugGeography;

    public static class DebugSettingsBuilder {

        private final Context context;
        private boolean forceDebug;
        private final List testDeviceIds = new ArrayList<String>();
        private int debugGeography = 0;

        public DebugSettingsBuilder(@RecentlyNonNull Context context) {
            // Keeps the application context, which build uses only to read the device ID.
            this.context = context.getApplicationContext();
        }

        @RecentlyNonNull
        public DebugSettings build() {
            // Debug mode is on if the environment is a debug one, the device ID is in
            // testDeviceIds, or forceDebug is set. Evaluation short-circuits, so the device ID is
            // read only when the first test fails.
            boolean debugEnabled =
                    DeviceInfo.isDebugEnvironment()
                            || testDeviceIds.contains(
                            DeviceInfo.getDeviceId(context))
                            || forceDebug;
            return new DebugSettings(debugEnabled, this, null);
        }

        static int getDebugGeography(DebugSettingsBuilder builder) {
            return builder.debugGeography;
        }
    }

    public int getDebugGeography() {
        return this.debugGeography;
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    DebugSettings(boolean debugEnabled, DebugSettingsBuilder builder, final DebugSettingsMarker marker) {
        this.debugEnabled = debugEnabled;
        this.debugGeography = DebugSettingsBuilder.getDebugGeography(builder);
    }
}
