/*
 * Holds the process-wide application object and the managers other code reaches through it.
 * onCreate publishes the static instance first, then builds config, consent and ads managers in
 * that order, and starts storage-path setup on a separate thread.
 */
package com.ralrodor.video.audio.converter.application;

import com.ralrodor.video.audio.converter.ads.AdsManager;

import base.BaseApplication;

import config.AppConfig;

import consent.ConsentManager;

import utils.DensityUtils;

public class VideoToAudioApplication extends BaseApplication {

    /**
     * Null until onCreate assigns it, so getInstance called earlier returns null.
     */
    private static VideoToAudioApplication instance;
    private AdsManager adsManager;
    private AppConfig config;
    private ConsentManager consentManager;


    public static VideoToAudioApplication getInstance() {
        return instance;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public AppConfig getConfig() {
        return config;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    private void initSdk() {
        DensityUtils.getStoragePath(getApplicationContext());
    }

    public boolean isGdprApplies() {
        // Reads the IAB TCF key as an int; an absent key falls back to 0, which counts as not
        // applying.
        return prefs.PreferenceHelper.getPreferences(getApplicationContext()).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            instance = this;

            config = AppConfig.getInstance(VideoToAudioApplication.this);

            consentManager = new ConsentManager(instance);

            adsManager = new AdsManager(instance);
            // Runs off the main thread, and its returned path is discarded, so onCreate does not
            // wait for it.
            new Thread(() -> VideoToAudioApplication.this.initSdk()).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
