/*
 * Drives the video-to-MP3 flow end to end under Robolectric. Videos made by TestMedia are added to
 * the device, picked in the gallery, trimmed by dragging the range slider, named in a sheet dialog
 * and extracted by ffmpeg on a worker thread, while the test polls with Screens.waitFor. Results
 * are checked in three places: the share intent's extras, the MediaStore row the save wrote, and
 * the MP3 itself, read back with ffprobe and ffmpeg's volumedetect. Other tests cover refusals, a
 * failed save, cancelling mid-run and the lookup of file paths from document Uris. The helpers
 * pick, open, extractWhole and drag share the common steps.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import app.utils.TimeFormatter;
import com.ralrodor.video.audio.converter.Seekbar.RangeSliderWithNumber;
import com.ralrodor.video.audio.converter.activity.ShareActivity;
import com.ralrodor.video.audio.converter.activity.VideoActivity;
import com.ralrodor.video.audio.converter.custom_galry_multiple.GalleryActivity;
import host.Device;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Video to MP3: the gallery pick, the range and name checks, the extraction through the FFmpegKit
 * stand-in (Debian's ffmpeg), the save under Music/audio/&lt;folder&gt; and the hand-over to the share screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoToMp3Test {
    /**
     * The application context, used by every test for its cache and files folders, its strings and
     * its content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void galleryPickExtractsChosenRangeAndOpensShare() throws Exception {
        Device.install();
        GalleryActivity none = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The gallery is built before any media is added, so its grid must be hidden in favour of
        // the empty text.
        assertEquals("no videos: the empty text instead of the grid", View.INVISIBLE, none.findViewById(R.id.gridGallery).getVisibility());
        Intent open = pick(TestMedia.video(new File(context.getCacheDir(), "in"), "clip.mp4", 12, true));
        // The clip lasts 12 s, so the gallery's duration extra must be 12000 ms within 200 ms.
        assertTrue(Math.abs(open.getLongExtra("duration", 0) - 12000) < 200);
        VideoActivity video = open(open);
        RangeSliderWithNumber slider = video.findViewById(R.id.rangeSeekBar);
        int w = slider.getWidth();
        // Moves the end handle first, then the start handle, each from just inside its edge; later
        // asserts need the start past 3000 ms and a selection over 2000 ms.
        drag(slider, w - 2, w * 0.8f);
        drag(slider, 2, w * 0.3f);
        // The slider's max after the drags is read as the selection's end in ms; the start is
        // derived below as the end minus the selection length.
        int end = slider.getMax();
        video.findViewById(R.id.extractvideo).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.filename);
        // The sheet pre-fills the picked file's name without its extension.
        assertEquals("clip", name.getText().toString());
        name.setText("my clip");
        sheet.findViewById(R.id.save).performClick();
        // The save replaced the sheet with the progress dialog, which is now the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Intent[] share = new Intent[1];
        assertTrue("share opens", Screens.waitFor(() -> (share[0] = shadowOf(video).getNextStartedActivity()) != null, 60));
        // The progress dialog is already closed by the time the share screen is requested.
        assertFalse(progress.isShowing());
        String percent = ((TextView) progress.findViewById(R.id.progress_text_view)).getText().toString();
        // Only the digits are kept, so "37%" gives 37; a value above 0 shows that statistics
        // callbacks reached the dialog.
        assertTrue("progress from statistics: " + percent, Integer.parseInt(percent.replaceAll("\\D", "")) > 0);
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        assertEquals("my clip.mp3", share[0].getStringExtra("newTitle"));
        long selection = share[0].getLongExtra("duration", 0);
        // For example, an end of 9600 and a selection of 6000 give a start of 3600; a start over
        // 3000 means the range begins after the clip's silent first 3 s.
        long start = end - selection;
        assertTrue("start " + start + " end " + end, start > 3000 && selection > 2000);

        Uri saved = Uri.parse(share[0].getStringExtra("media_object"));
        File mp3;
        // The columns are read by index in projection order: path, display name, relative path,
        // pending flag, duration.
        try (Cursor c = context.getContentResolver().query(saved, new String[]{"_data", "_display_name", "relative_path", "is_pending", "duration"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            mp3 = new File(c.getString(0));
            assertEquals("my clip.mp3", c.getString(1));
            assertEquals(Environment.DIRECTORY_MUSIC + "/audio/" + context.getString(R.string.video_to_audio_folder_name) + "/", c.getString(2));
            // An is_pending of 0 means the row was published and not left pending.
            assertEquals(0, c.getInt(3));
            // The stored duration must equal the duration that the share intent carries.
            assertEquals(selection, c.getLong(4));
        }
        String info = ffprobe(mp3);
        assertTrue(info, info.contains("codec_name=mp3"));
        Matcher length = Pattern.compile("duration=([0-9.]+)").matcher(info);
        assertTrue(info, length.find());
        // the selection, from its start: the video's sound begins at 3 s
        assertEquals(selection / 1000.0, Double.parseDouble(length.group(1)), 0.1);
        // The mean volume of the first 0.5 s must be above -40 dB; since the clip is silenced for
        // 3 s, this shows the MP3 begins at the chosen start and not at 0.
        assertTrue("starts at the chosen start", TestMedia.number(TestMedia.run("ffmpeg", "-t", "0.5", "-i", mp3.getPath(),
                "-af", "volumedetect", "-f", "null", "-"), "mean_volume: (-?[0-9.]+) dB") > -40);
        File work = new File(context.getExternalFilesDir(null), context.getString(R.string.video_to_audio_folder_name));
        // The working folder under the app's external files folder must end up empty; waitFor
        // allows the deletion to lag the hand-over.
        assertTrue("working folder emptied", Screens.waitFor(() -> work.list().length == 0, 5));

        ShareActivity result = Robolectric.buildActivity(ShareActivity.class, share[0]).setup().get();
        // The share screen, built from the same intent, must show the selection formatted by
        // TimeFormatter.
        assertEquals(TimeFormatter.formatDuration(selection), ((TextView) result.findViewById(R.id.song_duration)).getText().toString());
    }

    @Test
    public void refusesShortRangesAndBadNamesAndLeavesSilentVideos() throws Exception {
        Device.install();
        File in = new File(context.getCacheDir(), "in");
        // The public save folder; the 1 s taken.mp3 placed there makes the name "Taken" count as
        // already used, even though the case differs.
        File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio/" + context.getString(R.string.video_to_audio_folder_name));
        TestMedia.tone(taken, "taken.mp3", 1, 440);
        VideoActivity video = open(pick(TestMedia.video(in, "clip.mp4", 12, true)));
        RangeSliderWithNumber slider = video.findViewById(R.id.rangeSeekBar);
        int w = slider.getWidth();
        // Pulling the end handle to 15% of the width leaves a selection under 2000 ms, as the next
        // line checks.
        drag(slider, w - 2, w * 0.15f);
        assertTrue("under 2 s: " + slider.getMax(), slider.getMax() > 0 && slider.getMax() < 2000);
        video.findViewById(R.id.extractvideo).performClick();
        assertEquals(context.getString(R.string.please_select_valid_video_length), ShadowToast.getTextOfLatestToast());
        // The refusal comes only as a toast: no dialog of any kind was opened.
        assertNull("no name sheet", ShadowDialog.getLatestDialog());

        // Widens the range by moving the end handle from 15% to 60% of the width.
        drag(slider, w * 0.15f, w * 0.6f);
        video.findViewById(R.id.extractvideo).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        EditText name = sheet.findViewById(R.id.filename);
        // A colon is refused with a toast that ends in the not-allowed message, and the sheet
        // stays open.
        name.setText("a:b");
        sheet.findViewById(R.id.save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(context.getString(R.string.these_characters_not_allowed)));
        name.setText("Taken");
        sheet.findViewById(R.id.save).performClick();
        assertEquals(context.getString(R.string.this_file_name_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        // Two letters close the sheet, but no progress dialog follows, so the latest dialog is
        // still the sheet.
        name.setText("ab");
        sheet.findViewById(R.id.save).performClick();
        assertFalse(sheet.isShowing());
        assertSame("no extraction for a two-letter name", sheet, ShadowDialog.getLatestDialog());

        // A 4 s video with no audio stream: the screen shows a no-audio dialog and keeps its
        // controls hidden.
        VideoActivity silent = Robolectric.buildActivity(VideoActivity.class, pick(TestMedia.video(in, "mute.mp4", 4, false))).setup().get();
        // Waits for a dialog other than the earlier sheet to be showing.
        assertTrue("no-audio dialog", Screens.waitFor(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing(), 20));
        assertEquals(View.INVISIBLE, silent.findViewById(R.id.bottom_lay).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_layout).performClick();
        // Tapping the dialog's okay area must finish the activity within the limit.
        assertTrue("leaves the screen", Screens.waitFor(silent::isFinishing, 10));
    }

    @Test
    public void failedSaveIsShownAndKeepsTheOutput() throws Exception {
        Device.install();
        // a file where the save folder should be: the MP3 can't be written there
        File audio = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio");
        audio.mkdirs();
        // createNewFile returns false if the name already exists, so this also checks that the
        // entry was new.
        assertTrue(new File(audio, context.getString(R.string.video_to_audio_folder_name)).createNewFile());
        VideoActivity video = extractWhole("clip.mp4", 4, "kept");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The save fails after ffmpeg has run, which shows up only as the file_not_created toast.
        assertTrue("failure shown", Screens.waitFor(() -> context.getString(R.string.file_not_created).equals(ShadowToast.getTextOfLatestToast()), 60));
        assertFalse(progress.isShowing());
        File work = new File(context.getExternalFilesDir(null), context.getString(R.string.video_to_audio_folder_name));
        // Unlike a successful run, the extracted kept.mp3 stays in the working folder and is not
        // empty.
        assertTrue("output kept", new File(work, "kept.mp3").length() > 0);
        assertNull("no share screen", shadowOf(video).getNextStartedActivity());
    }

    /** Document Uris: a volume's id picks its storage, a download's "raw:" id is its path and "msf:" a media row. */
    @Test
    public void documentUrisGiveTheirFilePaths() throws Exception {
        Device.install();
        // Registers a provider for each authority under DocumentsContract.PROVIDER_INTERFACE, so
        // the framework treats Uris of these authorities as document Uris.
        String storage = "com.android.externalstorage.documents", downloads = "com.android.providers.downloads.documents";
        for (String authority : new String[]{storage, downloads}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
        // The volume id "primary" maps to the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4",
                VideoActivity.getFilePathFromUri(context, DocumentsContract.buildDocumentUri(storage, "primary:Movies/a.mp4")));
        // Any other volume id becomes /storage/<id>.
        assertEquals("/storage/1234-5678/Movies/a.mp4",
                VideoActivity.getFilePathFromUri(context, DocumentsContract.buildDocumentUri(storage, "1234-5678:Movies/a.mp4")));
        // For a downloads "raw:" id, the path is whatever follows the prefix.
        assertEquals("/storage/emulated/0/Download/a.mp4",
                VideoActivity.getFilePathFromUri(context, DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/a.mp4")));
        // Device.addMedia returns a content Uri for the new row; the path resolved from it must be
        // an existing file.
        Uri row = Device.addMedia(TestMedia.tone(context.getCacheDir(), "a.mp3", 1, 440));
        String path = VideoActivity.getFilePathFromUri(context, row);
        assertTrue(path, new File(path).isFile());
        // "msf:" followed by the row's last segment must resolve to the same path as the row's own
        // Uri.
        assertEquals(path, VideoActivity.getFilePathFromUri(context, DocumentsContract.buildDocumentUri(downloads, "msf:" + row.getLastPathSegment())));
    }

    @Test
    public void closeButtonCancelsRunningExtraction() throws Exception {
        Device.install();
        // A 60 s clip keeps the extraction running long enough to be cancelled midway.
        VideoActivity video = extractWhole("long.mp4", 60, "whole");
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView percent = progress.findViewById(R.id.progress_text_view);
        // Any progress text shows that ffmpeg is already running before the close.
        assertTrue("ffmpeg reports progress", Screens.waitFor(() -> percent.getText().length() > 0, 30));
        progress.findViewById(R.id.bt_close).performClick();
        assertFalse(progress.isShowing());
        // the stand-in's session thread ends when ffmpeg has stopped and the callback has run
        assertTrue("session ends", Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ffmpegkit-session")), 30));
        // assertFalse over waitFor: no activity may be started within the two-unit window.
        assertFalse("no share screen", Screens.waitFor(() -> shadowOf(video).getNextStartedActivity() != null, 2));
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The audio table must stay empty, so no row was inserted for the cancelled run.
            assertEquals("nothing saved", 0, c.getCount());
        }
    }

    /** Puts the video on the device, opens the gallery and taps its cell; returns the intent the tap starts. */
    private static Intent pick(File file) throws Exception {
        // The media is added before the gallery is built, so the gallery's query can see it.
        Device.addMedia(file);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Runs the queued main-thread work so the grid has its child views before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each click's intent is taken out of the queue right away, so each cell is checked on
            // its own and matched by its song_name extra.
            grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
            Intent next = shadowOf(gallery).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
            if (file.getName().equals(next.getStringExtra("song_name"))) return next;
        }
        // Reached only when no cell carried the file's name.
        throw new AssertionError("no cell for " + file.getName());
    }

    /** Picks a new video of that length, chooses all of it and saves it under the name: the extraction starts. */
    private VideoActivity extractWhole(String file, int seconds, String name) throws Exception {
        VideoActivity video = open(pick(TestMedia.video(new File(context.getCacheDir(), "in"), file, seconds, true)));
        RangeSliderWithNumber slider = video.findViewById(R.id.rangeSeekBar);
        // Moves the end handle one pixel, to the edge, so the range covers the clip's whole
        // length.
        drag(slider, slider.getWidth() - 2, slider.getWidth() - 1);
        video.findViewById(R.id.extractvideo).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.filename)).setText(name);
        sheet.findViewById(R.id.save).performClick();
        return video;
    }

    /** Starts the video screen and waits until its metadata is read and the controls are shown. */
    private static VideoActivity open(Intent intent) throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The controls appear only after the video's metadata is read, which the screen does off
        // the test's direct control, so this polls.
        assertTrue("controls shown", Screens.waitFor(() -> video.findViewById(R.id.bottom_lay).getVisibility() == View.VISIBLE, 20));
        // Lets 200 ms of posted main-thread work run before the caller touches the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return video;
    }

    /**
     * A down, one move at the midpoint and an up, 10 ms apart, all at the view's vertical centre;
     * x is in the view's own pixels.
     */
    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static String ffprobe(File file) throws Exception {
        // Prints only the format duration and the stream codec names as key=value lines, such as
        // "codec_name=mp3" and "duration=6.000000", which the caller searches.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name",
                "-of", "default=noprint_wrappers=1", file.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit from ffprobe fails the test.
        assertEquals(0, p.waitFor());
        return out;
    }
}
