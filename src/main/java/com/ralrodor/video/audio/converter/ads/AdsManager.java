/*
 * Loads and shows Google Mobile Ads ads for the app: one app open ad, a splash and a common
 * interstitial, two cached native ads, and native ads loaded on demand for a caller. It listens to
 * the process lifecycle to know when the app comes to the foreground, and to each activity's start
 * to keep the activity that full screen ads are shown on. Loaded ads sit in fields until shown or
 * released, and SharedPreferences named "appOpenAd" hold timestamps that throttle the initial load
 * in initAds to one per ten seconds and full screen ads to one per minute. SplashActivity reads
 * readiness through isAppOpenReady and is told of interstitial results through AdClosedListener.
 */
package com.ralrodor.video.audio.converter.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import java.util.Collections;
import java.util.Date;

import ads.NativeAdHolder;

public class AdsManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    private final VideoToAudioApplication application;
    private final SharedPreferences prefs;
    private AdSize adSize;
    /**
     * True between an interstitial's shown and dismissed callbacks; onStart skips the app open ad
     * while it is set.
     */
    private boolean fullScreenShowing;
    /**
     * Last started activity, used both to show full screen ads and to detect the splash screen; it
     * is not updated while an app open ad shows, and is cleared when that activity is destroyed.
     */
    private Activity currentActivity;
    @Nullable
    private AppOpenAd appOpenAd = null;
    private boolean shownInSession;
    /**
     * Guards against a second app open request while one is in flight; both load callbacks clear
     * it.
     */
    private boolean appOpenLoading;
    private boolean appOpenShowing = false;
    /**
     * Wall-clock ms when the held app open ad loaded, compared by isAppOpenFresh.
     */
    private long appOpenLoadedTime = 0;
    /**
     * Set in onStart and cleared in onStop of the process lifecycle.
     */
    private boolean inForeground;
    private InterstitialAd splashInterstitial;
    private InterstitialAd commonInterstitial;
    /**
     * Cached native ads, filled by loadCommonNativeAd and loadShareNativeAd and cleared by the
     * release methods; null until the first load succeeds.
     */
    private NativeAdHolder commonNativeAd, shareNativeAd;

    /**
     * Registers for activity and process lifecycle events before any ad loads, so currentActivity
     * and inForeground are tracked from the start; ads load here only when the config enables
     * them.
     */
    public AdsManager(VideoToAudioApplication application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
        if (application.getConfig().isAdsEnabled()) {
            initAds();
        }
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isCommonInterstitialLoaded() {
        return commonInterstitial != null;
    }

    /**
     * Store common native ad to variable native ad
     *
     * @param pAd The NativeAd object containing the ad's assets
     */
    private void storeCommonNativeAd(NativeAd pAd) {
        try {
            if (null != commonNativeAd) {
                commonNativeAd = null;
            }
            // Each loaded ad replaces the held one in a new holder rather than updating the old
            // holder.
            commonNativeAd = new NativeAdHolder();
            commonNativeAd.setNativeAd(pAd);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("adCommonTime", new Date().getTime());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Store share native ad to variable native ad
     *
     * @param pAd The NativeAd object containing the ad's assets
     */
    private void storeShareNativeAd(NativeAd pAd) {
        try {
            if (null != shareNativeAd) {
                shareNativeAd = null;
            }
            shareNativeAd = new NativeAdHolder();
            shareNativeAd.setNativeAd(pAd);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("adShareTime", new Date().getTime());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the first element and then drops it from the array, so the delayed task holding the
     * array keeps no reference to the activity afterwards.
     */
    private static void finishActivity(Activity[] activities) {
        activities[0].finish();
        activities[0] = null;
    }

    /**
     * Calls the listener and prints, rather than throws, any exception from it, so a failing
     * listener does not reach the SDK's load callback.
     */
    private static void notifyNativeAdLoaded(NativeAd.OnNativeAdLoadedListener listener, NativeAd ad) {
        try {
            listener.onNativeAdLoaded(ad);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the current activity is the splash screen, matched by its local class name,
     * so ad callbacks that fire on other screens do not navigate; the splash is finished 2000 ms
     * after the launcher starts.
     */
    private void openLauncherAndFinishSplash() {
        try {
            if (currentActivity != null && currentActivity.getLocalClassName().equals("activity.SplashActivity")) {
                Activity[] activities = new Activity[]{currentActivity};
                // Launch Launcher activity.
                Intent launcherIntent = new Intent(currentActivity, LauncherActivity.class);
                currentActivity.startActivity(launcherIntent);
                new Handler(Looper.getMainLooper()).postDelayed(() -> finishActivity(activities), 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the app open ad on the current activity.
     */
    private void showAppOpenAd() {
        // Callers reach this only after isAppOpenReady, so appOpenAd is set; nothing is shown when
        // no activity is tracked.
        try {
            if (currentActivity != null) {
                // Set the full screen content callback.
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        try {
                            // The ad that failed is dropped so a new one can be requested.
                            appOpenAd = null;
                            appOpenShowing = false;
                            // Failure still moves the splash on, so it does not wait for an ad
                            // that will never be dismissed.
                            openLauncherAndFinishSplash();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        try {
                            // On dismiss the splash moves on, the used ad is dropped, the next one
                            // is requested at once, and the time is stored so no full screen ad
                            // shows for the next minute.
                            openLauncherAndFinishSplash();
                            appOpenAd = null;
                            appOpenShowing = false;
                            loadAppOpenAd();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("fullScreenAdsShownTime", new Date().getTime());
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Set before show so onActivityStarted does not replace currentActivity while the
                // ad is on screen.
                appOpenShowing = true;
                appOpenAd.show(currentActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean isAppOpenFresh(long numHours) {
        // With numHours 4 the limit is 3600000 × 4 = 14,400,000 ms; an ad loaded earlier than that
        // is stale. The product is a long because numHours is long.
        return (new Date()).getTime() - this.appOpenLoadedTime < (3600000 * numHours);
    }

    private void loadCommonInterstitial() {
        // Do not load ad if there is an unused ad.
        if (isCommonInterstitialLoaded()) {
            return;
        }
        // Both outcomes settle commonInterstitial to the loaded ad or null, so a failed load
        // leaves room for the next request.
        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd pInterstitialAd) {
                commonInterstitial = pInterstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                commonInterstitial = null;
            }
        };

        AdRequest adRequest = buildAdRequest();
        InterstitialAd.load(application, application.getString(R.string.common_interstitial), adRequest, adLoadCallback);
    }

    /**
     * Same as the common loader but with the splash unit id; after a splash ad is shown it is not
     * requested again here, only on the next loadAllAds.
     */
    public void loadSplashInterstitial() {

        // Do not load ad if there is an unused ad.
        if (isSplashInterstitialLoaded()) {
            return;
        }
        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd pInterstitialAd) {
                splashInterstitial = pInterstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                splashInterstitial = null;
            }
        };

        AdRequest adRequest = buildAdRequest();
        InterstitialAd.load(application, application.getString(R.string.splash_wall_id), adRequest, adLoadCallback);
    }

    /**
     * Null until setAdSize is called.
     */
    public AdSize getAdSize() {
        return adSize;
    }

    public NativeAdHolder getCommonNativeAd() {
        return commonNativeAd;
    }

    public NativeAdHolder getShareNativeAd() {
        return shareNativeAd;
    }

    public boolean isAppOpenReady() {
        // Check if ad exists and can be shown.
        return (appOpenAd != null) && isAppOpenFresh(4);
    }

    public boolean isSplashInterstitialLoaded() {
        return splashInterstitial != null;
    }

    public boolean isShownInSession() {
        return shownInSession;
    }

    /**
     * Starts four independent requests; the interstitial loaders return early when an ad is
     * already held, while the native loaders always request and replace their holder on success.
     */
    public void loadAllAds() {
        try {
            loadSplashInterstitial();
            loadCommonInterstitial();
            loadCommonNativeAd();
            loadShareNativeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load common native ads
     */
    public void loadCommonNativeAd() {
        try {
            // The common and share loaders use the same native unit id and differ only in which
            // holder the result goes to.
            AdLoader.Builder builder = new AdLoader.Builder(application, application.getString(R.string.unified_native_ad));
            builder.forNativeAd(this::storeCommonNativeAd);
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);
            // Load failures are ignored, so any earlier holder stays in place.
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                }
            }).build();
            adLoader.loadAd(buildAdRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load share native ads
     */
    public void loadShareNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(application, application.getString(R.string.unified_native_ad));
            builder.forNativeAd(this::storeShareNativeAd);
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                }
            }).build();
            adLoader.loadAd(buildAdRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd   the object containing the ad's assets
     * @param adView     the view to populate
     * @param useMaterialButton use material button
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean useMaterialButton) {
        try {
            // Does nothing when ads are off in the config.
            if (application.getConfig().isAdsEnabled()) {
                // Set the media view.
                MediaView med = adView.findViewById(R.id.ad_media);
                adView.setMediaView(med);
                // Set other ad assets.
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_app_icon));

                if (null != adView.getHeadlineView()) {
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                }

                // A null asset hides its view and a present one shows it, so a reused view never
                // keeps the text or icon of an earlier ad.
                if (nativeAd.getBody() == null && null != adView.getBodyView()) {
                    adView.getBodyView().setVisibility(View.GONE);
                } else if (null != adView.getBodyView()) {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                }
                if (nativeAd.getCallToAction() == null && null != adView.getCallToActionView()) {
                    adView.getCallToActionView().setVisibility(View.GONE);
                } else if (null != adView.getCallToActionView()) {
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    // useMaterialButton must match the class of the call-to-action view in the layout.
                    if (useMaterialButton) {
                        ((MaterialButton) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    } else {
                        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }
                }
                if (nativeAd.getIcon() == null && null != adView.getIconView()) {
                    adView.getIconView().setVisibility(View.GONE);
                } else if (null != adView.getIconView()) {
                    ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }

                // Image children that the SDK adds to the media view later get adjustViewBounds,
                // so they keep their aspect ratio when scaled.
                med.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(final View parent, final View child) {
                        if (child instanceof ImageView) {

                            ((ImageView) child).setAdjustViewBounds(true);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(final View parent, final View child) {
                    }
                });
                // This method tells the Google Mobile Ads SDK that you have finished populating your
                // native ad view with this native ad.
                adView.setNativeAd(nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one native ad for a caller instead of filling a cached holder, and hands it to the
     * listener through notifyNativeAdLoaded. It sets the global request configuration with the
     * test device id again before each load, and does nothing when ads are off.
     */
    public void loadNativeAd(String adId, final NativeAd.OnNativeAdLoadedListener listener) {
        try {
            if (application.getConfig().isAdsEnabled()) {
                AdLoader.Builder builder = new AdLoader.Builder(application, adId);

                builder.forNativeAd(ad -> notifyNativeAdLoaded(listener, ad));

                // Create ad options.
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                // Apply the ad options to the builder.
                builder.withNativeAdOptions(adOptions);

                // Create the native ad loader.
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    }
                }).build();
                // Set the test devices, then create the ad request.
                RequestConfiguration requestConfiguration
                        = new RequestConfiguration.Builder()
                        .setTestDeviceIds(Collections.singletonList(application.getString(R.string.test_device)))
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
                AdRequest adRequest = new AdRequest.Builder().build();
                adLoader.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the reference; getCommonNativeAd returns null until a new load succeeds.
     */
    public void releaseCommonNativeAd() {
        try {
            commonNativeAd = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseNativeAds() {
        try {

            if (null != commonNativeAd) {
                commonNativeAd = null;
            }
            if (null != shareNativeAd) {
                shareNativeAd = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called by showInterstitial when its flow ends, whether the ad was dismissed, failed to show,
     * was skipped or was not loaded, and each time on a newly started thread rather than the UI
     * thread.
     */
    public interface AdClosedListener {
        void onAdClosed();
    }

    /**
     * Sets the test device list, loads every ad only when the last recorded initial load was at
     * least 10,000.8 ms ago (0.002778 h × 3,600,000), then clears shownInSession.
     */
    public void initAds() {
        try {
            // Set your test devices.
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList(application.getString(R.string.test_device)))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            //check time between last ads called time and current time,if duration is higher than about 10 seconds then call new ads
            long adsCalledTime = prefs.getLong("adsCalledTime", 0);
            if (!isRecentAdsCall(0.002778, adsCalledTime)) {
                SharedPreferences.Editor editor = prefs.edit();
                // The time is stored before loading, so a second call within ten seconds skips
                // even if these loads fail.
                editor.putLong("adsCalledTime", new Date().getTime());
                editor.apply();
                loadAllAds();
            }
            setShownInSession(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Only true writes to prefs; false just sets the flag, as initAds does.
     */
    public void setShownInSession(boolean shownInSession) {
        if (shownInSession) {
            //set shown ads time as zero so that ads can be shown immediately
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("fullScreenAdsShownTime", 0);
            editor.apply();
        }
        this.shownInSession = shownInSession;
    }

    /**
     * Shows the app open ad only when none is on screen, a fresh one is loaded, and no full screen
     * ad was shown in the last 60,012 ms (0.01667 h); inside that gap it sends the splash on
     * instead. Otherwise it asks for a new app open ad, which loadAppOpenAd skips while one is
     * loading or still fresh.
     */
    public void showAppOpenIfReady() {
        if (!appOpenShowing && isAppOpenReady()) {
            try {
                long fullScreenAdsShownTime = prefs.getLong("fullScreenAdsShownTime", 0);
                if (!isRecentFullScreenAd(0.01667, fullScreenAdsShownTime)) {
                    showAppOpenAd();
                } else {
                    openLauncherAndFinishSplash();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (application.getConfig().isAdsEnabled()) {
                loadAppOpenAd();
            }
        }
    }

    /**
     * Place 0 shows the splash interstitial and place 1 the common one; any other place shows
     * nothing and never calls the listener. Ads off, a full screen ad in the last minute, or no
     * loaded ad all call the listener without showing anything.
     */
    public void showInterstitial(AdClosedListener listener, int place) {
        // If ads are disabled, only notify the listener.
        try {
            if (!application.getConfig().isAdsEnabled()) {
                if (listener != null) {
                    new Thread(listener::onAdClosed).start();
                }
                return;
            }

            long fullScreenAdsShownTime = prefs.getLong("fullScreenAdsShownTime", 0);
            // Example: an ad dismissed 30 s ago gives 30,000 < 60,012 ms, so this is true and the
            // listener runs without an ad.
            if (isRecentFullScreenAd(0.01667, fullScreenAdsShownTime)) {
                if (listener != null) {
                    new Thread(listener::onAdClosed).start();
                }
                return;
            }

            if (place == 0) { //Launcher screen

                if (isSplashInterstitialLoaded()) {
                    splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            try {
                                splashInterstitial = null;
                                // Move on as when the ad is closed, or the splash would wait forever.
                                if (listener != null) {
                                    new Thread(listener::onAdClosed).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            fullScreenShowing = true;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            try {
                                fullScreenShowing = false;
                                if (listener != null) {
                                    new Thread(listener::onAdClosed).start();
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("fullScreenAdsShownTime", new Date().getTime());
                                editor.apply();
                                // Release the ad so the same ad isn't shown twice.
                                splashInterstitial.setFullScreenContentCallback(null);
                                splashInterstitial = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The ad is shown on currentActivity, the last activity started.
                    splashInterstitial.show(currentActivity);
                } else {
                    if (listener != null) {
                        new Thread(listener::onAdClosed).start();
                    }
                }
            } else if (place == 1) { //common place
                if (isCommonInterstitialLoaded()) {
                    commonInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            try {
                                commonInterstitial = null;
                                // Open the screen the tap asked for, as when the ad is closed.
                                if (listener != null) {
                                    new Thread(listener::onAdClosed).start();
                                }
                                if (inForeground) {
                                    loadCommonInterstitial();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            fullScreenShowing = true;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            try {
                                fullScreenShowing = false;
                                if (listener != null) {
                                    new Thread(listener::onAdClosed).start();
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("fullScreenAdsShownTime", new Date().getTime());
                                editor.apply();
                                // Release the ad so the same ad isn't shown twice.
                                commonInterstitial.setFullScreenContentCallback(null);
                                commonInterstitial = null;

                                if (inForeground) {
                                    loadCommonInterstitial();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    commonInterstitial.show(currentActivity);
                } else {
                    if (listener != null) {
                        new Thread(listener::onAdClosed).start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if ads were called less than the given number of hours ago
     */
    public boolean isRecentAdsCall(final double hours, long recentCall) {
        // hours is fractional, so the limit is a double: 0.002778 h gives 10,000.8 ms. A
        // recentCall of 0 makes the gap the whole current time, so it never counts as recent.
        return (new Date().getTime() - recentCall) < (3600000L * hours);
    }

    /**
     * Check if a full screen ad was shown less than the given number of hours ago
     */
    public boolean isRecentFullScreenAd(final double hours, long recentCall) {

        // Called with 0.01667 h, a limit of 60,012 ms; a stored time of 0 from
        // setShownInSession(true) never counts as recent.
        return (new Date().getTime() - recentCall) < (3600000L * hours);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // Read by the common-interstitial dismiss and show-failure handlers to decide whether to
        // reload.
        inForeground = false;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Runs when the process comes to the foreground. The app open ad is skipped while an
        // interstitial is up and on the splash screen, where SplashActivity calls
        // showAppOpenIfReady itself.
        DefaultLifecycleObserver.super.onStart(owner);
        inForeground = true;
        if (!fullScreenShowing) {
            if (currentActivity != null && !currentActivity.getLocalClassName().equals("activity.SplashActivity") && application.getConfig().isAdsEnabled()) {
                showAppOpenIfReady();
            }
        }
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only the current activity clears currentActivity, and not when its local class name
        // contains "google".
        if (activity == currentActivity && !activity.getLocalClassName().contains("google")) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    /**
     * Activity lifecycle callbacks
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            if (!appOpenShowing) {
                // Tracks the last started activity for showing full screen ads and for the splash
                // check in openLauncherAndFinishSplash.
                currentActivity = activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * Request an app open ad.
     */
    public void loadAppOpenAd() {
        // Do not load ad if there is an unused ad or one is already loading.
        if (appOpenLoading || isAppOpenReady()) {
            return;
        }
        appOpenLoading = true;

        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd pAppOpenAd) {
                super.onAdLoaded(pAppOpenAd);
                try {
                    appOpenAd = pAppOpenAd;
                    // Start of the four-hour freshness window checked by isAppOpenReady.
                    appOpenLoadedTime = (new Date()).getTime();
                    appOpenLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Only the flag is cleared on failure, so a later call can try again.
                appOpenLoading = false;
            }
        };

        AdRequest request = buildAdRequest();
        AppOpenAd.load(application, application.getString(R.string.app_open_id), request, loadCallback);
    }
}
