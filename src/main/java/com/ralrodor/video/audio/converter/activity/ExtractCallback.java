package com.ralrodor.video.audio.converter.activity;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import utils.DensityUtils;
import utils.MediaStoreUtils;
import utils.StorageUtils;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.ralrodor.video.audio.converter.R;

import java.io.File;
import java.io.IOException;

/**
 * Receives the end state of one extraction; holds the activity and the temporary output file in
 * the working folder.
 */
class ExtractCallback implements FFmpegSessionCompleteCallback {

    private final VideoActivity videoActivity;
    private final File outputFile;

    ExtractCallback(VideoActivity activity, File file) {
        videoActivity = activity;
        outputFile = file;
    }

    @Override
    public void apply(FFmpegSession session) {
        try {
            if (session.getReturnCode().isValueSuccess()) {
                // SUCCESS
                // With scoped storage the file goes through MediaStore under a Music-relative
                // folder; otherwise it is copied into the public Music directory.
                if (StorageUtils.isScopedStorage()) {
                    // Environment.DIRECTORY_MUSIC is the plain name "Music", so this is a
                    // relative path such as "Music/<creations>/<folder>".
                    File outFolder = new File(Environment.DIRECTORY_MUSIC, videoActivity.getString(R.string.app_creations_folder_name2) + "/" + videoActivity.getString(R.string.video_to_audio_folder_name));
                    videoActivity.savedAudioUri = MediaStoreUtils.saveToMediaStore(videoActivity.getApplicationContext(), videoActivity.outputName, videoActivity.selectionLength, outputFile, outFolder);
                    // A null Uri means the save failed; no share screen opens, the failure
                    // is shown and the output stays in the working folder.
                    if (videoActivity.savedAudioUri != null) {
                        videoActivity.notifyAudioReady(videoActivity.savedAudioUri);
                    } else {
                        videoActivity.runOnUiThread(() -> dismissProgressOnSaveError());
                        return;
                    }
                } else {
                    try {
                        File outFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), videoActivity.getString(R.string.app_creations_folder_name2) + "/" + videoActivity.getString(R.string.video_to_audio_folder_name));
                        if (!outFolder.exists()) {
                            outFolder.mkdirs();
                        }
                        File savedFile = new File(outFolder, videoActivity.outputName + ".mp3");

                        // Copied, not moved: the temporary file is removed with the rest of
                        // the working folder below.
                        MediaStoreUtils.copyFile(videoActivity.getApplicationContext(), outputFile, savedFile);

                        // Look up the saved file in MediaStore after a short delay.
                        // If the file is not found after that second, no share screen opens.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> scanSavedFile(savedFile), 1000);

                    } catch (IOException e) {
                        e.printStackTrace();
                        videoActivity.runOnUiThread(() -> dismissProgressOnSaveError());
                        return;
                    }
                }
                // Deletes the temporary files left in the working folder.
                try {
                    String sourceFolder = DensityUtils.getStoragePath(videoActivity.getApplicationContext()) + "/" + videoActivity.getString(R.string.video_to_audio_folder_name);
                    File directory = new File(sourceFolder);

                    // Runs after the save or copy above has succeeded, so the temporary
                    // output is deleted only after its contents were copied.
                    if (directory.exists() && directory.isDirectory()) {
                        String[] leftovers = directory.list();
                        if (leftovers != null && leftovers.length > 0) {
                            for (String name : leftovers) {
                                File leftover = new File(directory, name);
                                if (leftover.exists()) {
                                    leftover.delete();
                                    // Also drops any MediaStore row pointing at the deleted
                                    // file.
                                    videoActivity.deleteMediaEntry(videoActivity.getContentResolver(), leftover);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (session.getReturnCode().isValueCancel()) {
                // CANCEL
                videoActivity.runOnUiThread(() -> dismissProgressOnCancel());
            } else {
                // FAILURE
                videoActivity.runOnUiThread(() -> dismissProgressOnError());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Finds the saved file in MediaStore and hands its Uri to the activity.
    private void scanSavedFile(File savedFile) {
        try {
            Uri audioUri = videoActivity.findAudioUri(savedFile.getAbsolutePath());
            if (audioUri != null) {
                videoActivity.notifyAudioReady(audioUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressOnCancel() {
        try {
            if (videoActivity.progressDialog != null && videoActivity.progressDialog.isShowing() && !videoActivity.isFinishing()) {
                videoActivity.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The output could not be saved: the progress closes and the failure is shown.
    private void dismissProgressOnSaveError() {
        dismissProgressOnError();
        Toast.makeText(videoActivity.getApplicationContext(), videoActivity.getString(R.string.file_not_created), Toast.LENGTH_SHORT).show();
    }

    private void dismissProgressOnError() {
        try {
            if (videoActivity.progressDialog != null && videoActivity.progressDialog.isShowing() && !videoActivity.isFinishing()) {
                videoActivity.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
