/*
 * Robolectric tests for merging songs. Songs are ticked in the picker, reordered or removed on the
 * chosen list, named in a sheet and merged into one MP3 under Music/audio/Audio Merge. Each test
 * creates its audio with ffmpeg in target/media-merge and puts it on the device with
 * Device.addMedia. Results are checked through the share intent, the media row it names, ffprobe
 * durations and ffmpeg volume measurements. The helpers picker, tick, next and merge walk the flow
 * in the order a user would, and rows and row re-lay-out the recycler so that row holders exist.
 * Asynchronous steps are polled with Screens.waitFor.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ralrodor.video.audio.converter.TestMedia.number;
import static com.ralrodor.video.audio.converter.TestMedia.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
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
import app.media.adapters.SelectedSongsAdapter;
import app.media.adapters.SongAdapter;
import com.ralrodor.video.audio.converter.activity.MusicListActivity;
import com.ralrodor.video.audio.converter.activity.SelectedSongsListActivity;
import com.ralrodor.video.audio.converter.activity.ShareActivity;
import host.Device;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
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
 * Audio merge: ticking songs in the picker, the chosen list (drag to reorder, remove), the name
 * sheet, the merge into one MP3 under Music/audio/Audio Merge, cancel, and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioMergeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Generated source files go here, outside the emulated device storage.
     */
    private final File media = new File("target/media-merge");
    private final File mergeFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio/Audio Merge");
    /**
     * The merge's temporary folder, which must be empty after both a finished and a cancelled
     * merge.
     */
    private final File tempFolder = new File(utils.DensityUtils.getStoragePath(context), "audio");

    @Test
    public void twoPickedSongsAreMergedSavedAndShared() throws Exception {
        // Two tones of 3 s and 2 s, at different pitches.
        MusicListActivity list = picker(TestMedia.tone(media, "first.mp3", 3, 440), TestMedia.tone(media, "second.mp3", 2, 660));
        RecyclerView songs = list.findViewById(R.id.songs_recycler_view);
        View next = list.findViewById(R.id.next_material_button);
        TextView count = list.findViewById(R.id.songs_count_text_view);
        // Preview: the row plays and its bar follows the song; Next stops it.
        View first = row(songs, "first");
        first.findViewById(R.id.play_card_view).performClick();
        SeekBar bar = first.findViewById(R.id.music_seek_bar);
        assertTrue(Screens.waitFor(() -> bar.getProgress() > 0, 5));
        MediaPlayer player = ((SongAdapter) songs.getAdapter()).getMediaPlayer();
        assertTrue(player.isPlaying());
        // Next starts disabled while nothing is ticked.
        assertFalse(next.isEnabled());
        tick(songs, "first", "second");
        assertEquals("2 selected", count.getText().toString());
        assertTrue("next from two songs", next.isEnabled());
        tick(songs, "second");
        assertEquals("1 selected", count.getText().toString());
        // Unticking second leaves one song, and Next is disabled again, so it needs at least two
        // songs.
        assertFalse(next.isEnabled());
        tick(songs, "second");
        SelectedSongsListActivity chosen = next(list);
        // Moving on with Next stops the preview that was started above.
        assertFalse(player.isPlaying());
        // The chosen list shows the songs in the order they were ticked.
        assertEquals("first,second,", rows(chosen.findViewById(R.id.songs_recycler_view)));

        Intent share = merge(chosen, "mix");
        assertEquals("mix.mp3", share.getStringExtra("newTitle"));
        try (Cursor c = context.getContentResolver().query(Uri.parse(share.getStringExtra("media_object")),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(mergeFolder, "mix.mp3").getPath(), c.getString(0));
        }
        // A real MP3 as long as both parts; the result screen gets that length in milliseconds.
        String probe = probe(new File(mergeFolder, "mix.mp3"));
        assertTrue(probe, probe.contains("codec_name=mp3"));
        double ms = number(probe, "duration=([0-9.]+)") * 1000;
        // 3 s plus 2 s gives 5000 ms, allowed 200 ms of error.
        assertEquals(5000, ms, 200);
        assertEquals(ms, share.getLongExtra("duration", 0), 150);
        // No temporary file remains once the merge has finished.
        assertEquals(0, tempFolder.list().length);

        ShareActivity result = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals("mix.mp3", ((TextView) result.findViewById(R.id.row_title)).getText().toString());
        // 5000 ms is shown as minutes:seconds.
        assertEquals("0:05", ((TextView) result.findViewById(R.id.song_duration)).getText().toString());
    }

    @Test
    public void handleDragReordersAndRemovedSongsLeaveTheMerge() throws Exception {
        // The songs are 1 s of tone, 2 s of silence and 3 s of tone, so the merged file's order
        // can be read from its volume.
        MusicListActivity list = picker(TestMedia.tone(media, "tone.mp3", 1, 440), quiet("quiet.mp3", 2),
                TestMedia.tone(media, "extra.mp3", 3, 550));
        tick(list.findViewById(R.id.songs_recycler_view), "tone", "quiet", "extra");
        SelectedSongsListActivity chosen = next(list);
        RecyclerView rv = chosen.findViewById(R.id.songs_recycler_view);
        assertEquals("tone,quiet,extra,", rows(rv));

        // A finger on quiet's handle drags the row above tone.
        View quiet = row(rv, "quiet");
        View handle = quiet.findViewById(R.id.drag_drop_image_view);
        // The handle's bounds are converted into recycler coordinates, so the touch lands on the
        // handle itself.
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        rv.offsetDescendantRectToMyCoords(handle, at);
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Each step moves 0.6 of a row height up: -0.6, -1.2, then -1.8 row heights. The third
        // event is the lift, which leaves quiet above tone.
        for (int step = 1; step <= 3; step++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * step, step < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    at.centerX(), at.centerY() - quiet.getHeight() * 0.6f * step, 0));
        }
        // One second of looper time lets the move settle before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("quiet,tone,extra,", rows(rv));

        // Removing the row that plays stops the preview.
        View extra = row(rv, "extra");
        extra.findViewById(R.id.play_card_view).performClick();
        SeekBar bar = extra.findViewById(R.id.music_seek_bar);
        assertTrue(Screens.waitFor(() -> bar.getProgress() > 0, 5));
        MediaPlayer player = ((SelectedSongsAdapter) rv.getAdapter()).getMediaPlayer();
        assertTrue(player.isPlaying());
        // Deleting the row that is playing must stop the player.
        extra.findViewById(R.id.delete_image_view).performClick();
        assertFalse(player.isPlaying());
        assertEquals("quiet,tone,", rows(rv));

        // The merge takes the rows as shown: 2 s of silence, then 1 s of tone, and nothing of extra.
        assertEquals(3000, merge(chosen, "order").getLongExtra("duration", 0), 200);
        File merged = new File(mergeFolder, "order.mp3");
        assertEquals(3000, number(probe(merged), "duration=([0-9.]+)") * 1000, 200);
        // 0 to 1.5 s lies inside quiet's 2 s, so it must be near silent (below -60 dB). 2.2 to 2.8
        // s lies inside tone, so it must be loud.
        assertTrue(volume(merged, "0", "1.5") < -60);
        assertTrue(volume(merged, "2.2", "0.6") > -40);

        // Removing every row closes the screen, on the last one only.
        row(rv, "quiet").findViewById(R.id.delete_image_view).performClick();
        assertEquals("tone,", rows(rv));
        assertFalse(chosen.isFinishing());
        row(rv, "tone").findViewById(R.id.delete_image_view).performClick();
        // Only deleting the last row finishes the screen.
        assertTrue(chosen.isFinishing());
    }

    @Test
    public void nameSheetRefusesBadOrTakenNamesAndCancelLeavesNoFile() throws Exception {
        MusicListActivity list = picker(TestMedia.tone(media, "first.mp3", 3, 440), TestMedia.tone(media, "second.mp3", 2, 660));
        tick(list.findViewById(R.id.songs_recycler_view), "first", "second");
        SelectedSongsListActivity chosen = next(list);

        chosen.findViewById(R.id.merge_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView name = sheet.findViewById(R.id.filename);
        name.setText("a/b");
        sheet.findViewById(R.id.save).performClick();
        // A slash is refused, and the toast lists every forbidden character.
        assertEquals("*/|<>?:\"\\" + context.getString(R.string.these_characters_not_allowed), ShadowToast.getTextOfLatestToast());
        name.setText(" ");
        sheet.findViewById(R.id.save).performClick();
        // A name of only spaces counts as no name.
        assertEquals(context.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast());
        // The sheet is still the latest dialog, so no progress dialog opened.
        assertSame("no merge", sheet, ShadowDialog.getLatestDialog());

        // Cancel through the progress dialog's close button: nothing is saved or shared.
        name.setText("gone");
        sheet.findViewById(R.id.save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // bt_close on the progress dialog cancels the running merge.
        progress.findViewById(R.id.bt_close).performClick();
        assertFalse(progress.isShowing());
        assertEquals(context.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        // No share screen is started during the whole wait.
        assertFalse(Screens.waitFor(() -> shadowOf(chosen).getNextStartedActivity() != null, 3));
        assertFalse(new File(mergeFolder, "gone.mp3").exists());
        // Cancelling also clears the temporary folder.
        assertEquals(0, tempFolder.list().length);

        // The name is still free and the screen merges again; then that name is taken, in any case.
        merge(chosen, "gone");
        assertTrue(new File(mergeFolder, "gone.mp3").isFile());
        chosen.findViewById(R.id.merge_button).performClick();
        name.setText("GONE");
        sheet.findViewById(R.id.save).performClick();
        assertEquals(context.getString(R.string.this_file_name_already_exists), ShadowToast.getTextOfLatestToast());
        // The progress dialog stays closed, so the taken name started no merge.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aSecondTapBeforeTheSongIsReadyStopsItAndAnEndedSongHidesItsBar() throws Exception {
        MusicListActivity list = picker(TestMedia.tone(media, "first.mp3", 3, 440), TestMedia.tone(media, "second.mp3", 1, 660));
        RecyclerView songs = list.findViewById(R.id.songs_recycler_view);
        // Play tapped twice before the song is ready, in the picker and in the chosen list: it stays stopped.
        View play = row(songs, "first").findViewById(R.id.play_card_view);
        play.performClick();
        play.performClick();
        MediaPlayer player = ((SongAdapter) songs.getAdapter()).getMediaPlayer();
        // isPlaying stays false for the whole wait, so the second tap really stopped the player.
        assertFalse("starts once prepared", Screens.waitFor(player::isPlaying, 2));

        tick(songs, "first", "second");
        RecyclerView rv = next(list).findViewById(R.id.songs_recycler_view);
        play = row(rv, "first").findViewById(R.id.play_card_view);
        play.performClick();
        play.performClick();
        MediaPlayer chosenPlayer = ((SelectedSongsAdapter) rv.getAdapter()).getMediaPlayer();
        // The chosen list has its own player, and the double tap is checked there as well.
        assertFalse("starts once prepared", Screens.waitFor(chosenPlayer::isPlaying, 2));

        // A song played to its end: its stopped player can't seek, so the bar goes.
        View second = row(rv, "second");
        second.findViewById(R.id.play_card_view).performClick();
        assertTrue(Screens.waitFor(chosenPlayer::isPlaying, 2));
        assertTrue("bar hidden", Screens.waitFor(() -> second.findViewById(R.id.music_seek_bar).getVisibility() == View.GONE, 5));
    }

    @Test
    public void backWhileASearchRunsShowsTheWholeList() throws Exception {
        MusicListActivity list = picker(TestMedia.tone(media, "first.mp3", 3, 440), TestMedia.tone(media, "second.mp3", 2, 660));
        RecyclerView songs = list.findViewById(R.id.songs_recycler_view);
        list.findViewById(R.id.search_image_view).performClick();
        TextView search = list.findViewById(R.id.search_edit_text);
        View empty = list.findViewById(R.id.textview);
        search.setText("zzz");
        assertTrue(Screens.waitFor(() -> empty.getVisibility() == View.VISIBLE, 5));
        // One more letter, and back before its search is done.
        search.setText("zzzz");
        // Back is pressed while the search for "zzzz" may still be pending, and its result must
        // not hide the list afterward.
        list.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, songs.getVisibility());
        // Both songs are back in the list.
        assertEquals(2, songs.getAdapter().getItemCount());
    }

    /** Puts the songs on the device, opens the picker and waits for its list. */
    private static MusicListActivity picker(File... songs) throws Exception {
        Device.install();
        // Every song is added before the picker opens, so its first load sees them all.
        for (File song : songs) Device.addMedia(song);
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.songs_recycler_view);
        // The picker waits until the row count equals the number of songs given.
        assertTrue(Screens.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == songs.length, 20));
        return list;
    }

    /** Taps the tick area of each named row. */
    private static void tick(RecyclerView songs, String... titles) {
        // Only the selection area is tapped, which leaves the play control alone.
        for (String title : titles) row(songs, title).findViewById(R.id.song_selection_layout).performClick();
    }

    /** Next, and the chosen-songs screen opened with the intent the picker sent. */
    private static SelectedSongsListActivity next(MusicListActivity list) {
        list.findViewById(R.id.next_material_button).performClick();
        // Next must start the chosen-songs screen, and that intent is then used to build it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SelectedSongsListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SelectedSongsListActivity.class, intent).setup().get();
    }

    /** Merge, the name typed in the sheet, save; returns the intent that opens the result screen. */
    private static Intent merge(SelectedSongsListActivity chosen, String name) throws Exception {
        chosen.findViewById(R.id.merge_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.filename)).setText(name);
        sheet.findViewById(R.id.save).performClick();
        Intent[] share = new Intent[1];
        // The merge runs in the background, so the share intent is polled for; the array lets the
        // lambda hand it out.
        assertTrue(Screens.waitFor(() -> (share[0] = shadowOf(chosen).getNextStartedActivity()) != null, 30));
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        // The latest dialog is now the progress dialog, which must have closed once the share
        // screen started.
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
        return share[0];
    }

    /** The rows' titles, after a layout pass. */
    private static String rows(RecyclerView rv) {
        // Idling first applies pending adapter changes, such as moves and removals, before layout.
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.song_name_text_view)).getText()).append(',');
        }
        return sb.toString();
    }

    /**
     * Finds a row by exact title. split drops the trailing empty string after the last comma, and
     * a missing title fails the test.
     */
    private static View row(RecyclerView rv, String title) {
        int i = Arrays.asList(rows(rv).split(",")).indexOf(title);
        assertTrue("no row " + title, i >= 0);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private File quiet(String name, int seconds) throws Exception {
        File out = new File(media, name);
        // anullsrc produces silence, cut to the given number of seconds with -t.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "anullsrc", "-t", "" + seconds, out.getPath());
        return out;
    }

    private static String probe(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name", "-of", "default=nw=1", file.getPath());
    }

    /** Mean volume in dB of a stretch of the file. */
    private static double volume(File file, String from, String length) throws Exception {
        // -ss and -t before -i read only that stretch (from and length in seconds), and
        // volumedetect reports its mean level.
        return number(run("ffmpeg", "-ss", from, "-t", length, "-i", file.getPath(), "-af", "volumedetect", "-f", "null", "-"), "mean_volume: (-?[0-9.]+) dB");
    }
}
