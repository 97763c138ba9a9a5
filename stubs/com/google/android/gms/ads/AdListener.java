// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): banner and native-loader events;
// the methods do nothing unless overridden.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
    }
}
