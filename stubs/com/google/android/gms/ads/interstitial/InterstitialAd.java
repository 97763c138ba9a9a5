// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd): load() always reports
// no fill, so the app never receives one; show(Activity) accepts null.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenShow;
import com.google.android.gms.ads.NoFill;

/**
 * load only posts a no-fill failure to the callback; the SDK's load fetches an interstitial.
 */
public abstract class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull InterstitialAdLoadCallback loadCallback) {
        NoFill.report(loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(@Nullable Activity activity) {
        FullScreenShow.run(fullScreenContentCallback);
    }
}
