/*
 * Shows the songs handed over in the launching intent as a list the user can reorder, swipe away
 * or preview, then joins them one after another into a single MP3 with AudioMerger. The merge
 * writes into a working folder held in outputPath. When it completes, the file is either
 * registered through the media store or copied into the public Music folder. An interstitial ad
 * then runs, and after it ShareActivity opens with the result. outputPath, cancelRequested and
 * mergeFinished are shared by the save sheet, the progress dialog's close button and the merger's
 * completion callback, which coordinate through them. A pair of posted callbacks measures the
 * toolbar and merge button to decide whether the button sits under a short list or the list stops
 * above the button.
 */
package com.ralrodor.video.audio.converter.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;
import com.ralrodor.video.audio.converter.model.Music;

import merger.AudioMerger;

import sources.AudioSource;
import sources.SilenceAudioSource;
import sources.UriAudioSource;

import app.res.DismissCallback;
import app.res.NetworkUtils;
import app.res.SwipeCallback;

import app.media.adapters.SelectedSongsAdapter;
import app.media.adapters.SelectedSongsAdapter.OnSongRemovedListener;

import ads.NativeAdHolder;

import utils.DensityUtils;
import utils.MediaStoreUtils;
import utils.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself with SelectedSongsAdapter both as the dismiss/drag callback and as the
 * song-removal listener, so list gestures come back into this activity.
 */
