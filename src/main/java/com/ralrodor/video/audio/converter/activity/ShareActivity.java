/*
 * Shows one finished audio file so the user can play it with a seek bar, share it, make it the
 * default ringtone, notification or alarm sound, or hand it to the contacts screen, with a native
 * ad shown alongside. The Uri, title and duration arrive as intent extras in onCreate. Every
 * action that needs the Uri checks it first and shows a toast when it is missing. The player,
 * playbackPosition and the seek bar are shared by startPlayback, the 100 ms progress loop, the
 * seek bar listener, the completion handler and releasePlayer. Writing a system sound needs the
 * write-settings permission, so a missing grant sends the user to the system screen and
 * onActivityResult repeats the write.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import app.res.NetworkUtils;
import app.utils.TimeFormatter;
import interstitial.InterstitialHelper;
import ads.NativeAdHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

public class ShareActivity extends BaseActivity {

    /**
     * This instance is released and replaced on every startPlayback call and is set to null by
     * releasePlayer, so callers check for null before using it.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Stays null when the "media_object" extra is absent; then play, share, set-as and contact
     * actions only show a toast.
     */
    private Uri mediaUri;
    private AppCompatImageView playSongButton;
    private SeekBar seekBar;

    private BottomSheetDialog ringtoneDialog;
    private RadioButton defaultRingtoneRadio;
    private RadioButton alarmRingtoneRadio;
    private RadioButton notificationRingtoneRadio;

    /**
     * Playback position in milliseconds. The progress loop and user drags on the seek bar copy it
     * from the player, startPlayback seeks a new player to it, and completion and releasePlayer
     * reset it to 0.
     */
    private int playbackPosition =0;

    private AppCompatImageView homeButton;

    private FrameLayout adContainer;
    private NativeAdHolder adHolder;

    private String title;
    /**
     * Reset to 0 by onContactClick and incremented by onAdClosed, so the count tells whether the
     * ad callback is the first one since the tap.
     */
    private int tapCount;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private View adView;

    /**
     * Weak reference to this activity, used as the context of the bottom sheet dialog and cleared
     * in onDestroy.
     */
    private WeakReference<Context> contextRef;

    /**
     * Bound to the main looper so that the progress loop runs on the UI thread, where the seek bar
     * may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringtone_setting_layout);

        try {

            contextRef = new WeakReference<>(this);

            TextView songDuration = findViewById(R.id.song_duration);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing duration reads as 0 and is formatted by TimeFormatter for the duration
                // label.
                long videoDuration = extras.getLong("duration", 0);

                title = extras.getString("newTitle");

                // The extra holds the Uri as a string; without it, mediaUri stays null.
                String mediaObjectString = extras.getString("media_object");
                if (mediaObjectString != null)
                    mediaUri = Uri.parse(mediaObjectString);

                songDuration.setText(TimeFormatter.formatDuration(videoDuration));
            }

            adContainer = findViewById(R.id.popup_adplaceholder);

            // The application keeps one shared native ad, which this screen reuses when it exists
            // instead of loading a new one.
            adHolder =  VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
            if(adHolder !=null)
                nativeAd=adHolder.getNativeAd();

            if(nativeAd!=null) {

                // A missing key reads as 0, which is the saved time passed to isRecentAdsCall.
                SharedPreferences pref = getSharedPreferences("appOpenAd", 0);
                long savedTime = pref.getLong("adCommonTime", 0);

                // The saved time and the fixed 4.0 are passed to isRecentAdsCall, and its answer
                // alone decides whether the cached ad is shown or replaced.
                boolean showAd = VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0,savedTime);

                if(showAd) {

                    adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    nativeAdView = adView.findViewById(R.id.ad);
                    showNativeAdView(adView, adContainer);
                }else {
                    // The stale ad is dropped locally and released in the shared manager before a
                    // fresh one is requested, so it is not displayed again.
                    nativeAd =null;
                    VideoToAudioApplication.getInstance().getAdsManager().releaseCommonNativeAd();
                    loadNativeAd();
                }
            }else {
               // With no cached ad, a new one is requested; without network the ad container is
               // hidden.
               loadNativeAd();
            }

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The set-as dialog is built once here and reused by every showSetAsDialog call. Its
            // radio buttons are read later by applyRingtoneSelection.
            ringtoneDialog = new BottomSheetDialog(contextRef.get());
            Objects.requireNonNull(layoutInflater);
            View dialogLayout = layoutInflater.inflate(R.layout.creations_ringtone_setdialog, null);
            ringtoneDialog.setContentView(dialogLayout);
            // The parent of the inflated content is the bottom sheet container, which
            // BottomSheetBehavior.from needs. Setting STATE_EXPANDED makes the sheet open fully
            // rather than partly.
            View bottomSheetView = (View) dialogLayout.getParent();

            bottomSheetView.setFitsSystemWindows(true);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
            dialogLayout.measure(0, 0);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            TextView videoTitle = findViewById(R.id.row_title);

            defaultRingtoneRadio = dialogLayout.findViewById(R.id.default_ringtone);
            RelativeLayout defaultLayout = dialogLayout.findViewById(R.id.default_lay);

            alarmRingtoneRadio = dialogLayout.findViewById(R.id.alarm_ringtone);
            RelativeLayout alarmLayout = dialogLayout.findViewById(R.id.alarm_lay);

            notificationRingtoneRadio = dialogLayout.findViewById(R.id.notification_ringtone);
            RelativeLayout notificationLayout = dialogLayout.findViewById(R.id.notification_lay);

            CardView setButton = dialogLayout.findViewById(R.id.set);
            CardView cancelButton = dialogLayout.findViewById(R.id.cancel);

            seekBar = findViewById(R.id.seekBar);
            playSongButton = findViewById(R.id.play_song_button);

            RelativeLayout setAs =  findViewById(R.id.setas);
            RelativeLayout share =  findViewById(R.id.share);
            RelativeLayout contact = findViewById(R.id.contact);

            homeButton = findViewById(R.id.home_button);
            // Each row and its radio button check their own option and uncheck the other two, so
            // at most one sound type is selected when Set is pressed.
            defaultLayout.setOnClickListener(this::selectDefaultRingtone);

            defaultRingtoneRadio.setOnClickListener(this::onDefaultRadioClick);
            alarmLayout.setOnClickListener(this::selectAlarmRingtone);

            alarmRingtoneRadio.setOnClickListener(this::onAlarmRadioClick);
            notificationLayout.setOnClickListener(this::selectNotificationRingtone);
            notificationRingtoneRadio.setOnClickListener(this::onNotificationRadioClick);
            contact.setOnClickListener(this::onContactClick);
            cancelButton.setOnClickListener(this::dismissSetAsDialog);
            setButton.setOnClickListener(this::applyRingtoneSelection);
            // A touch listener rather than a click listener is used so the icon can be tinted
            // while pressed and cleared on release or cancel.
            homeButton.setOnTouchListener(this::onHomeTouch);
            share.setOnClickListener(this::shareTrack);
            setAs.setOnClickListener(this::showSetAsDialog);

            // setTextSize with a plain number uses scaled pixels, so the title is 15 sp.
            videoTitle.setTextSize(15);

            videoTitle.setText(title);

            // startPlayback prepares the player, sets the seek bar maximum and starts the progress
            // updates. The immediate pause then opens the screen paused but ready, with the play
            // icon shown. Without a media Uri there is nothing to prepare, and the play button
            // shows its toast.
            if (mediaUri != null) {
                startPlayback();
                mediaPlayer.pause();
            }

            // Set after the initial start and pause, because startPlayback leaves the pause icon
            // showing.
            playSongButton.setImageResource(R.drawable.play_button1);

            playSongButton.setOnClickListener(this::togglePlayback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void selectDefaultRingtone(View v) {
        try {
            defaultRingtoneRadio.setChecked(true);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDefaultRadioClick(View v) {
        try {
            defaultRingtoneRadio.setChecked(true);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_DOWN tints the home icon gray, ACTION_CANCEL clears the tint, and ACTION_UP stops
     * playback, returns to LauncherActivity and finishes this screen.
     */
    private boolean onHomeTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_UP:
                try {

                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }

                    // SINGLE_TOP with CLEAR_TOP brings an existing LauncherActivity to the front
                    // and removes the activities above it, instead of stacking a new copy.
                    Intent home = new Intent(getApplicationContext(), LauncherActivity.class);
                    home.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    finish();

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // Runs whether or not stop threw IllegalStateException, so the icon never stays
                // tinted.
                homeButton.getDrawable().clearColorFilter();
                homeButton.invalidate();

                break;

            case MotionEvent.ACTION_DOWN:
                homeButton.getDrawable().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_CANCEL:
                homeButton.getDrawable().clearColorFilter();
                homeButton.invalidate();
                break;
        }

        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // listener after ACTION_DOWN.
        return true;
    }

    /**
     * Stops playback and resets the play icon before opening the share chooser. A stopped player
     * can't simply be resumed, but togglePlayback's next call goes through startPlayback, which
     * builds a new player.
     */
    private void shareTrack(View v) {

        if (mediaUri != null) {

            playSongButton.setImageResource(R.drawable.play_button1);
            playSongButton.setContentDescription(getResources().getString(R.string.play_song));
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            try {
                shareAudio();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.unable_to_set_please_set_from_creations), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the seek bar and the play icon and stops playback before showing the set-as dialog,
     * so no audio plays while a sound type is chosen.
     */
    private void showSetAsDialog(View v) {
        try {
            if (mediaUri != null) {
                seekBar.setProgress(0);

                playSongButton.setImageResource(R.drawable.play_button1);
                playSongButton.setContentDescription(getResources().getString(R.string.play_song));

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                ringtoneDialog.show();
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.unable_to_set_please_set_from_creations), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When not playing, startPlayback rebuilds the player and resumes at playbackPosition; for
     * example, pausing at 12000 ms and tapping again restarts at 12000 ms. When playing, it only
     * pauses.
     */
    private void togglePlayback(View v) {
        try {
            if (mediaUri != null) {
                if (!mediaPlayer.isPlaying()) {
                    startPlayback();
                } else {
                    pausePlayback();
                }
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.unable_to_play), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectAlarmRingtone(View v) {
        try {
            alarmRingtoneRadio.setChecked(true);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAlarmRadioClick(View v) {
        try {
            alarmRingtoneRadio.setChecked(true);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectNotificationRingtone(View v) {
        try {
            notificationRingtoneRadio.setChecked(true);
            alarmRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNotificationRadioClick(View v) {
        try {
            notificationRingtoneRadio.setChecked(true);
            alarmRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback from InterstitialHelper once the interstitial is finished with. Only the first
     * call after onContactClick opens the contacts screen.
     */
    private void onAdClosed() {
        try {
            tapCount++;
            if (tapCount == 1) {
                stopAndOpenContacts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets tapCount so that the next onAdClosed call opens the contacts screen. Playback is not
     * stopped here; stopAndOpenContacts stops it once the interstitial has finished.
     */
    private void onContactClick(View v) {
        try {
            tapCount = 0;
            if (mediaUri != null) {

                seekBar.setProgress(0);

                playSongButton.setImageResource(R.drawable.play_button1);
                playSongButton.setContentDescription(getResources().getString(R.string.play_song));

                InterstitialHelper.show(this, this::onAdClosed);

            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.unable_to_set_please_set_from_creations), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the set-as dialog only if it is showing.
     */
    private void dismissSetAsDialog(View v) {
        try {
            if (ringtoneDialog != null && ringtoneDialog.isShowing())
                ringtoneDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is closed first, then the checked radio decides the sound type. On Android M and
     * later, writing the default needs the user to grant the write-settings permission. Without
     * it, the app's own page of that system screen opens with request code 100 for ringtone, 102
     * for notification or 101 for alarm, and onActivityResult finishes the job. Earlier versions
     * write directly. If no radio is checked, nothing is set.
     */
    private void applyRingtoneSelection(View v) {
        try {

            ringtoneDialog.dismiss();
            playSongButton.setImageResource(R.drawable.play_button1);

            if (defaultRingtoneRadio.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.System.canWrite(getApplicationContext())) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A "package" Uri with this app's name opens the write-settings page
                            // for this app only.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Code 100 matches the ringtone branch of onActivityResult.
                            startActivityForResult(intent, 100);
                        } else {
                            // Makes the shown file the system default for this sound type, then
                            // confirms with a toast.
                            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                    mediaUri);
                            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                            ringtoneDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                mediaUri);
                        Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (notificationRingtoneRadio.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.System.canWrite(getApplicationContext())) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 102);
                        } else {
                            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION,
                                    mediaUri);
                            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION,
                                mediaUri);
                        Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (alarmRingtoneRadio.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (!Settings.System.canWrite(getApplicationContext())) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                        } else {
                            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM,
                                    mediaUri);
                            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM,
                                mediaUri);
                        Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result code is ignored because the settings screen does not report the grant; canWrite
     * is checked again instead. The request code picks the type: 100 ringtone, 101 alarm, 102
     * notification. If the user did not grant the permission, nothing is written and no message is
     * shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 100) {
                try {
                    if (Settings.System.canWrite(getApplicationContext())) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
                                mediaUri);
                        Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 101) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM,
                            mediaUri);
                    Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 102) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION,
                            mediaUri);
                    Toast.makeText(getApplicationContext(), baseContext.getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Pauses audio before leaving so it does not keep playing after the screen closes.
     */
    @Override
    public void onBackPressed() {

        try {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    /**
     * Called by the player at the end of the file. It rewinds the field's player to 0, resets the
     * seek bar and shows the play icon, so the next play starts from the beginning.
     */
    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        try {
            playSongButton.setImageResource(R.drawable.play_button1);

            playbackPosition = 0;
            seekBar.setProgress(0);
            if (this.mediaPlayer != null)
                this.mediaPlayer.seekTo(playbackPosition);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a native ad only when the network is available; the result arrives in
     * onNativeAdLoaded. Offline, the ad container is hidden.
     */
    private void loadNativeAd() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.unified_native_ad), this::onNativeAdLoaded);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The runnable that startProgressUpdates posts back onto the handler; onDestroy removes it and
     * sets it to null.
     */
    Runnable progressUpdater = () -> startProgressUpdates();

    /**
     * Each run copies the player's current position into the seek bar and playbackPosition, then
     * schedules itself again. For example, at 2500 ms the bar shows 2500 of a maximum equal to the
     * duration. The loop keeps running while paused and ends only when onDestroy removes the
     * callback.
     */
    private void startProgressUpdates() {
        try {
            // Update seekBar
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                playbackPosition =currentPosition;
            }
            // Schedule next update after 100 milliseconds
            handler.postDelayed(progressUpdater,100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void shareAudio() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Video To Audio");
            startActivity(Intent.createChooser(shareIntent, "Share File Via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs nativeAd and nativeAdView set beforehand. It fills the ad view through the ads manager
     * and replaces whatever the container held.
     */
    private void showNativeAdView(View adView, FrameLayout container) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);
            container.removeAllViews();
            container.addView(adView);
            container.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the screen is already finishing, destroyed or being recreated, the loaded ad is destroyed
     * rather than shown. Otherwise it is stored, a fresh ad layout is inflated and the ad is
     * displayed.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }
            nativeAd = ad;

            adView = getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);

            nativeAdView = adView.findViewById(R.id.ad);

            showNativeAdView(adView, adContainer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the player and playbackPosition. The next toggle still goes through startPlayback,
     * which replaces this player and seeks to the saved position.
     */
    public void pausePlayback() {

        try {
            if (mediaPlayer != null) {
                // Pause the media player
                mediaPlayer.pause();
                // Change the play button icon to play
                playSongButton.setImageResource(R.drawable.play_button1);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prepares a new player for mediaUri synchronously, starts it, and then seeks to
     * playbackPosition. It sets the seek bar maximum to the duration, starts the progress loop and
     * installs the completion and seek bar listeners. Each call installs these on the new player.
     */
    private void startPlayback() {

        try {

            // The previous player is released before it is replaced.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getApplicationContext(), mediaUri);

            mediaPlayer.prepare();
            // A player just returned from prepare is not playing, so the start branch with the
            // pause icon is the one taken.
            if (mediaPlayer.isPlaying()) {
                playSongButton.setImageResource(R.drawable.play_button1);
                mediaPlayer.pause();
            } else {
                playSongButton.setImageResource(R.drawable.pausebutton1);
                mediaPlayer.start();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Seeking after start resumes from the saved position; a player paused at 30000 ms
        // continues at 30 s instead of restarting.
        seekBar.setProgress(playbackPosition);
        mediaPlayer.seekTo(playbackPosition);

        // The maximum is in milliseconds, so seek bar progress and player positions share one
        // unit.
        seekBar.setMax(mediaPlayer.getDuration());

        startProgressUpdates();
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
        // Only changes made by the user seek the player. The progress loop's own setProgress calls
        // have fromUser false and don't seek back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                        playbackPosition = progress;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Passes the Uri as a string in the "contactEdit" extra and the title in "title" to
     * ContactsActivity.
     */
    private void openContactEdit(Uri uri) {
        try {
            Intent i = new Intent(getApplicationContext(), ContactsActivity.class);
            i.putExtra("contactEdit", uri.toString());
            i.putExtra("title", title);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback before leaving so audio does not continue under the contacts screen.
     */
    private void stopAndOpenContacts() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
            openContactEdit(mediaUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Release MediaPlayer resources
    public void releasePlayer() {
        try {
            // With a player present, the position and seek bar are reset to 0, the player is
            // released and the field is set to null, so later code must check for null.
            if (mediaPlayer != null) {

                playbackPosition = 0;
                seekBar.setProgress(0);
                mediaPlayer.seekTo(playbackPosition);
                mediaPlayer.release();
                mediaPlayer = null;
                playSongButton.setImageResource(R.drawable.play_button1);
            } else {
                mediaPlayer = new MediaPlayer();
                playbackPosition = 0;
                mediaPlayer.seekTo(0);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // A stopped or new player can't seek; it is released all the same.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Closes the dialog, releases the player, drops the ad and context references, destroys the ad
     * view and ends the progress loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            if (ringtoneDialog.isShowing()) {
                if (ringtoneDialog != null) {
                    ringtoneDialog.dismiss();
                    ringtoneDialog = null;
                }
            }

            releasePlayer();

            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }

            if(adHolder!=null)
                adHolder =null;

            if(nativeAd!=null)
                nativeAd =null;

            if(nativeAdView!=null) {
                nativeAdView.destroy();
                nativeAdView=null;
            }

            if (handler != null) {
                // Removing the pending callback ends the 100 ms loop, which would otherwise keep
                // running on the main looper after the screen is gone.
                handler.removeCallbacks(progressUpdater);
            }

            if (progressUpdater != null) {
                progressUpdater = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses audio when the screen loses the foreground and always shows the play icon, even if
     * the player was already paused.
     */
    @Override
    public void onPause() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playSongButton.setImageResource(R.drawable.play_button1);

        super.onPause();
    }

    /**
     * Stops the player while the screen is hidden; playback can resume only through startPlayback,
     * which builds a new player at playbackPosition.
     */
    @Override
    public void onStop() {

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            playSongButton.setImageResource(R.drawable.play_button1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
