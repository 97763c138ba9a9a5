// Part of the Google Mobile Ads stand-in (no such class in the SDK): what show(Activity) does for a full-screen
// ad. The stand-in has no creative, so a shown ad is reported as shown and at once dismissed, on the main
// thread. A null activity is accepted (the SDK then starts its ad screen from the application context).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

public final class FullScreenShow {

    private FullScreenShow() {
    }

    public static void run(@Nullable FullScreenContentCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