public class SelectedSongsListActivity extends BaseActivity
        implements OnSongRemovedListener, DismissCallback {

    /**
     * All three weak references point at this activity. They are filled in onCreate and cleared in
     * onDestroy, so anything that reads them after destruction gets null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<DismissCallback> listenerRef;
    private WeakReference<OnSongRemovedListener> songsListenerRef;
    private RecyclerView songsRecyclerView;
    private SelectedSongsAdapter songsAdapter;
    private ItemTouchHelper itemTouchHelper;
    private AudioMerger audioMerger = null;
    /**
     * Between merges this holds the bare working folder. startMerge appends "/name.mp3" to it, so
     * every end of a merge (completion, cancel, failure) sets it back to the folder; otherwise the
     * next merge would append onto an old file path.
     */
    private String outputPath;
    private Dialog progressDialog;
    private TextView progressTextView;
    private TextView descriptionTextView;
    /**
     * Running sum of the listed songs' durations. It is handed to the media store save and to
     * ShareActivity as the length of the merged file.
     */
    private long totalDuration;
    private ArrayList<Music> selectedSongs;
    /**
     * Pixels taken by the toolbar, the merge button and a 60dp margin. It is built up by
     * adjustListHeight and onToolbarMeasured before layoutMergeButton reads it.
     */
    private int accumulatedHeight;
    private int remainingListHeight;
    /**
     * Set when the user closes the progress dialog. The completion callback then skips saving and
     * sharing, and clears it again.
     */
    private boolean cancelRequested;

    private BottomSheetDialog saveSheetDialog;
    /**
     * Characters rejected in the typed file name. They are filled in onCreate and also joined into
     * the toast text that lists them.
     */
    private final ArrayList<Character> invalidFileNameChars = new ArrayList<>();
    private EditText fileNameEditText;
    private String outputFileName;
    /**
     * False while the merger runs and true once onComplete has been handled. A cancel deletes the
     * partial output only while this is false.
     */
    private boolean mergeFinished;

    private NativeAdHolder adHolder;
    private NativeAd nativeAd;
    private View adView;
    private NativeAdView nativeAdView;

    /**
     * Looks up the media store row whose DATA column equals the given absolute path. It returns
     * that row's content URI built from its _ID, or null if no row matches or the query fails.
     */
    private Uri findMediaUri(String path) {
        String[] projection = {MediaStore.Audio.Media._ID};
        String selection = MediaStore.Audio.Media.DATA + "=? ";
        String[] selectionArgs = {path};
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        Uri found = null;
        // With several matching rows, only the first is used.
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(0);
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            found = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
        if (c != null) c.close();
        return found;
    }

    /**
     * Builds the bottom sheet that asks for the output file name, and fills its ad slot. It is
     * built once in onCreate and only shown later by onMergeClicked.
     */
    private void setupSaveSheet() {
        try {
            saveSheetDialog = new BottomSheetDialog(contextRef.get());
            View sheetView = getLayoutInflater().inflate(R.layout.file_save, null);
            saveSheetDialog.setContentView(sheetView);

            // The behaviour is attached to the sheet's container rather than to the inflated view,
            // so the sheet opens fully expanded instead of peeking.
            View parent = (View) sheetView.getParent();
            parent.setFitsSystemWindows(true);
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
            sheetView.measure(0, 0);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            CardView save = sheetView.findViewById(R.id.save);
            CardView close = sheetView.findViewById(R.id.cancel);
            fileNameEditText = sheetView.findViewById(R.id.filename);
            FrameLayout adplaceholder = sheetView.findViewById(R.id.popup_adplaceholder);

            // Each time the sheet closes, the shared native ad is requested again so a fresh one
            // may be ready the next time.
            saveSheetDialog.setOnDismissListener(d -> {
                try {
                    VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            close.setOnClickListener(this::dismissSaveSheet);
            save.setOnClickListener(this::onSaveClicked);

            // A preloaded ad from the shared ads manager is tried first. A network load through
            // loadBannerAd is used only if there is none, or if the gap check below fails.
            adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
            if(adHolder!=null){
                nativeAd = adHolder.getNativeAd();
            }
            // Prefer preloaded Native ad
            if (nativeAd != null) {
                SharedPreferences settings = getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                long lastShownTime = settings.getLong("adCommonTime", 0);
                // The last-shown time comes from the "appOpenAd" preferences and is 0 if it was
                // never stored. The ads manager decides from it whether the preloaded ad may be
                // shown now.
                boolean isTimeGapOver = VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4d, lastShownTime);

                if(isTimeGapOver) {
                    adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    nativeAdView = adView.findViewById(R.id.ad);
                    populateAdView(adView,adplaceholder);
                }
                else{
                    // The preloaded ad is dropped and handed back to the manager, so this screen
                    // does not keep a reference to it.
                    nativeAd = null;
                    VideoToAudioApplication.getInstance().getAdsManager().releaseCommonNativeAd();
                    loadBannerAd(adplaceholder);
                }
            } else {
                loadBannerAd(adplaceholder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the name sheet only while it is showing and the activity is not finishing, because
     * dismissing a dialog from a finishing activity can throw.
     */
    private void dismissSaveSheet(View v) {
        try {
            if (saveSheetDialog != null && saveSheetDialog.isShowing()) {
                if (!isFinishing()) saveSheetDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the typed name, then starts the merge. On an empty name, a forbidden character or
     * a clash with an existing file, it shows a toast and returns, leaving the sheet open so the
     * user can edit.
     */
    private void onSaveClicked(View v) {
        try {
            StringBuilder illegalCharacters = new StringBuilder();
            for (int i = 0; i < invalidFileNameChars.size(); i++) {
                illegalCharacters.append(invalidFileNameChars.get(i));
            }
            // Leading and trailing spaces are dropped before any check, so "  mix " is checked and
            // saved as "mix".
            String fileName = fileNameEditText.getText().toString().trim();
            if (fileName.length() > 0) {
                boolean flag = true;
                for (char character : fileName.toCharArray()) {
                    // Stops at the first forbidden character. For example, "a:b" fails on ':' and
                    // the toast lists all the rejected characters.
                    if (invalidFileNameChars.contains(character)) {
                        Toast.makeText(getApplicationContext(), illegalCharacters + baseContext.getString(R.string.these_characters_not_allowed), Toast.LENGTH_SHORT).show();
                        flag = false;
                        break;
                    }
                }
                if (!flag) return;
                try {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                            "/audio/" + getString(R.string.audio_merge_folder_name);
                    boolean fileNameExists = false;
                    File file = new File(path);
                    // listFiles gives null when the folder does not exist, which counts as no
                    // clash.
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File value : files) {
                            String name = value.getName();
                            // Names are compared without their extension and ignoring case, so
                            // "Mix" blocks "mix.mp3" (and "mix", which has none).
                            String substring = name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
                            if (fileName.equalsIgnoreCase(substring)) {
                                fileNameExists = true;
                                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.this_file_name_already_exists), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    if (fileNameExists) return;
                    // The name is read and trimmed again rather than reusing fileName. The value
                    // is the same, and it becomes the stored name used for the file, the media
                    // store entry and the share title.
                    outputFileName = fileNameEditText.getText().toString().trim();
                    startMerge();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_enter_name), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for a freshly loaded native ad. If the activity is already going away, the ad is
     * destroyed instead of being attached to views that will never be shown.
     */
    private void showNativeAd(FrameLayout adplaceholder, NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            this.nativeAd = nativeAd;
            adView = getLayoutInflater().inflate(R.layout.ad_unified_material, null);
            nativeAdView = adView.findViewById(R.id.ad);
            populateAdView(adView, adplaceholder);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the merge button's measured height plus 60dp to accumulatedHeight, then attaches the
     * adapter. It runs from a post so the button has already been measured.
     */
    private void adjustListHeight(final CardView mergeButton) {
        try {
            // For example, a 140px button at a density of 3 adds 140 + 180 = 320px.
            accumulatedHeight += mergeButton.getMeasuredHeight() + DensityUtils.dpToPx(getApplicationContext(), 60.0F);
            songsRecyclerView.setAdapter(songsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides where the merge button sits. If the list is shorter than the free space, the button
     * moves from the bottom edge to just below the list. Otherwise the list is capped to end above
     * the button, which stays at the bottom.
     */
    private void layoutMergeButton(int screenHeight, CardView mergeButton) {
        try {
            int viewHeight = songsRecyclerView.getMeasuredHeight();

            // For example, a screen of 2000px less 320px (button and margin) and 150px (toolbar)
            // leaves 1530px. A list measuring 800px is shorter, so the button follows the list.
            remainingListHeight = screenHeight - accumulatedHeight;

            // A list not yet measured counts as filling the space exactly, which is not "less
            // than", so the else branch anchors the list above the button.
            if (viewHeight == 0) {
                viewHeight = remainingListHeight;
            }

            if (viewHeight < remainingListHeight) {
                RelativeLayout.LayoutParams mergeButtonLayoutParams =
                        (RelativeLayout.LayoutParams) mergeButton.getLayoutParams();

                mergeButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mergeButtonLayoutParams.addRule(RelativeLayout.BELOW, R.id.songs_recycler_view);

                mergeButton.setLayoutParams(mergeButtonLayoutParams);
            } else {
                RelativeLayout.LayoutParams songsRecyclerViewLayoutParams =
                        (RelativeLayout.LayoutParams) songsRecyclerView.getLayoutParams();
                songsRecyclerViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.merge_button);
                songsRecyclerView.setLayoutParams(songsRecyclerViewLayoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the toolbar's height and then posts layoutMergeButton to the list. That defers the
     * decision to a later main-thread pass, after this toolbar measurement has run.
     */
    private void onToolbarMeasured(MaterialToolbar toolbar, int height, CardView mergeButton) {
        try {
            accumulatedHeight += toolbar.getMeasuredHeight();
            songsRecyclerView.post(() -> layoutMergeButton(height, mergeButton));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the name sheet only when at least two songs are listed, and stops any preview so
     * nothing plays during the merge.
     */
    private void onMergeClicked(View v) {
        try {
            if (selectedSongs.size() >= 2) {
                // Fills in a default name from the merge_hint format and the current time in
                // milliseconds, so repeated merges get different suggestions.
                fileNameEditText.setText(getString(R.string.merge_hint, String.valueOf(System.currentTimeMillis())));
                if (saveSheetDialog != null) saveSheetDialog.show();
                // Puts the cursor after the last character of the default name so the user can
                // append or delete from the end.
                fileNameEditText.setSelection(fileNameEditText.getText().toString().trim().length());
                stopPlayback();
                if (songsAdapter != null && songsRecyclerView != null) {
                    songsAdapter.resetPlaying();
                    songsAdapter.stopPlayingAt(songsRecyclerView, songsAdapter.getPlayingIndex());
                }
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.please_select_at_least_2_songs), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the progress dialog's close button. It marks the merge cancelled, removes the
     * partial file, closes the dialog, stops and releases the merger, and restores outputPath to
     * the bare folder.
     */
    private void onCancelClicked(View v) {
        try {
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();

            // Set before the merger is stopped, so that if the completion callback still runs it
            // sees the cancel and returns without saving or sharing.
            cancelRequested = true;

            // Here outputPath still holds the full file path appended by startMerge, so the
            // half-written MP3 is deleted. Once the merge has finished, the file is left alone.
            if (!mergeFinished) {
                File file = new File(outputPath);
                if (file.exists()) //noinspection ResultOfMethodCallIgnored
                    file.delete();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                if (!isFinishing()) progressDialog.dismiss();
            }

            audioMerger.stop();
            audioMerger.release();
            // Restores the invariant that outputPath is the bare working folder before the next
            // startMerge appends to it.
            outputPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Despite its name, this requests a native ad by the unified_native_ad id and shows it through
     * showNativeAd. Without a network connection, the slot is hidden instead.
     */
    private void loadBannerAd(FrameLayout adplaceholder) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(
                    getString(R.string.unified_native_ad),
                    nativeAd -> showNativeAd(adplaceholder, nativeAd)
            );
        }
        else {
            adplaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the name sheet, shows the progress dialog at 0, builds one source per listed song in
     * list order, and starts the merger in sequential mode. The listener below turns its callbacks
     * into UI updates and the save/share steps.
     */
    private void startMerge() {
        try {
            if (saveSheetDialog != null && saveSheetDialog.isShowing()) {
                if (!isFinishing()) saveSheetDialog.dismiss();
            }

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            progressTextView.setText(getString(R.string.progress_text, String.valueOf(0)));
            // For example, a folder of /x/Creations and the name "mix" give /x/Creations/mix.mp3,
            // which is also the file that onCancelClicked deletes.
            outputPath += "/" + outputFileName + ".mp3";
            audioMerger = new AudioMerger(outputPath);

            // Sources are added in the current order of selectedSongs, so the order the user left
            // the list in is the order in the merged file.
            for (Music song : selectedSongs) {
                AudioSource source;
                // The content URI is rebuilt from the song's media store id, not from a stored
                // path.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.mediaId);
                if (uri != null) {
                    UriAudioSource s = new UriAudioSource(getApplicationContext(), uri, null);
                    source = s;
                    s.setStartOffset(0L);
                    s.setEndOffset(0L);
                    // Start and end offsets of 0 are set explicitly, and the duration is given in
                    // milliseconds, converted from seconds. For example, a song of 185 seconds
                    // gets 185000.
                    s.setDuration(song.durationSeconds * 1000L);
                }
                else {
                    source = new SilenceAudioSource(5_000_000L);
                }
                audioMerger.addSource(source);
            }
            if (audioMerger != null) {
                audioMerger.setMode(AudioMerger.Mode.SEQUENTIAL);
                audioMerger.setListener(new AudioMerger.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        // Progress may arrive off the main thread, so the text update is moved
                        // onto it with runOnUiThread.
                        runOnUiThread(() -> updateProgress(progress));
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(this::cleanUpTempFiles);
                    }

                    private void updateProgress(double progress) {
                        // The fraction is scaled to a percentage and truncated. For example, 0.457
                        // shows as 45, never rounded up to 46.
                        progressTextView.setText(getString(R.string.progress_text, String.valueOf((int) (progress * 100))));
                    }

                    // Runs on the main thread when the merger reports completion. It releases the
                    // merger, then, unless cancelled, publishes the file in one of two ways and
                    // finally empties the working folder.
                    private void cleanUpTempFiles() {
                        try {
                            mergeFinished = true;

                            audioMerger.stop();
                            audioMerger.release();

                            // After a cancel, onCancelClicked has already deleted the file, closed
                            // the dialog and reset outputPath, so nothing else is done here.
                            if (cancelRequested) {
                                cancelRequested = false;
                                return;
                            }
                            // With scoped storage, the file is handed to the media store under a
                            // relative Music path; otherwise it is copied directly into the public
                            // Music folder.
                            if (StorageUtils.isScopedStorage()) {
                                File dir = new File(Environment.DIRECTORY_MUSIC,
                                        getString(R.string.app_creations_folder_name2) + "/" + getString(R.string.audio_merge_folder_name));
                                File file = new File(outputPath);
                                // The title, the total duration and the temporary file are passed
                                // along. A null URI means no share step follows, but the dialog is
                                // still closed.
                                Uri uri = MediaStoreUtils.saveToMediaStore(getApplicationContext(), outputFileName, totalDuration, file, dir);

                                outputPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    if (!isFinishing()) progressDialog.dismiss();
                                }

                                // share the merged file / song
                                if (uri != null) {
                                    showAdThenShare(uri);
                                }

                            } else {
                                try {
                                    // The target folder is created if needed, and the copy keeps
                                    // the typed name with an .mp3 extension.
                                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_MUSIC), getString(R.string.app_creations_folder_name2) + "/" + getString(R.string.audio_merge_folder_name));
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }

                                    File newFile = new File(dir, outputFileName + ".mp3");
                                    File tempFile = new File(outputPath);

                                    MediaStoreUtils.copyFile(getApplicationContext(), tempFile, newFile);
                                    // The media store lookup is delayed by one second, so the
                                    // copied file has a chance to get its row before findMediaUri
                                    // queries for it.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> onMergeFileReady(newFile), 1000);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Clean up the temporary merge folder
                            try {
                                // Deletes the direct entries of the working folder, including the
                                // temporary merged MP3 that was saved or copied above. File.delete
                                // does not remove a subfolder that still has content.
                                String folderPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);
                                File dir = new File(folderPath);
                                if (dir.exists() && dir.isDirectory()) {
                                    String[] children = dir.list();
                                    if (children != null && children.length > 0) {
                                        for (String child : children) {
                                            File temp = new File(dir, child);
                                            if (temp.exists()) //noinspection ResultOfMethodCallIgnored
                                                temp.delete();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Finishes the non-scoped path: finds the copied file's media store URI,
                    // resets outputPath, closes the progress dialog and shares if a URI was found.
                    private void onMergeFileReady(File file) {
                        try {
                            // This may return null if the media store has no row for the file yet,
                            // in which case sharing is skipped.
                            Uri uri = findMediaUri(file.getAbsolutePath());

                            outputPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);

                            if (progressDialog != null && progressDialog.isShowing()) {
                                if (!isFinishing()) progressDialog.dismiss();
                            }

                            // share the merged file / song
                            if(uri != null) {
                                showAdThenShare(uri);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    // Opens ShareActivity with the content URI as a string, the file name with its
                    // extension, and the total duration in milliseconds.
                    private void shareMergedFile(Uri uri) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                            intent.putExtra("media_object", uri.toString());
                            intent.putExtra("newTitle", outputFileName + ".mp3");
                            intent.putExtra("duration", totalDuration);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The share screen opens from the interstitial's callback, switched to the
                    // main thread, so it appears only after the ad step is done.
                    private void showAdThenShare(Uri uri) {
                        VideoToAudioApplication
                                .getInstance()
                                .getAdsManager()
                                .showInterstitial(
                                        () -> runOnUiThread(() -> shareMergedFile(uri)),
                                        1
                                );
                    }
                });
                try {
                    // Reset before starting, so a cancel during this run deletes the partial
                    // output.
                    mergeFinished = false;
                    audioMerger.start();
                    audioMerger.process();
                } catch (Exception e) {
                    e.printStackTrace();
                    audioMerger.release();
                    // As after a cancel: outputPath back to the bare folder, progress closed.
                    outputPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the filled ad view into the placeholder, replacing whatever was shown there before,
     * such as an earlier ad.
     */
    private void populateAdView(View adView, FrameLayout adplaceholder) {
        try {
            VideoToAudioApplication
                    .getInstance()
                    .getAdsManager()
                    .populateNativeAdView(nativeAd, nativeAdView, false);

            adplaceholder.removeAllViews();
            adplaceholder.addView(adView);
            adplaceholder.invalidate();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            stopPlayback();
            VideoToAudioApplication
                    .getInstance()
                    .getAdsManager()
                    .showInterstitial(
                            () -> runOnUiThread(this::finish),
                            1
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_songs_list);
        try {
            contextRef = new WeakReference<>(this);
            listenerRef = new WeakReference<>(this);
            songsListenerRef = new WeakReference<>(this);
            // Creates the working folder up front with mkdirs, so the merger has a directory to
            // write into.
            outputPath = DensityUtils.getStoragePath(getApplicationContext()) + "/" + getString(R.string.app_creations_folder_name2);
            File file = new File(outputPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            invalidFileNameChars.add('*');
            invalidFileNameChars.add('/');
            invalidFileNameChars.add('|');
            invalidFileNameChars.add('<');
            invalidFileNameChars.add('>');
            invalidFileNameChars.add('?');
            invalidFileNameChars.add(':');
            invalidFileNameChars.add('"');
            invalidFileNameChars.add('\\');

            MaterialToolbar toolbar = findViewById(R.id.toolbar);
            TextView titleTextView = findViewById(R.id.title_text_view);
            CardView mergeButton = findViewById(R.id.merge_button);
            selectedSongs = getIntent().getParcelableArrayListExtra("selected_songs_list");
            // An intent that never left the process (as under a test host) still holds the
            // picker's own list and songs; a parcel round trip gives this screen its own copies,
            // as the system's delivery does, so removals and flag resets don't reach the picker.
            Parcel parcel = Parcel.obtain();
            parcel.writeTypedList(selectedSongs);
            parcel.setDataPosition(0);
            selectedSongs = parcel.createTypedArrayList(Music.CREATOR);
            parcel.recycle();

            songsRecyclerView = findViewById(R.id.songs_recycler_view);
            songsRecyclerView.setLayoutManager(new LinearLayoutManagerWrapper(getApplicationContext()));
            // The adapter gets the same list object held here, and this activity as both of its
            // listeners.
            songsAdapter = new SelectedSongsAdapter(baseContext, selectedSongs, listenerRef.get(), songsListenerRef.get());

            for (Music song : selectedSongs) {
                // totalDuration is in milliseconds, the same unit as duration, which ShareActivity
                // and the media-store row expect. onSongRemoved subtracts from it.
                totalDuration += song.duration;
                // The flags come from the picker's checkboxes; here selected/previous mark the
                // playing row, so no song starts out as current.
                song.selected = false;
                song.previous = false;
                song.playing = false;
            }

            SwipeCallback swipeCallback = new SwipeCallback(songsAdapter);
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(songsRecyclerView);
            songsAdapter.setOnSongRemovedListener(songsListenerRef.get());
            titleTextView.setText(getString(R.string.merge_string, String.valueOf(selectedSongs.size())));

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The full display height in pixels is captured now and passed along to
            // layoutMergeButton once the views have been measured.
            int screenHeight = displayMetrics.heightPixels;

            // Both steps are posted rather than called, because measured heights are still 0
            // during onCreate.
            mergeButton.post(() -> adjustListHeight(mergeButton));
            toolbar.post(() -> onToolbarMeasured(toolbar, screenHeight, mergeButton));

            mergeButton.setOnClickListener(this::onMergeClicked);

            setupSaveSheet();

            this.progressDialog = new Dialog(contextRef.get(), R.style.AppTheme_FullScreenDialog);
            this.progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be closed with Back or by touching outside. The only way out
            // during a merge is the close button wired to onCancelClicked.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setContentView(R.layout.merge_progress_dialog);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressTextView = this.progressDialog.findViewById(R.id.progress_text_view);
            this.descriptionTextView = this.progressDialog.findViewById(R.id.description_text_view);
            this.descriptionTextView.setText(getString(R.string.merging_songs, String.valueOf(selectedSongs.size())));
            this.descriptionTextView.setVisibility(View.VISIBLE);
            ImageButton bt_close = this.progressDialog.findViewById(R.id.bt_close);
            bt_close.setOnClickListener(this::onCancelClicked);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Transparent)));
            toolbar.setNavigationOnClickListener(this::onBackClicked);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            stopPlayback();

            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (listenerRef != null) {
                listenerRef.clear();
                listenerRef = null;
            }
            if (songsListenerRef != null) {
                songsListenerRef.clear();
                songsListenerRef = null;
            }

            if(nativeAd != null){
                nativeAd = null;
            }

            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops and resets the adapter's player only when it is playing. The adapter's progress
     * updates are cancelled in every case.
     */
    private void stopPlayback() {
        if (songsAdapter != null) {
            try {
                MediaPlayer mp = songsAdapter.getMediaPlayer();
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mp.reset();
                }
                songsAdapter.cancelProgressUpdates();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            stopPlayback();
            if (songsAdapter != null && songsRecyclerView != null) {
                songsAdapter.stopPlayingAt(songsRecyclerView, songsAdapter.getPlayingIndex());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Called when a song is removed from the selected songs list.
     *
     * @param song          The song that was removed.
     * @param position      The position of removed song.
     * @param playingIndex  The index of this or any other song that is currently playing.
     */
    @Override
    public void onSongRemoved(Music song, int position, int playingIndex) {
        try {
            // Keeps the total, in milliseconds, in step with the remaining songs.
            totalDuration -= song.duration;
            // Only the progress dialog's description is refreshed with the current list size. The
            // toolbar title keeps the count it was given in onCreate.
            descriptionTextView.setText(getString(R.string.merging_songs, String.valueOf(selectedSongs.size())));
            // The preview is stopped only when the removed row was the one playing; removing
            // another row leaves playback running.
            if (position == playingIndex) {
                stopPlayback();
            }
            // Once the list is empty, there is nothing left to merge and the screen closes.
            if (selectedSongs.size() == 0) finish();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
