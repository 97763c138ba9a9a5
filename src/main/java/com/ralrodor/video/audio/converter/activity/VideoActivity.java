/*
 * Previews a picked video, lets the user mark a start and an end in milliseconds on a two-thumb
 * slider, and extracts the audio of that span to an MP3 through an asynchronous FFmpegKit run.
 * onCreate reads the intent extras and runs prepareOutput on an io thread through a one-item
 * Observable. onNext then lays the screen out from the probed metadata on the main thread, and
 * onComplete builds the save sheet, the progress dialog and the slider listener. The Extract
 * button opens the save sheet, and its Save button checks the name and the length, then starts
 * FFmpegKit with an ExtractCallback. That callback reads and writes the package-private fields
 * progressDialog, outputName, selectionLength and savedAudioUri, and calls notifyAudioReady,
 * findAudioUri and deleteMediaEntry, so those members must keep their access and meaning.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;

import ads.NativeAdHolder;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.Seekbar.RangeSliderWithNumber;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.res.NetworkUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import utils.DensityUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen that previews a selected video, lets the user choose a start/end
 * range with a two-thumb slider, and extracts the audio portion using
 * FFMpegKit. The resulting MP3 is saved under the app's "creations" folder
 * and can then be shared.
 */
public class VideoActivity extends BaseActivity {

    /**
     * Initial start of the selected range, so a range that is never moved begins at the start of
     * the video.
     */
    private static final int DEFAULT_SEEK_MS = 0;
    /**
     * Delay between PlaybackHandler checks while the video plays, so playback can run up to about
     * one tick past the range end before it is paused.
     */
    private static final int PLAYBACK_TICK_MS = 50;
    private BottomSheetDialog saveDialog;
    /**
     * Package-private because ExtractCallback dismisses it on cancel, failure or save error; it
     * stays null until onComplete calls createProgressDialog.
     */
    Dialog progressDialog;
    private TextView progressText;

    private EditText outputNameEdit;

    private VideoView videoView;
    private ImageButton playButton;
    private RangeSliderWithNumber rangeSlider;

    private AdView bannerAdView;
    private NativeAd nativeAd;
    private NativeAdHolder adHolder;
    private View adLayout;
    private FrameLayout adContainer;

    /**
     * Changed only by the slider listener; togglePlayback seeks here when seekPending is set, and
     * ffmpeg starts here.
     */
    private int rangeStartMs = DEFAULT_SEEK_MS;
    /**
     * Starts at 1 rather than 0, so start and end differ before any thumb moves and onPlayClick
     * allows play; a 0 to 1 selection is 1 ms, below the 2000 ms minimum, so extraction needs the
     * end thumb to be moved first.
     */
    private int rangeEndMs = 1;
    /**
     * Selection length in ms, recomputed as rangeEndMs - rangeStartMs by onExtractClick and
     * onSaveClick; it is the progress divisor, is passed to the share screen, and is read by
     * ExtractCallback when it saves to MediaStore.
     */
    long selectionLength;
    /**
     * From the "duration" extra, or 0 when there are no extras; it becomes the slider's first
     * maximum and RangeSliderWithNumber.maxRange.
     */
    private long durationMs;

    /**
     * Set from a probed frame in extractVideoMetadata; both stay 0 when no frame is returned,
     * which onNext treats as having no video to show.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Base name of the output without ".mp3"; seeded from the "song_name" extra, replaced by each
     * edit in the save sheet, and read by ExtractCallback and shareAudio.
     */
    String outputName;
    /**
     * Uri from the "path" extra; used both to probe metadata and to play the preview.
     */
    private Uri mediaUri;
    /**
     * File system path given to ffmpeg's -i; resolved by getFilePathFromUri and left null if that
     * resolution returns null or throws.
     */
    private String sourcePath;
    /**
     * Working folder under the app storage path where ffmpeg writes its MP3; ExtractCallback
     * clears this same folder once the copy is saved.
     */
    private String outputFolder;

    /**
     * Set true by onPause and false by prepareOutput and onPlayClick; onVideoPrepared autoplays
     * only while it is false.
     */
    private boolean isPaused;
    /**
     * Position saved in onPause and prepareOutput, and restored by onResume, onDestroy and
     * onVideoPrepared when it does not autoplay.
     */
    private int savedPosition;
    /**
     * Set when the end thumb moves, so the next play starts from rangeStartMs instead of the
     * current position; togglePlayback clears it.
     */
    private boolean seekPending;
    /**
     * True only when the retriever reports "yes" for has-audio; it decides whether onNext shows
     * the player or the no-audio dialog.
     */
    private boolean hasAudioTrack;

