// Stand-in for Google Mobile Ads (com.google.android.gms.ads.appopen.AppOpenAd): load() always reports no fill,
// so the app never receives one; show(Activity) accepts null.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenShow;
import com.google.android.gms.ads.NoFill;

/**
 * Unlike the SDK, load never delivers an ad: it posts a no-fill failure to the callback.
 */
public abstract class AppOpenAd {

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull AppOpenAdLoadCallback loadCallback) {
        NoFill.report(loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(@Nullable Activity activity) {
        FullScreenShow.run(fullScreenContentCallback);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
