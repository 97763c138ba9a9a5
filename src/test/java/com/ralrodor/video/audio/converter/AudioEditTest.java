/*
 * Robolectric tests that drive the song list and the editor with real clicks, touch drags and
 * dialogs. The media is added with Device.addMedia or inserted as bare MediaStore rows. Loading,
 * searching and cutting finish asynchronously, so each check polls with Screens.waitFor instead of
 * asserting at once. The cut test goes end to end: pick, preview, drag the range, name, save. It
 * then reads the saved file's path back from the share intent's media row and inspects that file
 * with ffprobe and ffmpeg. The helpers re-lay-out recycler views so that row holders exist, and
 * build touch events the way a finger would.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrodor.video.audio.converter.TestMedia.number;
import static com.ralrodor.video.audio.converter.TestMedia.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.media.adapters.SongListAdapter;
import com.ralrodor.video.audio.converter.activity.RingtoneEditActivity;
import com.ralrodor.video.audio.converter.activity.ShareActivity;
import com.ralrodor.video.audio.converter.mp3cutter.Mp3CutterActivity;
import host.Device;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio edit: the song list (Mp3CutterActivity) and the editor (RingtoneEditActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioEditTest {
    /**
     * The application context is used for the content resolver and for looking up string resources
     * in assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pickedSongIsPreviewedCutSavedAndShared() throws Exception {
        Device.install();
        // The returned URI is what the list must later send as editFile in the editor intent.
        Uri songUri = Device.addMedia(silenceThenTone(new File("target/media-edit")));
        Mp3CutterActivity list = Robolectric.buildActivity(Mp3CutterActivity.class).setup().get();
        RecyclerView songs = list.findViewById(R.id.songs_recycler_view);
        // "song," means exactly one row, titled song.
        assertTrue(Screens.waitFor(() -> titles(list).equals("song,"), 10));

        // A second tap before the song is ready stops it: it doesn't start once prepared.
        View first = songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play_card_view);
        first.performClick();
        first.performClick();
        // The check stays false for the whole wait, so the player never starts after it finishes
        // preparing.
        assertFalse(Screens.waitFor(((SongListAdapter) songs.getAdapter()).getMediaPlayer()::isPlaying, 2));
        // The call is used only for its side effect: it measures and lays out again, so
        // findViewHolderForAdapterPosition(0) returns a holder.
        titles(list); // lays the rows out again

        // Inline preview: the row plays and its seek bar follows the song.
        View row = songs.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.play_card_view).performClick();
        SeekBar bar = row.findViewById(R.id.music_seek_bar);
        // Progress above 0 shows that the seek bar is being updated from the playing song.
        assertTrue(Screens.waitFor(() -> bar.getProgress() > 0, 5));

        row.findViewById(R.id.cut_frame_layout).performClick();
        // getNextStartedActivity returns the intent recorded by the shadow for the cut tap and
        // removes it.
        Intent edit = shadowOf(list).getNextStartedActivity();
        // Class, URI and name are joined into one string, so a failure shows all three at once.
        assertEquals(RingtoneEditActivity.class.getName() + " " + songUri + " song.mp3", edit.getComponent().getClassName()
                + " " + edit.getStringExtra("editFile") + " " + edit.getStringExtra("song_name"));
        // The generated file is 8 s long, and the extra may be off by up to 100 ms.
        assertEquals(8000, edit.getLongExtra("duration", 0), 100);
        assertFalse("the pick stops the preview", ((SongListAdapter) songs.getAdapter()).getMediaPlayer().isPlaying());

        RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, edit).setup().get();
        // Half a second of main-looper time lets the editor lay out, so the slider has a non-zero
        // width before the drags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Drag the thumbs: start to 60 % of the slider (past the 4 s of silence), end to 90 %.
        View slider = editor.findViewById(R.id.rangeSeekBar);
        // If the thumbs map linearly onto 8 s, the start lands at about 4.8 s and the end at about
        // 7.2 s. That gives a range of about 2.4 s, which the later 2000 to 4000 ms check accepts.
        drag(slider, 0, slider.getWidth() * 0.6f);
        drag(slider, slider.getWidth(), slider.getWidth() * 0.9f);
        editor.findViewById(R.id.extractvideo).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView name = sheet.findViewById(R.id.filename);
        // The sheet offers the song's name without its extension.
        assertEquals("song", name.getText().toString());
        name.setText("cut one");
        sheet.findViewById(R.id.save).performClick();

        Intent[] share = new Intent[1];
        // A one-element array lets the lambda hand the intent out. The cut may take up to 30 units
        // of the wait before the share screen is started.
        assertTrue(Screens.waitFor(() -> (share[0] = shadowOf(editor).getNextStartedActivity()) != null, 30));
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        long length = share[0].getLongExtra("duration", 0);
        assertTrue("range " + length, length >= 2000 && length < 4000);
        String path;
        // The saved file's path is read from the _data column of the media row that the share
        // intent names.
        try (Cursor c = context.getContentResolver().query(Uri.parse(share[0].getStringExtra("media_object")), new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        assertTrue(path, path.endsWith("/Music/audio/Audio Edit/cut one.mp3"));
        // A real MP3 of the chosen range: its length, and sound all through (the silence was skipped).
        String probe = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name", "-of", "default=nw=1", path);
        assertTrue(probe, probe.contains("codec_name=mp3"));
        // ffprobe reports seconds; ×1000 gives ms, which must be within 150 of the duration extra.
        assertEquals(length, number(probe, "duration=([0-9.]+)") * 1000, 150);
        // A mean above -40 dB shows that the cut holds tone; a cut made from the muted first 4 s
        // would be far quieter.
        assertTrue("mean volume", number(run("ffmpeg", "-i", path, "-af", "volumedetect", "-f", "null", "-"), "mean_volume: (-?[0-9.]+) dB") > -40);
        // The editor's working copy lives in an "Audio Edit" folder under
        // DensityUtils.getStoragePath; it must be emptied shortly after the save.
        File work = new File(utils.DensityUtils.getStoragePath(context), "Audio Edit");
        assertTrue("the working copy is removed", Screens.waitFor(() -> work.list().length == 0, 5));

        ShareActivity result = Robolectric.buildActivity(ShareActivity.class, share[0]).setup().get();
        // The result screen shows the saved name with its .mp3 extension.
        assertEquals("cut one.mp3", ((TextView) result.findViewById(R.id.row_title)).getText().toString());

        // The edit folder now holds that name: the sheet refuses it (in any case).
        editor.findViewById(R.id.extractvideo).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.filename)).setText("Cut One");
        again.findViewById(R.id.save).performClick();
        toast(R.string.this_file_name_already_exists);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the same sheet is still showing and no newer dialog (such as a progress
        // dialog) has appeared.
        assertTrue("no cut started", again.isShowing() && again == ShadowDialog.getLatestDialog());
    }

    @Test
    public void listSearchesSortsAndNarrowsToAFolder() throws Exception {
        Device.install();
        // Dates 200, 300 and 100 make the newest-first order beta, Alpha, Gamma. Durations 90, 30
        // and 60 s give a different order for the duration key.
        addSong("Alpha", Environment.DIRECTORY_MUSIC, 90000, 200);
        addSong("beta", Environment.DIRECTORY_DOWNLOADS, 30000, 300);
        addSong("Gamma", Environment.DIRECTORY_MUSIC, 60000, 100);
        Mp3CutterActivity a = Robolectric.buildActivity(Mp3CutterActivity.class).setup().get();
        assertTrue("newest first", Screens.waitFor(() -> titles(a).equals("beta,Alpha,Gamma,"), 10));

        // Search by title, any case, off the main thread; no match shows the empty text.
        a.findViewById(R.id.search_image_view).performClick();
        TextView search = a.findViewById(R.id.search_edit_text);
        // "GAM" matches only Gamma, ignoring case.
        search.setText("GAM");
        assertTrue(Screens.waitFor(() -> titles(a).equals("Gamma,"), 5));
        search.setText("zzz");
        assertTrue(Screens.waitFor(() -> a.findViewById(R.id.textview).getVisibility() == View.VISIBLE, 5));
        // With no match, the empty text replaces the list rather than sitting above an empty list.
        assertEquals(View.GONE, a.findViewById(R.id.songs_recycler_view).getVisibility());
        a.findViewById(R.id.mp3_search_close_image_view).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.textview).getVisibility());
        // Closing the search restores the full list in its earlier date order.
        assertEquals("beta,Alpha,Gamma,", titles(a));

        // Sort keys keep the chosen order; the order icon flips it.
        sortBy(a, R.id.name_radio_button, "Gamma,beta,Alpha,");
        a.findViewById(R.id.descending_ascending_sort_image_view).performClick();
        assertTrue(Screens.waitFor(() -> titles(a).equals("Alpha,beta,Gamma,"), 5));
        // Ascending duration: beta 30 s, Gamma 60 s, Alpha 90 s.
        sortBy(a, R.id.duration_radio_button, "beta,Gamma,Alpha,");
        // Ascending date: Gamma 100, Alpha 200, beta 300.
        sortBy(a, R.id.date_radio_button, "Gamma,Alpha,beta,");
        sortBy(a, R.id.name_radio_button, "Alpha,beta,Gamma,");

        // Folders: the buckets with their counts; back closes the list; a folder's songs keep the
        // chosen key and order (by date they would be the other way round).
        a.findViewById(R.id.folder_selection_layout).performClick();
        RecyclerView folders = a.findViewById(R.id.folders_recycler_view);
        assertEquals(View.VISIBLE, folders.getVisibility());
        // beta sits in Download, while Alpha and Gamma sit in Music, which gives the counts 1 and
        // 2.
        assertEquals("Download,Music,", rows(folders, R.id.folder_name_text_view));
        assertEquals("1,2,", rows(folders, R.id.folder_songs_count_text_view));
        // With the folder list open, back only hides that list; the activity stays open.
        a.onBackPressed();
        assertEquals(View.GONE, folders.getVisibility());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.folder_selection_layout).performClick();
        // The call lays the folder rows out again so the holder at position 1 (Music) exists
        // before it is clicked.
        rows(folders, R.id.folder_name_text_view);
        folders.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Screens.waitFor(() -> folders.getVisibility() == View.GONE, 5));
        assertEquals("Alpha,Gamma,", titles(a));
        assertEquals("Music", ((TextView) a.findViewById(R.id.folder_name_text_view)).getText().toString());
    }

    @Test
    public void editorRefusesShortRangesAndBadNamesAndBackStopsThePreview() throws Exception {
        Device.install();
        // A 3 s, 440 Hz tone is generated for the editor.
        Uri uri = Device.addMedia(TestMedia.tone(new File("target/media-edit"), "tone.mp3", 3, 440));
        // The intent is built by hand with the same extras the song list sends: URI, name and
        // length in ms.
        Intent intent = new Intent(context, RingtoneEditActivity.class)
                .putExtra("editFile", uri.toString()).putExtra("song_name", "tone.mp3").putExtra("duration", 3000L);
        RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View slider = editor.findViewById(R.id.rangeSeekBar);
        View save = editor.findViewById(R.id.extractvideo);

        // Start thumb dragged onto the end: no range, refused before the name sheet.
        drag(slider, 0, slider.getWidth());
        save.performClick();
        toast(R.string.please_select_valid_video_length);
        // No dialog has been shown in this test yet, so null proves the sheet never opened.
        assertNull(ShadowDialog.getLatestDialog());
        // The drag from 40 % back to the left edge leaves a range the editor accepts, since the
        // next save opens the sheet.
        drag(slider, slider.getWidth() * 0.4f, 0);
        save.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView name = sheet.findViewById(R.id.filename);
        assertEquals("tone", name.getText().toString());
        name.setText("a:b");
        sheet.findViewById(R.id.save).performClick();
        // The toast begins with the list of forbidden characters, followed by the message text.
        assertEquals("*/|<>?:\"\\" + context.getString(R.string.these_characters_not_allowed), ShadowToast.getTextOfLatestToast());
        name.setText("ab");
        sheet.findViewById(R.id.save).performClick();
        // A two-letter name is refused with the minimum-length message.
        toast(R.string.title_length_must_be_atleast_two);
        // A file with no extension in the edit folder is compared by its whole name.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio/Audio Edit");
        folder.mkdirs();
        // The file "take" has no extension, so the taken-name check must compare it by its whole
        // name.
        assertTrue(new File(folder, "take").createNewFile());
        name.setText("Take");
        sheet.findViewById(R.id.save).performClick();
        toast(R.string.this_file_name_already_exists);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no cut started", sheet.isShowing() && sheet == ShadowDialog.getLatestDialog());
        // Cancel closes the sheet before the playback check.
        sheet.findViewById(R.id.cancel).performClick();

        View play = editor.findViewById(R.id.play_button);
        play.performClick();
        // The content description switches between pause and play with the playback state, so the
        // test reads state from it.
        assertEquals(context.getString(R.string.pause_song), play.getContentDescription());
        editor.findViewById(R.id.back_button).performClick();
        assertEquals(context.getString(R.string.play_song), play.getContentDescription());
        // Back first stops playback, shown by the description returning to play, and then the
        // editor finishes.
        assertTrue(Screens.waitFor(editor::isFinishing, 5));
    }

    private void toast(int text) {
        // The text of the latest toast must equal the given string resource.
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** A song row as the scanner writes it (the list needs no file). */
    private void addSong(String title, String folder, long durationMs, long dateModified) {
        ContentValues v = new ContentValues();
        // Only the row is written; no file exists at this path.
        v.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(folder), title + ".mp3").getPath());
        v.put(MediaStore.MediaColumns.TITLE, title);
        v.put(MediaStore.MediaColumns.DURATION, durationMs);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Opens the sort popup and clicks a key, as a user does. */
    private static void sortBy(Mp3CutterActivity a, int button, String expected) throws Exception {
        a.findViewById(R.id.date_name_duration_sort_image_view).performClick();
        // The sort keys live in a popup window, found through the application's shadow as the
        // latest one shown.
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        // The failure message includes the titles actually shown, read again when it is built.
        assertTrue(expected + " got " + titles(a), Screens.waitFor(() -> titles(a).equals(expected), 5));
    }

    private static String titles(Mp3CutterActivity a) {
        return rows(a.findViewById(R.id.songs_recycler_view), R.id.song_name_text_view);
    }

    /** One text of each row ("" before the list has an adapter), all rows laid out. */
    private static String rows(RecyclerView rv, int text) {
        // Returning "" before an adapter exists lets the polling callers keep waiting instead of
        // failing.
        if (rv.getAdapter() == null) return "";
        // An exact 720×2000 measure lays out the few test rows. findViewHolderForAdapterPosition
        // returns null for rows that have not been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(text)).getText()).append(',');
        }
        return sb.toString();
    }

    /** A finger put down at fromX and lifted at toX, halfway up the view. */
    private static void drag(View v, float fromX, float toX) {
        // Events go at half the view's height, where a horizontal slider's thumbs sit.
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share one down time, t, and step 50 ms apart, forming a single gesture
        // that ends at toX.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** 8 s song: 4 s of silence, then 4 s of tone, so a cut shows which part it took. */
    private static File silenceThenTone(File dir) throws Exception {
        dir.mkdirs();
        File out = new File(dir, "song.mp3");
        // A lavfi sine lasts 8 s; the volume filter sets it to 0 while t < 4, and it is encoded at
        // 64 kbit/s.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=8",
                "-af", "volume=enable='lt(t,4)':volume=0", "-b:a", "64k", out.getPath());
        return out;
    }
}
