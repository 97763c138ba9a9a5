/*
 * Shows a loaded banner by moving the activity's adView into its adContainer and sliding it down.
 * It reads and writes those package-visible fields of CreationsActivity directly.
 */
package com.ralrodor.video.audio.converter.videotoaudiocreations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.ralrodor.video.audio.converter.R;

class BannerAdListener extends AdListener {
    private final CreationsActivity activity;

    BannerAdListener(CreationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Emptying the container first detaches adView on a repeat load, since adding a view that
        // still has a parent throws.
        activity.adContainer.removeAllViews();
        Animation slide = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_slide_down);

        activity.adView.setVisibility(View.INVISIBLE);
        activity.adContainer.addView(activity.adView);
        activity.adView.setVisibility(View.VISIBLE);
        activity.adView.startAnimation(slide);
    }
}
