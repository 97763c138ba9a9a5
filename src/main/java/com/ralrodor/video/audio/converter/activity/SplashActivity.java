/*
 * Shows the splash layout while a one-second Timer counts ticks, and on each tick decides on the
 * UI thread whether to show an app open ad, show the splash interstitial or go straight to
 * LauncherActivity. The timer thread only bumps tickCount; checkAdsAndNavigate reads it and, once
 * it acts, cancels the timer and sets it to null so it fires no more. onPause cancels the timer
 * and onResume starts a fresh one, unless navigation has already nulled it. Ad loading and showing
 * go through the application's AdsManager, which can also move the splash on by itself when an app
 * open ad closes or fails.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import app.res.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    /**
     * Counted on the timer thread and read on the UI thread; it is never reset, so ticks made
     * before a pause still count after resume.
     */
    private int tickCount = 0;
    /**
     * Set by the first onPause and never cleared; onResume restarts the timer only when this is
     * true, so the first onResume after onCreate does not schedule a second timer.
     */
    private boolean paused;
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            //Main Activity is not the root.  Finish it and return (Or you can remove
            // the call to isTaskRoot() to always call finish())
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Closing this extra instance lets the existing task come back as it was; no ads are
            // set up for it and its timer is cancelled.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                timer.cancel();
                finish();
                return;
            }
        }
        // loadAppOpenAd returns at once while an app open ad is loading or still fresh. loadAllAds
        // runs here only when shownInSession is true, which initAds sets false and only
        // setShownInSession(true) sets true.
        if (VideoToAudioApplication.getInstance().getConfig().isAdsEnabled()) {
            VideoToAudioApplication.getInstance().getAdsManager().loadAppOpenAd();
            if (VideoToAudioApplication.getInstance().getAdsManager().isShownInSession()) {
                VideoToAudioApplication.getInstance().getAdsManager().loadAllAds();
            }
        }
        setContentView(R.layout.activity_splash);
        try {
            // First tick at delay 0, then every 1000 ms, so tick 2 comes about one second in and
            // tick 6 about five seconds in.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            paused = true;
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            try {
                // A java.util.Timer cannot schedule again once cancelled, so the one cancelled in
                // onPause is replaced; a null timer means navigation already happened and nothing
                // restarts.
                if (timer != null) {
                    timer = new Timer();
                }
                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerTick();
                        }
                    }, 0, 1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAdsAndNavigate() {
        if (VideoToAudioApplication.getInstance().getConfig().isAdsEnabled()) {
            //check internet
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                // An app open ad is shown on the first tick it is ready. AdsManager then opens
                // LauncherActivity itself when the ad is dismissed or fails, or right away if
                // another full screen ad was shown within the last minute.
                if (VideoToAudioApplication.getInstance().getAdsManager().isAppOpenReady()) {
                    VideoToAudioApplication.getInstance().getAdsManager().showAppOpenIfReady();
                    try {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //showing splash interstitial (full screen ad)
                else if (tickCount >= 6 && timer != null) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // Place 0 uses the splash interstitial; openLauncher is called when that
                        // ad closes or fails to show, or right away if none is loaded, and
                        // AdsManager calls it on a newly started thread.
                        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(this::openLauncher, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // Ads on but no network: the splash moves on at tick 2 without any ad.
                    if (tickCount >= 2) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        openLauncher();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // Ads off: the splash moves on at tick 2, about one second after start.
                if (tickCount >= 2) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    openLauncher();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openLauncher() {
        try {
            Intent launcherIntent = new Intent(getApplicationContext(), LauncherActivity.class);
            startActivity(launcherIntent);
            // finish is posted 2000 ms later on the main looper, so it runs on the UI thread even
            // when openLauncher was called from the interstitial's background thread.
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTimerTick() {
        try {
            tickCount++;
            // Only the counter moves on the timer thread; the checks are sent to the UI thread
            // because they show ads and start activities.
            runOnUiThread(this::checkAdsAndNavigate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
