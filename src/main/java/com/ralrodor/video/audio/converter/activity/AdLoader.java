/*
 * Builds the settings list and then places one ad in the settings screen's ad frame. It is the
 * observer of the list-building stream: onComplete runs on the main thread, binds the adapter,
 * wires ItemClickListener and, after a 700ms delay and one more post, measures the ad frame.
 * updateBannerLayout then shows a cached native ad, requests a new native ad (which arrives
 * through showNativeAdInLayout), posts loadBannerAd, or shows nothing. All state it creates is
 * written into the host activity's package-private fields, which SettingsActivity.onDestroy later
 * releases.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.res.NetworkUtils;
import io.reactivex.rxjava3.observers.DisposableObserver;
import utils.DensityUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

/**
 * Observer of the settings-list stream. onComplete binds the list, then measures the ad frame: at
 * least 180dp gets a native ad, over 100dp a banner, anything smaller nothing.
 */
class AdLoader extends DisposableObserver<String> {

    /**
     * Activity whose fields this observer reads and writes; BannerAdListener and ItemClickListener
     * reach the activity through this same field.
     */
    final SettingsActivity host;

    AdLoader(SettingsActivity host) {
        this.host = host;
    }

    /**
     * Callback for a freshly loaded native ad, which can arrive after the screen is gone. In that
     * case the ad is destroyed at once, because no field holds it yet. The height is the one
     * measured in updateBannerLayout and is not measured again.
     */
    private void showNativeAdInLayout(int height, NativeAd nativeAd) {
        try {
            if (host.isDestroyed() || host.isFinishing() || host.isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }

            // Stored before any inflation, so onDestroy destroys the ad even if the steps below
            // throw.
            host.nativeAd = nativeAd;

            // The material layout is added only for frames of at least 330dp. At density 2.0 that
            // threshold is 660px, so a frame height of 700px gets the 330dp centred child.
            if (height >= DensityUtils.dpToPx(host.getApplicationContext(), 330)) {
                if (height >= DensityUtils.dpToPx(host.getApplicationContext(), 330)) {
                    FrameLayout frameLayout = new FrameLayout(host.getApplicationContext());
                    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dpToPx(host.getApplicationContext(), 330));
                    ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
                    frameLayout.setLayoutParams(lp);

                    host.adFrameLayout.addView(frameLayout, lp);

                    @SuppressLint("InflateParams") View view = host.getLayoutInflater()
                            .inflate(R.layout.ad_unified_material, null);
                    host.nativeAdView = view.findViewById(R.id.ad);
                    VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(host.nativeAd,
                            host.nativeAdView, true);

                    frameLayout.addView(view);
                    frameLayout.invalidate();
                }
            }

            // showNativeAd clears the frame and inflates ad_unified, so whatever was added above
            // is replaced by that view.
            host.showNativeAd(host.nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only through the post in updateBannerLayout, and only when banners are enabled in
     * config. It sets the frame to the banner's pixel height and starts an asynchronous load;
     * BannerAdListener attaches the view once it loads.
     */
    private void loadBannerAd() {
        // Banner size provided by the ads manager.
        com.google.android.gms.ads.AdSize adSize = VideoToAudioApplication.getInstance().getAdsManager().getAdSize();

        if (adSize != null) {
            // Setup the ad view's container layout
            ViewGroup.LayoutParams lp = host.adFrameLayout.getLayoutParams();
            // Converts the banner's dp height to pixels for this context's density, so the frame
            // matches the banner exactly.
            lp.height = adSize.getHeightInPixels(host.getApplicationContext());//Calculate height of banner
            host.adFrameLayout.setLayoutParams(lp);
            host.adFrameLayout.setBackgroundColor(host.getResources()
                    .getColor(R.color.banner_ad_bg_creation)); // Default BG color

            // Start loading the ad.
            host.bannerAdView = new AdView(host.getApplicationContext());
            host.bannerAdView.setAdUnitId(host.getString(R.string.banner_id));

            AdRequest adRequest = new AdRequest.Builder().build();
            host.bannerAdView.setAdSize(adSize);
            // The listener is given this loader so that it can reach host.bannerAdView and
            // host.adFrameLayout when the ad loads.
            host.bannerAdView.setAdListener(new BannerAdListener(this));

            // Load the Ad
            host.bannerAdView.loadAd(adRequest);
        } else {
            // Banner not available; hide the ad frame
            host.adFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a native or a banner ad depending on the measured height of the ad frame.
     */
    private void updateBannerLayout() {
        try {
            // The measured height is 0 until the frame has been laid out, which is why this runs
            // after the delay and the posts; a 0 height falls into the last branch. At density 2.0
            // the thresholds are 360px for native, above 200px for a banner, and 660px for the
            // cap. For example, 400px gives a native ad without the cap, 250px gives a banner, and
            // exactly 200px gives nothing.
            int height = host.adFrameLayout.getMeasuredHeight();
            if (height >= DensityUtils.dpToPx(host.getApplicationContext(), 180)) {
                if (height >= DensityUtils.dpToPx(host.getApplicationContext(), 330)) {
                    // Limit the ad frame to 330dp
                    ViewGroup.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dpToPx(host.getApplicationContext(), 330));
                    ((FrameLayout.LayoutParams) lp2).gravity = Gravity.CENTER;
                    // New centred params of exactly 330dp replace the frame's own params. The
                    // native callback still receives the height measured before this cap.
                    host.adFrameLayout.setLayoutParams(lp2);
                }

                // A native ad already held by the ads manager is shown directly, without a network
                // request.
                host.adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
                if (host.adHolder != null) {
                    host.loadingAdText.setVisibility(View.VISIBLE);
                    host.previousNativeAd = host.adHolder.getNativeAd();
                    host.showNativeAd(host.previousNativeAd);
                } else {
                    // A new native ad is requested only when a network is available; otherwise the
                    // loading text is hidden and the frame stays empty.
                    if (NetworkUtils.isNetworkAvailable(host.getApplicationContext())) {
                        host.loadingAdText.setVisibility(View.VISIBLE);
                        VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(
                                host.getString(R.string.unified_native_ad), ad -> showNativeAdInLayout(height, ad));
                    } else {
                        // Cannot load ad without connection
                        host.loadingAdText.setVisibility(View.GONE);
                    }
                }
            } else if (height > DensityUtils.dpToPx(host.getApplicationContext(), 100)) {
                host.loadingAdText.setVisibility(View.GONE);
                if (VideoToAudioApplication.getInstance().getConfig().isBannerEnabled()) {
                    // Posted so the banner setup runs after the current call, on the frame's
                    // message queue.
                    host.adFrameLayout.post(this::loadBannerAd);
                }
            } else {
                host.loadingAdText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second hop of the deferral chain: the delayed run on adRootLayout posts the measurement onto
     * adFrameLayout's queue.
     */
    private void postBannerLayout() {
        host.adFrameLayout.post(this::updateBannerLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The stream's single empty string carries no data; the list is built inside the map step, so
     * only completion matters.
     */
    @Override
    public void onNext(String language) {

    }

    /**
     * On error onComplete is never called, so neither the list nor any ad is set up.
     */
    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void onComplete() {
        // observeOn puts this on the main thread, after the IO thread has finished building
        // host.adapter.
        try {
            // set all views
            host.recyclerView.setLayoutManager(new LinearLayoutManager(host.getApplicationContext()));
            host.recyclerView.setHasFixedSize(true);

            // adapter stays null when buildSettingsItems failed, and the list is then left without
            // an adapter.
            if (host.adapter != null) {
                host.recyclerView.setAdapter(host.adapter);
                host.adapter.setListener(new ItemClickListener(this));
            }

            // These views are looked up here rather than in onCreate. loadingAdText must be set
            // before updateBannerLayout runs, and ItemClickListener.onLanguageChanged uses it too.
            host.adRootLayout = host.findViewById(R.id.ad_root_layout);
            host.loadingAdText = host.findViewById(R.id.loading_ad_text_view);
            host.loadingAdText.setText(host.baseContext.getString(R.string.loading_ad));

            // The 700ms delay plus the post in postBannerLayout give layout time to measure
            // adFrameLayout.
            host.adRootLayout.postDelayed(this::postBannerLayout, 700);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