    /**
     * Last computed percentage, overwritten by each statistics update.
     */
    private int progressPercent;

    /**
     * Running extraction; cancelled when the progress dialog is dismissed, on back press and in
     * onDestroy.
     */
    private FFmpegSession ffmpegSession;
    /**
     * Kept so onDestroy can reach the callback of the last run.
     */
    private FFmpegSessionCompleteCallback ffmpegCallback;

    private NativeAdView nativeAdView;
    /**
     * Written by ExtractCallback with the MediaStore Uri of the saved audio under scoped storage,
     * or null when that save fails.
     */
    Uri savedAudioUri;

    /**
     * Holds the subscription made in onCreate; onDestroy disposes it and sets the field to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Dialogs take their context from this reference; it is set at the start of onCreate, before
     * any dialog is built.
     */
    private WeakReference<Context> activityRef;

    /**
     * Filled with nine characters by prepareOutput; onSaveClick rejects any name that contains one
     * of them.
     */
    private final ArrayList<Character> invalidChars = new ArrayList<Character>();
    /**
     * Created together with the activity, which is constructed on the main thread, so its messages
     * are handled there and it may touch the views.
     */
    private final PlaybackHandler playbackTicker = new PlaybackHandler();

    /**
     * Builds the bottom sheet used to enter the output file name and shows a
     * native ad inside it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSaveDialog() {
        // Needs activityRef and outputName, so it is only called from onComplete, after onCreate
        // and prepareOutput have set them.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        saveDialog = new BottomSheetDialog(activityRef.get());
        Objects.requireNonNull(inflater);
        View view = inflater.inflate(R.layout.file_save, null);
        saveDialog.setContentView(view);
        // The parent of the inflated content is the sheet container; measuring the content and
        // forcing STATE_EXPANDED opens the sheet at full height rather than peeking.
        View parent = (View) view.getParent();
        parent.setFitsSystemWindows(true);
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(parent);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        CardView saveBtn = view.findViewById(R.id.save);
        CardView cancelBtn = view.findViewById(R.id.cancel);
        outputNameEdit = view.findViewById(R.id.filename);
        // Prefills the name taken from the intent, for example "clip" for "clip.mp4".
        outputNameEdit.setText(outputName);
        FrameLayout nativeAdContainer = view.findViewById(R.id.popup_adplaceholder);

        // Both change callbacks copy the text into outputName and clear outputExists and
        // invalidName, so a name rejected earlier does not stay rejected after an edit.
        outputNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    outputName = s.toString();
                    outputExists = false;
                    invalidName = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    outputName = editable.toString();
                    outputExists = false;
                    invalidName = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns false, so the EditText still gets the touch for cursor and keyboard; only the
        // two rejection flags are reset.
        outputNameEdit.setOnTouchListener((v, event) -> onSaveNameTouch(v, event));
        // Any dismissal of the sheet asks the ads manager to load the next common native ad.
        saveDialog.setOnDismissListener(VideoActivity::onSaveDialogDismiss);
        cancelBtn.setOnClickListener(v -> onSaveDialogCancel(v));
        saveBtn.setOnClickListener(v -> onSaveClick(v));
        // Takes the native ad cached by the application, if there is one, before deciding whether
        // to reuse it or request a new one.
        adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
        if (adHolder != null) {
            nativeAd = adHolder.getNativeAd();
        }
        if (nativeAd != null) {
            // A cached native ad is reused only when isRecentAdsCall accepts 4.0 against the
            // time stored under "adCommonTime" (0 if never stored); otherwise the cache is dropped
            // and a fresh ad requested.
            SharedPreferences adPrefs = getSharedPreferences("appOpenAd", 0);
            long adShownAt = adPrefs.getLong("adCommonTime", 0L);
            if (VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0d, adShownAt)) {
                // Reuses the cached ad in a freshly inflated unified layout, without a network
                // request.
                adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                nativeAdView = adLayout.findViewById(R.id.ad);
                attachAdView(adLayout, nativeAdContainer);
            } else {
                nativeAd = null;
                VideoToAudioApplication.getInstance().getAdsManager().releaseCommonNativeAd();
                loadNativeAd(nativeAdContainer);
            }
        } else {
            loadNativeAd(nativeAdContainer);
        }
    }

    /**
     * Static because it only touches the application singleton; exceptions are printed so a failed
     * load cannot break the dismissal.
     */
    private static void onSaveDialogDismiss(DialogInterface dialog) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the sheet; the dismiss listener still runs and requests the next native ad.
     */
    private void onSaveDialogCancel(View view) {
        try {
            saveDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the progress dialog shown while the audio is being extracted;
     * closing it cancels the running FFMpegKit session.
     */
    private void createProgressDialog() {
        try {
            // A full-screen themed dialog with no title and a transparent window background, so
            // only the progress layout shows over the screen.
            progressDialog = new Dialog(activityRef.get(), R.style.AppTheme_FullScreenDialog);
            progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Outside touches do not close it, but the back key and the close button still dismiss
            // it, and each dismissal cancels the session through onProgressDismiss.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setContentView(R.layout.merge_progress_dialog);
            TextView heading = progressDialog.findViewById(R.id.description_text_view);
            heading.setText(getString(R.string.extracting_audio));
            progressText = progressDialog.findViewById(R.id.progress_text_view);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Transparent)));
            // Any dismissal, not only one made by the user, reaches onProgressDismiss and cancels
            // the running session.
            progressDialog.setOnDismissListener(dialog -> onProgressDismiss(dialog));
            ((ImageButton) progressDialog.findViewById(R.id.bt_close)).setOnClickListener(v -> onProgressClose(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the video URI and starts playback, or restores the saved position,
     * once the player is ready.
     */
    private void loadVideo() {
        try {
            // Playback does not begin here; onVideoPrepared decides between starting and restoring
            // savedPosition once the player is ready.
            videoView.setVideoURI(mediaUri);
            videoView.setOnPreparedListener(player -> onVideoPrepared(player));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or pauses playback, restarting from the selected range when a new
     * range has been chosen.
     */
    private void togglePlayback() {
        try {
            // Pausing keeps the position; the running PlaybackHandler tick then sees the pause and
            // stops re-posting itself.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.play_button1);
                playButton.setContentDescription(getResources().getString(R.string.play_song));
            } else {
                videoView.setBackground(null);
                // After the end thumb moves, play restarts from the range start; otherwise it
                // resumes where the preview stands.
                if (seekPending) {
                    videoView.seekTo(rangeStartMs);
                    seekPending = false;
                } else {
                    videoView.seekTo(videoView.getCurrentPosition());
                }
                videoView.start();
                playButton.setImageResource(R.drawable.pausebutton1);
                playButton.setContentDescription(getResources().getString(R.string.pause_song));
                // Starts the tick loop that pauses playback at the slider maximum, which holds the
                // range end once the end thumb has moved.
                playbackTicker.scheduleTick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNativeAd(final FrameLayout nativeAdContainer) {
        // Without a network the placeholder is hidden instead of showing an empty frame.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // The callback can arrive after the user has left, which is why showNativeAd checks
            // the activity state first.
            VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.unified_native_ad), ad -> showNativeAd(nativeAdContainer, ad));
            return;
        }
        nativeAdContainer.setVisibility(View.GONE);
    }

    private void showNativeAd(FrameLayout nativeAdContainer, NativeAd ad) {
        try {
            // An ad that arrives after the activity is finishing, destroyed or being recreated is
            // destroyed rather than shown.
            if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                nativeAd = ad;
                adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                nativeAdView = adLayout.findViewById(R.id.ad);
                attachAdView(adLayout, nativeAdContainer);
                return;
            }
            ad.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void attachAdView(View adLayout, FrameLayout nativeAdContainer) {
        try {
            // The ad data is bound to nativeAdView before the layout replaces whatever the
            // container held.
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);
            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(adLayout);
            nativeAdContainer.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watches playback and stops it at the range end; one Runnable re-posts itself every
     * PLAYBACK_TICK_MS while the video plays.
     */
    private class PlaybackHandler extends Handler {
        /**
         * Ensures at most one tick message is queued, even though togglePlayback and
         * onVideoPrepared may both call scheduleTick.
         */
        private boolean tickPending = false;
        private final Runnable tickTask;

        private PlaybackHandler() {
            // Delayed ticks go through scheduleTick, so tickPending is set again before each
            // queued message.
            tickTask = () -> scheduleTick();
        }

        private void scheduleTick() {
            if (!tickPending) {
                tickPending = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                tickPending = false;
                // Keeps ticking while playing and before the maximum; for a range of 5000 to 12500
                // ms, ticks continue until the position reaches 12500.
                if (videoView.isPlaying() && videoView.getCurrentPosition() < rangeSlider.getMax()) {
                    postDelayed(tickTask, PLAYBACK_TICK_MS);
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // Playback that reached the slider maximum (the range end) rewinds to the range
                // start; a manual pause before it does not.
                if (videoView.getCurrentPosition() >= rangeSlider.getMax()) {
                    videoView.seekTo(rangeStartMs);
                }
                playButton.setImageResource(R.drawable.play_button1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the config enables ads; with no adaptive size the container is hidden and
     * adHeight stays 0.
     */
    private void loadBannerAd() {
        try {
            if (VideoToAudioApplication.getInstance().getConfig().isAdsEnabled()) {
                AdSize adSize = VideoToAudioApplication.getInstance().getAdsManager().getAdSize();
                if (adSize != null) {
                    ViewGroup.LayoutParams params = adContainer.getLayoutParams();
                    params.height = adSize.getHeightInPixels(getApplicationContext());
                    // Kept for onNext, which offsets the video by adHeight + adHeight / 5, for
                    // example 150 px gives 180 px.
                    adHeight = adSize.getHeightInPixels(getApplicationContext());
                    adContainer.setLayoutParams(params);
                    adContainer.setBackgroundColor(getResources().getColor(R.color.banner_ad_bg_creation));
                    bannerAdView = new AdView(getApplicationContext());
                    bannerAdView.setAdUnitId(getString(R.string.banner_id));
                    bannerAdView.setAdSize(adSize);
                    bannerAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adContainer.removeAllViews();
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_slide_down);
                            bannerAdView.setVisibility(View.INVISIBLE);
                            adContainer.addView(bannerAdView);
                            bannerAdView.setVisibility(View.VISIBLE);
                            bannerAdView.startAnimation(animation);
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    bannerAdView.loadAd(adRequest);
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by onSaveClick when a file with the same base name exists in the Music folder; every
     * edit or touch of the name clears it.
     */
    private boolean outputExists;
    private int adHeight;
    /**
     * Set when the name holds a character from invalidChars; cleared by edits and touches in the
     * same way as outputExists.
     */
    private boolean invalidName;

    /**
     * Entry point for ExtractCallback, which may call from a background or delayed handler; the
     * work is moved to the UI thread.
     */
    final void notifyAudioReady(Uri audioUri) {
        runOnUiThread(() -> onAudioReady(audioUri));
    }

    private void onAudioReady(Uri audioUri) {
        try {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The share screen opens only through the interstitial callback, so it follows the ad flow
        // rather than the dismissal.
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> shareAudio(audioUri), 1);
    }

    private void shareAudio(Uri audioUri) {
        try {
            Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
            // ShareActivity gets the saved Uri as a string, the display name with ".mp3" appended,
            // and the selection length in ms.
            shareIntent.putExtra("media_object", audioUri.toString());
            shareIntent.putExtra("newTitle", outputName + ".mp3");
            shareIntent.putExtra("duration", selectionLength);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the MediaStore audio Uri of the file at {@code audioPath}.
     */
    final Uri findAudioUri(String audioPath) {
        // Matches the "_data" column exactly against the path and uses the first row's "_id"; it
        // returns null when the cursor is null or has no rows, for example when the file has not
        // yet been scanned.
        Uri audioUri = null;
        String[] projection = { "_id" };
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", new String[] { audioPath }, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            long audioId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return audioUri;
    }

    /**
     * Removes the MediaStore rows whose {@code _data} points at
     * {@code sourceFile}, trying the canonical path first.
     */
    final void deleteMediaEntry(ContentResolver resolver, File sourceFile) {
        // The canonical path resolves symbolic links and "..", so it is tried first; if
        // canonicalization throws, the absolute path is used for both attempts.
        String canonical;
        try {
            canonical = sourceFile.getCanonicalPath();
        } catch (IOException e) {
            canonical = sourceFile.getAbsolutePath();
        }
        Uri collection = MediaStore.Files.getContentUri("external");
        String selection = "_data=?";
        int deleted = resolver.delete(collection, selection, new String[] { canonical });
        // The absolute path is tried as well only when nothing matched and it differs from the
        // canonical one, so each distinct form is used once.
        if (deleted == 0) {
            String absolute = sourceFile.getAbsolutePath();
            if (!absolute.equals(canonical)) {
                resolver.delete(collection, selection, new String[] { absolute });
            }
        }
    }

    /**
     * Returns false so the EditText handles the touch normally.
     */
    private boolean onSaveNameTouch(View view, MotionEvent event) {
        try {
            outputExists = false;
            invalidName = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onSaveClick(View view) {
        try {
            // Builds the list of forbidden characters in list order, so the message shows exactly
            // the characters that are rejected.
            StringBuilder forbidden = new StringBuilder();
            for (int i = 0; i < invalidChars.size(); i++) {
                forbidden.append(invalidChars.get(i));
            }
            // The scan stops at the first forbidden character, since one is enough to reject the
            // name.
            for (int i = 0; i < outputName.length(); i++) {
                if (invalidChars.contains(outputName.charAt(i))) {
                    Toast.makeText(getApplicationContext(), forbidden + baseContext.getString(R.string.these_characters_not_allowed), Toast.LENGTH_SHORT).show();
                    invalidName = true;
                    break;
                }
            }
            if (invalidName) {
                Toast.makeText(getApplicationContext(), forbidden + baseContext.getString(R.string.these_characters_not_allowed), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Takes the name from the field itself, so the check uses the text as shown.
                    if (outputNameEdit.getText() != null) {
                        outputName = outputNameEdit.getText().toString();
                    }
                    // Reject the name if a file with it already exists in the Music folder.
                    String musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/audio/" + getString(R.string.video_to_audio_folder_name);
                    // listFiles returns null when the folder does not exist, and then the
                    // duplicate check is skipped.
                    File[] existing = new File(musicFolder).listFiles();
                    if (existing != null && existing.length > 0) {
                        for (File file : existing) {
                            String name = file.getName();
                            // Names are compared without extension and ignoring case, so "Song"
                            // matches "song.mp3"; a name without one is compared whole.
                            String baseName = name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
                            if (outputName.equalsIgnoreCase(baseName)) {
                                outputExists = true;
                                break;
                            }
                        }
                    }
                    if (outputExists) {
                        Toast.makeText(getApplicationContext(), baseContext.getString(R.string.this_file_name_already_exists), Toast.LENGTH_LONG).show();
                    } else {
                        String outputPath;
                        File outputFile;
                        // Recomputed here because the thumbs can move between opening the sheet
                        // and pressing Save.
                        selectionLength = rangeEndMs - rangeStartMs;
                        // Selections shorter than 2 s are refused; for example 5000 to 6500 ms
                        // gives 1500 and only shows the length message.
                        if (selectionLength >= 2000) {
                            try {
                                // The sheet closes before the name length is checked, so a
                                // too-short name also closes it.
                                saveDialog.dismiss();
                                // Names of one or two characters close the sheet without starting
                                // extraction and show why.
                                if (outputName.length() > 2) {
                                    // Shown only if onComplete created it and it is not already on
                                    // screen.
                                    if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                                        progressDialog.show();
                                    }
                                    // ffmpeg writes into the working folder, and ExtractCallback
                                    // then copies or saves the file into Music.
                                    outputPath = outputFolder + "/" + outputName + ".mp3";
                                    outputFile = new File(outputPath);
                                    // Start in seconds using float division, for example 5000 ms
                                    // gives 5.0; a negative value is clamped to 0.
                                    float seekSec = rangeStartMs / 1000.0F;
                                    if (seekSec < 0.0F) {
                                        seekSec = 0.0F;
                                    }
                                    // -ss after -i makes ffmpeg decode from the start and discard
                                    // audio up to seekSec. -t is the selection in seconds: 5000 to
                                    // 12500 ms gives 7.5. -vn drops video, the output is 44100 Hz
                                    // stereo 256 kb/s MP3, and -y overwrites an existing file. The
                                    // callback is kept for onDestroy.
                                    ffmpegSession = FFmpegKit.executeWithArgumentsAsync(new String[] { "-y", "-i", sourcePath, "-vn", "-ar", "44100", "-ac", "2", "-b:a", "256k", "-f", "mp3", "-ss", "" + seekSec, "-t", "" + (rangeEndMs - rangeStartMs) / 1000.0F, outputFile.getAbsolutePath() }, ffmpegCallback = new ExtractCallback(this, outputFile), VideoActivity::onFfmpegLog, statistics -> onFfmpegStatistics(statistics));
                                } else {
                                    Toast.makeText(getApplicationContext(), baseContext.getString(R.string.title_length_must_be_atleast_two), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_select_valid_video_length), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log lines from ffmpeg are ignored.
     */
    private static void onFfmpegLog(Log log) {
    }

    /**
     * Statistics arrive outside the UI thread, so the progress text is updated through
     * runOnUiThread.
     */
    private void onFfmpegStatistics(Statistics statistics) {
        runOnUiThread(() -> updateProgress(statistics));
    }

    private void updateProgress(Statistics statistics) {
        try {
            // The divisor uses integer division on the selection, so 7500 ms becomes 7; any run
            // started by onSaveClick has at least 2000 ms, so the divisor is at least 2.
            progressPercent = (int) (statistics.getTime() / 1000 * 100L / (selectionLength / 1000L));
            progressText.setText(getString(R.string.progress_text, String.valueOf(progressPercent)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inside the dismiss listener the dialog no longer reports isShowing, so the nested dismiss
     * call is skipped.
     */
    private void onProgressDismiss(DialogInterface dialog) {
        try {
            // Runs for every dismissal, including the one in onAudioReady after success and the
            // close button, so ffmpegSession.cancel() is reached each time.
            if (ffmpegSession != null) {
                ffmpegSession.cancel();
            }
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing only dismisses; the dismiss listener does the cancelling.
     */
    private void onProgressClose(View view) {
        try {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A start equal to the end is refused; otherwise isPaused is cleared so a later prepare does
     * not force a pause.
     */
    private void onPlayClick(View view) {
        try {
            if (rangeEndMs == rangeStartMs) {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_select_valid_video_length), Toast.LENGTH_SHORT).show();
            } else {
                isPaused = false;
                togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Autoplays a fresh load; after onPause it restores savedPosition and stays paused.
     */
    private void onVideoPrepared(MediaPlayer player) {
        if (!isPaused) {
            videoView.start();
            playButton.setImageResource(R.drawable.pausebutton1);
            playButton.setContentDescription(getResources().getString(R.string.pause_song));
            playbackTicker.scheduleTick();
        } else {
            playButton.setImageResource(R.drawable.play_button1);
            videoView.seekTo(savedPosition);
            videoView.pause();
        }
        // The play button is wired only after the player is prepared, so taps before that do
        // nothing.
        playButton.setOnClickListener(v -> onPlayClick(v));
    }

    /**
     * Also reached from the no-audio dialog; the activity finishes only after the interstitial
     * callback.
     */
    @Override
    public void onBackPressed() {
        try {
            // A session is only cancelled when the progress dialog exists, which holds once
            // onComplete has run.
            if (progressDialog != null) {
                // ffmpegSession.cancel() is called here and, when the dialog was showing, again from
                // its dismiss listener.
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                if (progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
            }
            // Pausing and seeking to the current position freezes the preview while the
            // interstitial shows.
            videoView.pause();
            videoView.seekTo(videoView.getCurrentPosition());
            // finish runs through the interstitial callback rather than directly.
            VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(this::finish, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the preview and swaps the icon so playback does not continue behind the sheet.
     */
    private void onExtractClick(View view) {
        try {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.play_button1);
            }
            // Same 2000 ms rule as onSaveClick; the sheet is shown only once setupSaveDialog has
            // built it.
            selectionLength = rangeEndMs - rangeStartMs;
            if (selectionLength >= 2000) {
                if (saveDialog != null) {
                    saveDialog.show();
                }
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_select_valid_video_length), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        try {
            // Set first, because every dialog created later takes its context from this reference.
            activityRef = new WeakReference<>(VideoActivity.this);
            videoView = findViewById(R.id.videoView);
            playButton = findViewById(R.id.play_button);
            rangeSlider = findViewById(R.id.rangeSeekBar);
            TextView titleText = findViewById(R.id.title_text_view);
            TextView videoMissingText = findViewById(R.id.video_text);
            TextView noteText = findViewById(R.id.note_text_view);
            TextView helpText = findViewById(R.id.adjust_seekbar_text_view);
            titleText.setText(baseContext.getString(R.string.app_name));
            videoMissingText.setText(baseContext.getString(R.string.no_video_file));
            noteText.setText(baseContext.getString(R.string.note));
            helpText.setText(baseContext.getString(R.string.adjust_seek_bar_positions));
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The picked media Uri; without extras it stays null, and the later metadata probe
                // and path lookup fail inside their own try blocks.
                mediaUri = extras.getParcelable("path");
                String fileName = extras.getString("song_name");
                if (fileName != null) {
                    // A name without an extension is kept whole.
                    outputName = fileName.lastIndexOf(".") > 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                }
                // Missing extras leave durationMs at 0.
                durationMs = extras.getLong("duration");
            }
            // The single empty item triggers prepareOutput on an io thread; onNext and then
            // onComplete run on the main thread, so the layout is done before the dialogs and the
            // slider are set up.
            disposables.add(emptySource().map(str -> prepareOutput(str)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
                @Override
                protected void onStart() {
                    super.onStart();
                }

                @Override
                public void onNext(String str) {
                    FrameLayout videoLayout = findViewById(R.id.main_lay);
                    LinearLayout bottomLayout = findViewById(R.id.bottom_lay);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    // With no audio track the whole player layout is skipped and only the no-audio
                    // dialog is shown.
                    if (hasAudioTrack) {
                        adContainer = findViewById(R.id.adContainerView);
                        // Loaded before the layout code below, because the margins use the
                        // adHeight it sets.
                        loadBannerAd();
                        try {
                            // If loading the video throws, the screen falls back to the no-video
                            // note and hides the range controls.
                            loadVideo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            hasAudioTrack = true;
                            videoMissingText.setVisibility(View.VISIBLE);
                            videoMissingText.setText(R.string.video_file_duration_0);
                            // Video height is 2.5 times smaller than the screen, for example a
                            // 2000 px screen gives 800 px.
                            float videoSize = displayMetrics.heightPixels / 2.5f;
                            ViewGroup.MarginLayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
                            videoLayoutParams.setMargins(0, adHeight + (adHeight / 5), 0, 0);
                            videoLayout.setLayoutParams(videoLayoutParams);
                            FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                            videoParams.height = (int) videoSize;
                            videoView.setLayoutParams(videoParams);
                            videoLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.GONE);
                        }
                        // A portrait frame gets a taller box, for example 2000 / 1.9 gives 1052
                        // px, placed below the banner.
                        if (videoHeight > videoWidth) {
                            float videoSize = displayMetrics.heightPixels / 1.9f;
                            LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
                            videoLayoutParams.height = (int) videoSize;
                            videoLayoutParams.setMargins(0, adHeight + (adHeight / 5), 0, 0);
                            videoLayout.setLayoutParams(videoLayoutParams);
                            FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                            videoParams.height = (int) videoSize;
                            videoParams.gravity = Gravity.CENTER;
                            videoView.setLayoutParams(videoParams);
                            videoLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                        } else if (videoWidth == 0 && videoHeight == 0) {
                            // No frame could be read: show the no-video note.
                            videoMissingText.setVisibility(View.VISIBLE);
                            float videoSize = displayMetrics.heightPixels / 2.5f;
                            ViewGroup.MarginLayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
                            videoLayoutParams.setMargins(0, adHeight + (adHeight / 5), 0, 0);
                            videoLayout.setLayoutParams(videoLayoutParams);
                            FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                            videoParams.height = (int) videoSize;
                            videoParams.gravity = Gravity.CENTER;
                            videoView.setLayoutParams(videoParams);
                            videoLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.GONE);
                        } else {
                            LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoLayout.getLayoutParams();
                            videoLayoutParams.setMargins(0, displayMetrics.widthPixels / 4, 0, 0);
                            videoLayout.setLayoutParams(videoLayoutParams);
                            videoLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Dismissing this dialog or tapping okay both go through onBackPressed, so
                        // the user leaves the screen via the interstitial.
                        Dialog dialog = new Dialog(activityRef.get(), R.style.AppTheme_FullScreenDialog);
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.no_audio);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Transparent)));
                        RelativeLayout okayLayout = dialog.findViewById(R.id.okay_layout);
                        dialog.show();
                        dialog.setOnDismissListener(dialog1 -> onNoAudioDismiss(dialog1));
                        okayLayout.setOnClickListener(view -> onNoAudioOkay(view));
                    }
                    Button extractButton = findViewById(R.id.extractvideo);
                    // Wired in both branches, so the button also works when the no-audio dialog is
                    // shown.
                    extractButton.setOnClickListener(view -> onExtractClick(view));
                }

                private void onNoAudioDismiss(DialogInterface dialog) {
                    try {
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void onNoAudioOkay(View view) {
                    try {
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        // Built here because they need the prefilled outputName from onCreate and
                        // the activity reference.
                        setupSaveDialog();
                        createProgressDialog();
                        rangeSlider.setMax((int) durationMs);
                        // The static maxRange is shared by every RangeSliderWithNumber and set
                        // from this video's duration.
                        RangeSliderWithNumber.maxRange = (int) durationMs;
                        rangeSlider.setRangeSliderListener(new RangeSliderWithNumber.RangeSliderListener() {
                            @Override
                            public void onStartChanged(int progress) {
                                try {
                                    // Moving the start thumb seeks the preview so the user sees
                                    // the new start frame.
                                    rangeStartMs = progress;
                                    videoView.seekTo(progress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onEndChanged(int progress) {
                                try {
                                    // The slider maximum becomes the range end, which is the stop
                                    // point PlaybackHandler checks.
                                    rangeEndMs = progress;
                                    seekPending = true;
                                    rangeSlider.setMax(rangeEndMs);
                                    videoView.seekTo(progress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable th) {
                    th.printStackTrace();
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One empty item, only used to run prepareOutput on a background thread.
     */
    private Observable<String> emptySource() {
        return Observable.just("");
    }

    /**
     * These four checks compare only the Uri authority, with no access to the file.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Returns a path or null; an id without a colon makes split[1] throw, and callers such as
     * prepareOutput catch that.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        String path = null;
        // Document Uris are mapped to their underlying provider first
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                // Ids look like "primary:Music/clip.mp4"; the part after the colon is appended to
                // the primary storage root, or for another volume ("1234-5678:...", an SD card)
                // to its mount point under /storage.
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                return ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0]) + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id is the file's path itself, and a "msf:" id a MediaStore row; a
                // numeric download id is appended to the public downloads Uri. Both Uris are then
                // queried for _data below.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                } else if (id.startsWith("msf:")) {
                    uri = MediaStore.Files.getContentUri("external");
                    selection = "_id=?";
                    selectionArgs = new String[] { id.substring(4) };
                } else {
                    // Plain download ids must be numeric; any other form throws
                    // NumberFormatException out of this method.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                }
            } else if (isMediaDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                String type = split[0];
                // A media type other than image, video or audio leaves the document Uri in place,
                // which is then queried with the same "_id" selection.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // Photos content Uris return their last path segment without a query.
                return uri.getLastPathSegment();
            }
            String[] projection = { "_data" };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // A null cursor or a missing "_data" column throws here; the catch prints it, the
                // finally closes the cursor, and null is returned.
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                return path;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Reads whether the media has an audio track and the size of its first
     * video frame.
     */
    private void extractVideoMetadata(Uri uri) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplicationContext(), uri);
            String flag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // The retriever returns the string "yes" for media with audio; null or any other value
            // counts as no audio.
            hasAudioTrack = (flag != null) && flag.equals("yes");
            // Only the size is needed, so the bitmap is recycled at once; if no frame is returned,
            // the width and height stay 0.
            Bitmap probe = retriever.getFrameAtTime();
            if (probe != null) {
                videoWidth = probe.getWidth();
                videoHeight = probe.getHeight();
                probe.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    // Released in finally, so the retriever is freed even when setDataSource
                    // throws.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs off the main thread: reads the media metadata, prepares the working
     * folder and resolves the source file path.
     */
    private String prepareOutput(String v) {
        try {
            // Runs first so that hasAudioTrack and the frame size are ready when onNext chooses
            // the layout.
            extractVideoMetadata(mediaUri);

            outputFolder = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.video_to_audio_folder_name);
            File folder = new File(outputFolder);
            if (!folder.exists()) {
                // Creates the working folder so ffmpeg has a place to write its output.
                folder.mkdirs();
            }
            isPaused = false;
            // The list is appended on each call, and prepareOutput runs once per onCreate.
            invalidChars.add('*');
            invalidChars.add('/');
            invalidChars.add('|');
            invalidChars.add('<');
            invalidChars.add('>');
            invalidChars.add('?');
            invalidChars.add(':');
            invalidChars.add('"');
            invalidChars.add('\\');

            // If this throws, sourcePath stays null and savedPosition keeps its previous value.
            sourcePath = getFilePathFromUri(getApplicationContext(), mediaUri);
            savedPosition = videoView.getCurrentPosition();

        } catch (Exception e) {

            e.printStackTrace();

        }
        // The returned value is ignored; onNext only uses the notification.
        return "";
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            videoView.pause();
            videoView.seekTo(savedPosition);
            playButton.setImageResource(R.drawable.play_button1);

            // The progress dismiss listener still cancels a running session here.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (nativeAd != null) {
                nativeAd = null;
            }

            if (adHolder != null) {
                adHolder = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (disposables != null) {
                // Disposing stops any pending delivery of the metadata pipeline to this activity.
                disposables.clear();
                disposables.dispose();
                disposables = null;
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }
            // The field is cleared so the callback is not reached again from this activity.
            if (ffmpegCallback != null) {
                ffmpegCallback.apply(null);
                ffmpegCallback = null;
            }
            // The session lists are cleared before ffmpegSession.cancel() and the field is nulled, so
            // later back presses and dismissals find no session.
            if (ffmpegSession != null) {
                ffmpegSession.getLogs().clear();
                ffmpegSession.getStatistics().clear();
                ffmpegSession.cancel();
                ffmpegSession = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        try {
            // The position is saved and isPaused set, so a later prepare restores it without
            // autoplaying.
            savedPosition = videoView.getCurrentPosition();
            videoView.seekTo(savedPosition);
            isPaused = true;
            playButton.setImageResource(R.drawable.play_button1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            // Keeps the preview paused at savedPosition on return; the user has to press play to
            // resume.
            videoView.pause();
            videoView.seekTo(savedPosition);
            playButton.setImageResource(R.drawable.play_button1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
