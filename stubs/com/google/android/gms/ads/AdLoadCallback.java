// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdLoadCallback): the outcome of a full-screen
// ad load; the methods do nothing unless overridden.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(@NonNull AdT ad) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
    }
}
