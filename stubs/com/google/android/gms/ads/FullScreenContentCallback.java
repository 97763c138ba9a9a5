// Stand-in for Google Mobile Ads (com.google.android.gms.ads.FullScreenContentCallback): events of a shown
// app-open or interstitial ad; the methods do nothing unless overridden.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
