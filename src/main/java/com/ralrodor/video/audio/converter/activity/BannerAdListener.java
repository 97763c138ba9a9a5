/*
 * Attaches a loaded banner to the settings screen's ad frame. On load it clears the frame, adds
 * the banner view that AdLoader.loadBannerAd created and plays a slide-down animation. It is a
 * listener for that banner load and reaches the activity through the loader's host.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.ralrodor.video.audio.converter.R;

class BannerAdListener extends AdListener {

    final AdLoader adLoader;

    BannerAdListener(AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    @SuppressLint("SyntheticAccessor")
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        adLoader.host.adFrameLayout.removeAllViews();
        Animation animation = AnimationUtils.loadAnimation(adLoader.host.getApplicationContext(),
                R.anim.banner_slide_down);

        // The banner is kept invisible while it is added and made visible just before the
        // animation starts, so it enters through the slide rather than appearing first.
        adLoader.host.bannerAdView.setVisibility(View.INVISIBLE);
        adLoader.host.adFrameLayout.addView(adLoader.host.bannerAdView);
        adLoader.host.bannerAdView.setVisibility(View.VISIBLE);
        adLoader.host.bannerAdView.startAnimation(animation);
    }
}
