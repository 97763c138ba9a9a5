package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds one loaded native ad until a screen shows it.
 */
public class NativeAdHolder {

    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
