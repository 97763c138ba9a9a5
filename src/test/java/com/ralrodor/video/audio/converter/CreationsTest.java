/*
 * Robolectric tests of CreationsActivity and its three ViewPager tabs, one tab per job folder.
 * save writes a tone through MediaStoreUtils into Music/<creations folder>/<tab folder> and
 * remembers each title's URI so shares and ringtone settings can be compared against it. The
 * helpers find each page fragment by the pager adapter's "android:switcher" tag, idle the main
 * looper and read rows from bound RecyclerView holders. The tests cover listing, playback,
 * sharing, deletion (including a media store that demands user consent) and setting system or
 * contact tones, with write-settings access switched through the AppOps shadow.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.media.adapters.MusicAdapter;
import com.ralrodor.video.audio.converter.activity.ContactsActivity;
import com.ralrodor.video.audio.converter.videotoaudiocreations.CreationsActivity;
import host.Device;
import host.MediaStoreProvider;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.MediaStoreUtils;

/** The creations screen: each tab lists what its job saved; a row plays, shares, is set as a tone and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {
    /**
     * Indexed by tab: tab 0 uses the first folder, tab 1 the second and tab 2 the third; save and
     * stored rely on the same index.
     */
    private static final int[] FOLDERS = {R.string.video_to_audio_folder_name, R.string.audio_edit_folder_name,
            R.string.audio_merge_folder_name};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Maps each saved title to the URI returned by saveToMediaStore, so share intents and ringtone
     * settings can be checked against it.
     */
    private final Map<String, Uri> saved = new HashMap<>();
    /**
     * JUnit makes a new instance for each test, so the source tone is generated lazily once per
     * test and reused by every save.
     */
    private File tone;

    @Test
    public void filesMadeByEachJobAppearInTheirTab() throws Exception {
        Device.install();
        CreationsActivity empty = open(0, false);
        for (int tab = 0; tab < 3; tab++) assertEquals(View.VISIBLE, emptyText(empty, tab));

        save(0, "v1");
        save(0, "v2");
        save(1, "e1");
        save(2, "m1");
        // A file added outside the creation folders must appear in no tab; the exact title sets
        // below prove that.
        Device.addMedia(TestMedia.tone(tmp.getRoot(), "device_song.mp3", 2, 330));
        // show_fragment 2 opens with the third tab selected, which both the pager item and the tab
        // strip reflect.
        CreationsActivity a = open(2, true);
        ViewPager pager = a.findViewById(R.id.pager);
        // The TabLayout's first child is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabLayout)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertEquals(Set.of("v1", "v2"), titles(a, 0));
        assertEquals(Set.of("e1"), titles(a, 1));
        assertEquals(Set.of("m1"), titles(a, 2));
        for (int tab = 0; tab < 3; tab++) assertEquals(View.GONE, emptyText(a, tab));

        // a page whose view is made again, the fragment kept, lists each file once
        for (int tab = 0; tab < 3; tab++) {
            Fragment f = page(a, tab);
            // Detaching and reattaching destroys the page's view but keeps the fragment, so the
            // counts check that reloading does not list a file twice (two files in tab 0, one in
            // each of the others).
            a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            int t = tab;
            assertTrue(Screens.waitFor(() -> list(a, t).getAdapter() != null, 10));
            assertEquals(tab == 0 ? 2 : 1, list(a, tab).getAdapter().getItemCount());
        }
    }

    @Test
    public void aRowPlaysPausesSharesAndLeavingItsTabStopsIt() throws Exception {
        Device.install();
        for (int tab = 0; tab < 3; tab++) save(tab, "t" + tab);
        CreationsActivity a = open(0, false);
        for (int tab = 0; tab < 3; tab++) {
            select(a, tab);
            MusicAdapter adapter = (MusicAdapter) list(a, tab).getAdapter();
            View row = row(a, tab, 0);
            SeekBar bar = row.findViewById(R.id.music_seek_bar);
            View indicator = row.findViewById(R.id.music_indicator);
            row.findViewById(R.id.play_card_view).performClick();
            // The wait requires both that the player is running and that the seek bar has moved.
            assertTrue(Screens.waitFor(() -> adapter.getMediaPlayer().isPlaying() && bar.getProgress() > 0, 5));
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.VISIBLE, indicator.getVisibility());

            row.findViewById(R.id.play_card_view).performClick();
            // Running the posted UI work lets the row hide its seek bar and indicator after the
            // pause.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(adapter.getMediaPlayer().isPlaying());
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.GONE, indicator.getVisibility());

            // played to its end, the row shows idle again
            row.findViewById(R.id.play_card_view).performClick();
            assertTrue(Screens.waitFor(() -> adapter.getMediaPlayer().isPlaying(), 5));
            // Advancing the looper 11 seconds is expected to carry the saved tone to its end, and
            // the row must then fall back to idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(adapter.getMediaPlayer().isPlaying());
            // The row is looked up again because the holder may have been rebound after
            // completion.
            assertEquals(View.GONE, row(a, tab, 0).findViewById(R.id.music_seek_bar).getVisibility());
            assertEquals(View.GONE, row(a, tab, 0).findViewById(R.id.music_indicator).getVisibility());

            row(a, tab, 0).findViewById(R.id.share_frame_layout).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Share opens a chooser that wraps a send intent whose EXTRA_STREAM is the file's
            // media store URI.
            assertEquals(saved.get("t" + tab), send.getParcelableExtra(Intent.EXTRA_STREAM));

            // leaving the tab stops its playback and the row shows it
            row(a, tab, 0).findViewById(R.id.play_card_view).performClick();
            assertTrue(Screens.waitFor(() -> adapter.getMediaPlayer().isPlaying(), 5));
            // (tab + 1) % 3 wraps around, so leaving tab 2 goes to tab 0.
            select(a, (tab + 1) % 3);
            assertFalse(adapter.getMediaPlayer().isPlaying());
            assertEquals(View.GONE, row(a, tab, 0).findViewById(R.id.music_indicator).getVisibility());
        }
    }

    @Test
    public void deleteAsksOnTheSheetAndTheRowGoesWithTheFile() throws Exception {
        Device.install();
        // ConsentStore replaces the media store provider, so delete can be made to demand consent.
        Robolectric.setupContentProvider(ConsentStore.class, MediaStore.AUTHORITY);
        for (int tab = 0; tab < 3; tab++) {
            save(tab, "a" + tab);
            save(tab, "b" + tab);
        }
        CreationsActivity a = open(0, false);
        ShadowActivity shadow = shadowOf(a);
        for (int tab = 0; tab < 3; tab++) {
            select(a, tab);
            RecyclerView list = list(a, tab);
            row(a, tab, 0).findViewById(R.id.delete_frame_layout).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            // Tapping No closes the sheet and keeps both rows.
            sheet.findViewById(R.id.no).performClick();
            assertFalse(sheet.isShowing());
            assertEquals(2, list.getAdapter().getItemCount());
            row(a, tab, 0).findViewById(R.id.delete_frame_layout).performClick();
            // The same dialog instance is shown again for the next delete.
            assertTrue(sheet.isShowing());
            sheet.findViewById(R.id.yes).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sheet.isShowing());
            assertEquals(1, list.getAdapter().getItemCount());
            // The titles left in the list must match what the media store still holds in that
            // tab's folder.
            assertEquals(titles(a, tab), stored(tab));
            assertEquals(context.getString(R.string.delete_file_successfully), ShadowToast.getTextOfLatestToast());

            // a file the app may not delete itself: the system asks, the row goes once the user agrees
            ConsentStore.ask = true;
            row(a, tab, 0).findViewById(R.id.delete_frame_layout).performClick();
            sheet.findViewById(R.id.yes).performClick();
            assertEquals(1, list.getAdapter().getItemCount());
            ConsentStore.ask = false;
            // ask is cleared before delivering RESULT_OK for the IntentSender request, so the
            // delete that follows the user's agreement succeeds and the last row goes.
            shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, list.getAdapter().getItemCount());
            assertTrue(stored(tab).isEmpty());
            assertEquals(View.VISIBLE, emptyText(a, tab));
        }
    }

    @Test
    public void setAsRingtoneNotificationAlarmOrContactRingtone() throws Exception {
        Device.install();
        for (int tab = 0; tab < 3; tab++) save(tab, "s" + tab);
        CreationsActivity a = open(0, false);
        ShadowActivity shadow = shadowOf(a);
        // Parallel arrays indexed by k: ringtone, notification and alarm, each reachable through
        // either its sheet row or its radio button.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] rows = {R.id.default_lay, R.id.notification_lay, R.id.alarm_lay};
        int[] radios = {R.id.default_ringtone, R.id.notification_ringtone, R.id.alarm_ringtone};
        for (int tab = 0; tab < 3; tab++) {
            select(a, tab);
            Uri uri = saved.get("s" + tab);
            for (int k = 0; k < 3; k++) {
                // The current default is cleared first, so the assertion can only pass if the
                // screen sets it again.
                RingtoneManager.setActualDefaultRingtoneUri(a, types[k], null);
                // without write access the settings screen opens; the tone is set if access was given there
                for (boolean granted : new boolean[]{false, true}) {
                    // MODE_ERRORED for OP_WRITE_SETTINGS leaves the app without write-settings
                    // access, so choosing a tone must open the settings screen instead.
                    writeAccess(a, false);
                    setAs(a, tab, rows[k]);
                    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
                    assertEquals("package:" + a.getPackageName(), request.intent.getDataString());
                    writeAccess(a, granted);
                    // The result is always RESULT_CANCELED, so whether the tone gets set depends
                    // only on the access granted meanwhile: the URI when granted, null otherwise.
                    shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
                    assertEquals(granted ? uri : null, RingtoneManager.getActualDefaultRingtoneUri(a, types[k]));
                }
                // with write access it is set at once
                RingtoneManager.setActualDefaultRingtoneUri(a, types[k], null);
                // The loop's last pass left access granted, so picking the radio button sets the
                // tone without starting any screen.
                setAs(a, tab, radios[k]);
                assertNull(shadow.getNextStartedActivityForResult());
                assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, types[k]));
            }
            // a contact's ringtone: after the interstitial the contacts screen gets the file
            setAs(a, tab, R.id.contact_lay);
            Intent[] next = new Intent[1];
            // The contacts screen starts only after the interstitial, so started activities are
            // polled instead of read once.
            assertTrue(Screens.waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null, 10));
            assertEquals(ContactsActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(uri.toString(), next[0].getStringExtra("contactEdit"));
            // The title extra is the saved display name, for example "s1" for tab 1.
            assertEquals("s" + tab, next[0].getStringExtra("title"));
        }
    }

    /** The media store as Android 11+ has it for files the app does not own: the user must agree to a delete. */
    public static class ConsentStore extends MediaStoreProvider {
        /**
         * Static, so the test can flip it while the registered provider instance is in use.
         */
        static boolean ask;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (ask) throw new SecurityException("The user must agree first");
            return super.delete(uri, selection, selectionArgs);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with a PendingIntent under "result", built from an intent named
            // after the method; the test then answers the IntentSender request that the screen
            // raises with it.
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    /** Saves a file as the tab's job does: through the media store, under Music/audio/<folder>. */
    private void save(int tab, String name) throws Exception {
        if (tone == null) tone = TestMedia.tone(tmp.getRoot(), "tone.mp3", 10, 440);
        // Builds the path "<creations folder>/<tab folder>", which is saved under DIRECTORY_MUSIC;
        // stored later matches by the tab folder as bucket name.
        String folder = context.getString(R.string.app_creations_folder_name2) + "/" + context.getString(FOLDERS[tab]);
        Uri uri = MediaStoreUtils.saveToMediaStore(context, name, 10000, tone, new File(Environment.DIRECTORY_MUSIC, folder));
        assertNotNull(uri);
        saved.put(name, uri);
    }

    /** Opens the screen with the extras LauncherActivity sends, and waits until every tab has loaded. */
    private CreationsActivity open(int showFragment, boolean showBanner) throws Exception {
        Intent intent = new Intent(context, CreationsActivity.class).putExtra("show_banner", showBanner)
                .putExtra("show_fragment", showFragment);
        CreationsActivity a = Robolectric.buildActivity(CreationsActivity.class, intent).setup().get();
        // A tab counts as loaded once it has an adapter or shows its empty text.
        assertTrue(Screens.waitFor(() -> {
            for (int tab = 0; tab < 3; tab++) {
                if (list(a, tab).getAdapter() == null && emptyText(a, tab) != View.VISIBLE) return false;
            }
            return true;
        }, 10));
        return a;
    }

    private static Fragment page(CreationsActivity a, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    private static int emptyText(CreationsActivity a, int tab) {
        return page(a, tab).getView().findViewById(R.id.textview).getVisibility();
    }

    private static RecyclerView list(CreationsActivity a, int tab) {
        return page(a, tab).getView().findViewById(R.id.creations_songs_recycler_view);
    }

    private static void select(CreationsActivity a, int tab) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(tab).performClick();
        // The 500 ms idle gives the page change and its fragment callbacks time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View row(CreationsActivity a, int tab, int position) {
        // Pending layout and binding run first; a position without a bound holder fails the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list(a, tab).findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static Set<String> titles(CreationsActivity a, int tab) {
        Set<String> titles = new HashSet<>();
        // This reading assumes every row of the tab is bound.
        for (int i = 0; i < list(a, tab).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(a, tab, i).findViewById(R.id.song_name_text_view)).getText().toString());
        }
        return titles;
    }

    private Set<String> stored(int tab) {
        Set<String> titles = new HashSet<>();
        // Matches rows by BUCKET_DISPLAY_NAME, the tab folder name at the end of the save path.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{context.getString(FOLDERS[tab])}, null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    private static void writeAccess(Activity a, boolean granted) {
        // Sets the write-settings app op for this app's own uid and package.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                a.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Taps the row's set-as icon, picks an entry on the sheet and taps Set (after forgetting earlier screens). */
    private static void setAs(CreationsActivity a, int tab, int choice) {
        ShadowActivity shadow = shadowOf(a);
        // Drains both started-activity queues, so later reads see only what this tap starts.
        while (shadow.getNextStartedActivityForResult() != null || shadow.getNextStartedActivity() != null) {
        }
        row(a, tab, 0).findViewById(R.id.ringtone_frame_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(choice).performClick();
        sheet.findViewById(R.id.set).performClick();
        // Idling runs the work posted by Set, after which the sheet must be dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
    }
}
