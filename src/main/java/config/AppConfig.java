package config;

import android.content.Context;

import com.ralrodor.video.audio.converter.R;

/**
 * App-wide switches, read once from bool resources: whether ads are shown at all, and whether
 * Settings may fall back to a banner when its ad frame is too small for a native ad.
 */
public class AppConfig {

    private static AppConfig instance;

    private final boolean adsEnabled;
    private final boolean bannerEnabled;

    private AppConfig(Context context) {
        this.adsEnabled = context.getResources().getBoolean(R.bool.ads_enabled);
        this.bannerEnabled = context.getResources().getBoolean(R.bool.banner_enabled);
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }
}
