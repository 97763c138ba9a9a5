// Stand-in for Google Mobile Ads (com.google.android.gms.ads.VideoOptions): video settings for native ads.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Only start-muted is kept; the SDK's class also configures controls.
 */
public final class VideoOptions {

    private final boolean startMuted;

    private VideoOptions(Builder builder) {
        this.startMuted = builder.startMuted;
    }

    public static final class Builder {

        private boolean startMuted = true;

        @NonNull
        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        @NonNull
        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
