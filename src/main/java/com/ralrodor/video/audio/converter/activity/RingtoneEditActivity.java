package com.ralrodor.video.audio.converter.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.Seekbar.RangeSliderWithNumber;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import app.res.SaveFileDialog;
import utils.DensityUtils;
import utils.MediaStoreUtils;
import utils.StorageUtils;

import java.io.File;

/**
 * Audio edit screen: previews the song picked in Mp3CutterActivity, lets the user choose a range
 * with the two-thumb slider, cuts that range to an MP3 with FFmpegKit, saves it in the audio edit
 * folder and opens ShareActivity. VideoActivity's trim-and-extract flow, for audio.
 */
public class RingtoneEditActivity extends BaseActivity {

    /**
     * Delay between playback checks; each check stops the preview at the range end.
     */
    private static final int PLAYBACK_TICK_MS = 50;
    /**
     * Shortest selection that may be cut, as in VideoActivity.
     */
    private static final int MIN_SELECTION_MS = 2000;

    private ImageButton playButton;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    private Dialog progressDialog;
    private TextView progressText;
    private SaveFileDialog saveDialog;

    private final MediaPlayer player = new MediaPlayer();
    /**
     * Main-looper handler for the playback ticks and for the name SaveFileDialog sends back as
     * msg.obj.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        startCut(msg.obj.toString());
        return true;
    });
    private final Runnable playbackTick = this::checkPlayback;

    private Uri mediaUri;
    private String outputName;
    private int rangeStartMs;
    /**
     * The whole song is selected until the end thumb moves.
     */
    private int rangeEndMs;
    /**
     * Set from rangeEndMs - rangeStartMs when save is pressed; the progress divisor and the
     * duration passed to ShareActivity.
     */
    private long selectionLength;
    private FFmpegSession cutSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_edit);
        try {
            playButton = findViewById(R.id.play_button);
            adContainer = findViewById(R.id.adContainerView);
            RangeSliderWithNumber rangeSlider = findViewById(R.id.rangeSeekBar);
            // The song arrives as a MediaStore Uri string; "song_name" without its extension is
            // the default output name (a name with no dot is kept whole).
            mediaUri = Uri.parse(getIntent().getStringExtra("editFile"));
            String songName = getIntent().getStringExtra("song_name");
            int dot = songName != null ? songName.lastIndexOf('.') : -1;
            outputName = dot > 0 ? songName.substring(0, dot) : songName;
            rangeEndMs = (int) getIntent().getLongExtra("duration", 0);
            ((TextView) findViewById(R.id.title_text_view)).setText(songName);
            findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());
            findViewById(R.id.extractvideo).setOnClickListener(v -> onSaveClick());

            // The slider's scale is the whole song in milliseconds; its end thumb starts there.
            RangeSliderWithNumber.maxRange = rangeEndMs;
            rangeSlider.setRangeSliderListener(new RangeSliderWithNumber.RangeSliderListener() {
                @Override
                public void onStartChanged(int progress) {
                    try {
                        rangeStartMs = progress;
                        player.seekTo(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onEndChanged(int progress) {
                    // The next playback check stops the preview at the new end.
                    rangeEndMs = progress;
                }
            });
            createProgressDialog();
            loadBannerAd();

            // Play gets its click listener only once the player is prepared.
            player.setOnPreparedListener(mp -> playButton.setOnClickListener(v -> togglePlayback()));
            player.setDataSource(getApplicationContext(), mediaUri);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress dialog shown while the range is cut; back or its close button cancels the dialog,
     * which stops the running FFmpegKit session.
     */
    private void createProgressDialog() {
        progressDialog = new Dialog(this, R.style.AppTheme_FullScreenDialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.merge_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.description_text_view)).setText(getString(R.string.extracting_audio));
        progressText = progressDialog.findViewById(R.id.progress_text_view);
        progressDialog.setOnCancelListener(dialog -> {
            if (cutSession != null) {
                cutSession.cancel();
            }
        });
        progressDialog.findViewById(R.id.bt_close).setOnClickListener(v -> progressDialog.cancel());
    }

    /**
     * Without ads or a banner size the slot is hidden; the banner is added once it has an ad.
     */
    private void loadBannerAd() {
        AdSize adSize = VideoToAudioApplication.getInstance().getAdsManager().getAdSize();
        if (!VideoToAudioApplication.getInstance().getConfig().isAdsEnabled() || adSize == null) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        bannerAdView = new AdView(getApplicationContext());
        bannerAdView.setAdUnitId(getString(R.string.banner_id));
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.removeAllViews();
                adContainer.addView(bannerAdView);
                bannerAdView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_slide_down));
            }
        });
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Pauses the preview, or plays it from the range start when it stands outside the range.
     */
    private void togglePlayback() {
        try {
            if (player.isPlaying()) {
                pausePreview();
                return;
            }
            int position = player.getCurrentPosition();
            if (position < rangeStartMs || position >= rangeEndMs) {
                player.seekTo(rangeStartMs);
            }
            player.start();
            playButton.setImageResource(R.drawable.pausebutton1);
            playButton.setContentDescription(getString(R.string.pause_song));
            handler.post(playbackTick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePreview() {
        try {
            handler.removeCallbacks(playbackTick);
            if (player.isPlaying()) {
                player.pause();
            }
            playButton.setImageResource(R.drawable.play_button1);
            playButton.setContentDescription(getString(R.string.play_song));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every PLAYBACK_TICK_MS while playing; at the range end (or the song's end) the preview
     * pauses back at the range start.
     */
    private void checkPlayback() {
        try {
            if (player.isPlaying() && player.getCurrentPosition() < rangeEndMs) {
                handler.postDelayed(playbackTick, PLAYBACK_TICK_MS);
                return;
            }
            pausePreview();
            player.seekTo(rangeStartMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selections under 2000 ms are refused; otherwise the name sheet opens (it shows itself) and
     * sends the accepted name to handler.
     */
    private void onSaveClick() {
        pausePreview();
        selectionLength = rangeEndMs - rangeStartMs;
        if (selectionLength < MIN_SELECTION_MS) {
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_select_valid_video_length), Toast.LENGTH_SHORT).show();
            return;
        }
        saveDialog = new SaveFileDialog(this, baseContext, outputName, handler.obtainMessage());
    }

    /**
     * Cuts the selection into the working folder; -ss and -t after -i, in fractional seconds, keep
     * exactly the chosen range. The output is 44100 Hz stereo 256 kb/s MP3, as in VideoActivity.
     */
    private void startCut(String name) {
        try {
            outputName = name;
            File workFolder = new File(DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.audio_edit_folder_name));
            workFolder.mkdirs();
            File cutFile = new File(workFolder, outputName + ".mp3");
            String sourcePath = VideoActivity.getFilePathFromUri(getApplicationContext(), mediaUri);
            String[] args = { "-y", "-i", sourcePath, "-ss", String.valueOf(rangeStartMs / 1000.0), "-t", String.valueOf(selectionLength / 1000.0), "-vn", "-ar", "44100", "-ac", "2", "-b:a", "256k", "-f", "mp3", cutFile.getAbsolutePath() };
            progressText.setText(getString(R.string.progress_text, "0"));
            progressDialog.show();
            cutSession = FFmpegKit.executeWithArgumentsAsync(args, session -> onCutComplete(session, cutFile), null, statistics -> runOnUiThread(() -> updateProgress(statistics)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateProgress(Statistics statistics) {
        progressText.setText(getString(R.string.progress_text, String.valueOf(statistics.getTime() * 100L / selectionLength)));
    }

    /**
     * Runs on FFmpegKit's worker thread. A successful cut is saved like ExtractCallback does, in
     * Music/<app_creations_folder_name2>/<audio_edit_folder_name>; the working folder is emptied
     * in every case. A cancelled cut needs nothing more: cancelling closed the dialog.
     */
    private void onCutComplete(FFmpegSession session, File cutFile) {
        try {
            if (session.getReturnCode().isValueSuccess()) {
                String folder = getString(R.string.app_creations_folder_name2) + "/" + getString(R.string.audio_edit_folder_name);
                if (StorageUtils.isScopedStorage()) {
                    Uri savedUri = MediaStoreUtils.saveToMediaStore(getApplicationContext(), outputName, selectionLength, cutFile, new File(Environment.DIRECTORY_MUSIC, folder));
                    runOnUiThread(() -> onCutSaved(savedUri));
                } else {
                    File outFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder);
                    outFolder.mkdirs();
                    File savedFile = new File(outFolder, outputName + ".mp3");
                    MediaStoreUtils.copyFile(getApplicationContext(), cutFile, savedFile);
                    // Looked up in MediaStore one second later, as ExtractCallback does.
                    handler.postDelayed(() -> onCutSaved(findAudioUri(savedFile.getAbsolutePath())), 1000);
                }
            } else if (!session.getReturnCode().isValueCancel()) {
                runOnUiThread(() -> onCutSaved(null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> onCutSaved(null));
        } finally {
            File[] leftovers = cutFile.getParentFile().listFiles();
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    leftover.delete();
                }
            }
        }
    }

    /**
     * The MediaStore audio Uri of the file at audioPath, or null when no row matches.
     */
    private Uri findAudioUri(String audioPath) {
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=?", new String[] { audioPath }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the progress dialog; a saved file opens ShareActivity after the place-1
     * interstitial, a failed one shows a toast.
     */
    private void onCutSaved(Uri savedUri) {
        try {
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (savedUri == null) {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.file_not_created), Toast.LENGTH_SHORT).show();
                return;
            }
            VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> runOnUiThread(() -> shareAudio(savedUri)), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareAudio(Uri savedUri) {
        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
        shareIntent.putExtra("media_object", savedUri.toString());
        shareIntent.putExtra("newTitle", outputName + ".mp3");
        shareIntent.putExtra("duration", selectionLength);
        startActivity(shareIntent);
    }

    @Override
    public void onBackPressed() {
        pausePreview();
        // finish runs from the interstitial's callback, after the ad.
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> runOnUiThread(this::finish), 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            player.release();
            if (cutSession != null) {
                cutSession.cancel();
            }
            if (saveDialog != null) {
                saveDialog.destroyAds();
            }
            if (bannerAdView != null) {
                adContainer.removeAllViews();
                bannerAdView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
