// Part of the Google Mobile Ads stand-in (no such class in the SDK): reports "no fill" the way the SDK
// reports a load result, later and on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class NoFill {

    private NoFill() {
    }

    /** Posts {@code report} with a fresh no-fill error to the main looper. */
    public static void report(@NonNull Report report) {
        new Handler(Looper.getMainLooper()).post(() -> report.onNoFill(LoadAdError.noFill()));
    }

    public interface Report {
        void onNoFill(@NonNull LoadAdError error);
    }
}
