package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ralrodor.video.audio.converter.activity.ContactsActivity;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.activity.ShareActivity;
import host.Device;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The result screen (issue 8): playback, share, set as ringtone/notification/alarm, contact hand-off, home. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    /** Opens the screen as a conversion, cut or merge does; without a Uri the media_object extra is left out. */
    private ShareActivity open(Uri media, String title, long durationMs) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        if (media != null) i.putExtra("media_object", media.toString());
        i.putExtra("newTitle", title).putExtra("duration", durationMs);
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    private Uri tone() throws Exception {
        Device.install();
        Context c = RuntimeEnvironment.getApplication();
        return Device.addMedia(TestMedia.tone(c.getCacheDir(), "song.mp3", 3, 440));
    }

    private static void setCanWrite(Context c, boolean allowed) {
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                c.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void tap(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void playsSharesHandsToContactsAndGoesHome() throws Exception {
        Uri media = tone();
        ShareActivity a = open(media, "song.mp3", 3000L);
        ShadowActivity sa = shadowOf(a);
        assertEquals("song.mp3", ((TextView) a.findViewById(R.id.row_title)).getText().toString());
        assertEquals("0:03", ((TextView) a.findViewById(R.id.song_duration)).getText().toString());
        assertFalse("opens paused", a.mediaPlayer.isPlaying());

        // play: the seek bar follows; pause keeps the place; play again resumes there
        SeekBar seek = a.findViewById(R.id.seekBar);
        View play = a.findViewById(R.id.play_song_button);
        play.performClick();
        assertTrue(a.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("seek bar follows playback: " + seek.getProgress(), seek.getProgress() >= 900 && seek.getProgress() <= seek.getMax());
        assertTrue(seek.getMax() >= 2900);
        play.performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        int at = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("paused: the bar stays", at, seek.getProgress());
        play.performClick();
        System.out.println("DBG at=" + at + " pos=" + a.mediaPlayer.getCurrentPosition() + " bar=" + seek.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("DBG pos=" + a.mediaPlayer.getCurrentPosition() + " bar=" + seek.getProgress());
        assertTrue(a.mediaPlayer.isPlaying());
        assertTrue("resumes where it paused", a.mediaPlayer.getCurrentPosition() >= at);

        // share: a chooser around ACTION_SEND with the audio; playback stops
        a.findViewById(R.id.share).performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(media, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // contact: after the (unfilled) interstitial, ContactsActivity with the Uri and the title
        a.findViewById(R.id.contact).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Screens.waitFor(() -> (next[0] = sa.getNextStartedActivity()) != null, 10));
        assertEquals(ContactsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(media.toString(), next[0].getStringExtra("contactEdit"));
        assertEquals("song.mp3", next[0].getStringExtra("title"));

        // home: the press releases to the main page and closes this one
        View home = a.findViewById(R.id.home_button);
        tap(home, MotionEvent.ACTION_DOWN);
        assertNull("nothing on press alone", sa.peekNextStartedActivity());
        tap(home, MotionEvent.ACTION_UP);
        Intent main = sa.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    /** Each kind: without the write-settings access the settings page is asked for, and the choice is applied on return once granted; with it, at once. */
    @Test
    public void setsEachKindWithAndWithoutWriteSettings() throws Exception {
        Uri media = tone();
        ShareActivity a = open(media, "song.mp3", 3000L);
        ShadowActivity sa = shadowOf(a);
        Object[][] kinds = {
                {R.id.default_lay, RingtoneManager.TYPE_RINGTONE, R.string.default_ringtone_success_message},
                {R.id.notification_lay, RingtoneManager.TYPE_NOTIFICATION, R.string.default_notificationmtone_success_message},
                {R.id.alarm_lay, RingtoneManager.TYPE_ALARM, R.string.default_alaramtone_success_message}};
        for (Object[] k : kinds) {
            int row = (Integer) k[0];
            int type = (Integer) k[1];
            String done = a.getString((Integer) k[2]);
            for (boolean granted : new boolean[]{false, true}) {
                RingtoneManager.setActualDefaultRingtoneUri(a, type, null);
                ShadowToast.reset();
                setCanWrite(a, granted);
                a.findViewById(R.id.setas).performClick();
                Dialog sheet = ShadowDialog.getLatestDialog();
                assertTrue(sheet.isShowing());
                sheet.findViewById(row).performClick();
                sheet.findViewById(R.id.set).performClick();
                assertFalse(sheet.isShowing());
                if (!granted) {
                    ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
                    assertEquals("package:" + a.getPackageName(), asked.intent.getDataString());
                    assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, type));
                    sa.receiveResult(asked.intent, 0, null); // came back still without access: nothing set
                    assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, type));
                    setCanWrite(a, true);
                    sa.receiveResult(asked.intent, 0, null);
                } else {
                    assertNull("no settings page when granted", sa.getNextStartedActivityForResult());
                }
                assertEquals("kind " + type + " granted " + granted, media, RingtoneManager.getActualDefaultRingtoneUri(a, type));
                assertEquals(done, ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void withoutMediaEachActionShowsItsToast() throws Exception {
        Device.install();
        ShareActivity a = open(null, "x.mp3", 61000L);
        assertEquals("1:01", ((TextView) a.findViewById(R.id.song_duration)).getText().toString());
        int[][] actions = {
                {R.id.play_song_button, R.string.unable_to_play},
                {R.id.share, R.string.unable_to_set_please_set_from_creations},
                {R.id.setas, R.string.unable_to_set_please_set_from_creations},
                {R.id.contact, R.string.unable_to_set_please_set_from_creations}};
        for (int[] act : actions) {
            ShadowToast.reset();
            a.findViewById(act[0]).performClick();
            assertEquals(a.getString(act[1]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
