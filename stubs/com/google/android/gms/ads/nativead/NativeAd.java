// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead.NativeAd): the assets of a native ad. The
// stand-in's loader never delivers one; the type exists for the app's fields, listeners and binding code.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class NativeAd {

    @Nullable
    public abstract String getHeadline();

    @Nullable
    public abstract String getBody();

    @Nullable
    public abstract String getCallToAction();

    @Nullable
    public abstract Image getIcon();

    public abstract void destroy();

    public abstract static class Image {

        @Nullable
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@NonNull NativeAd nativeAd);
    }
}
