/*
 * Opens ShareActivity with the extras a finished conversion, cut or merge passes: a title, a
 * duration in milliseconds and, optionally, a media Uri in media_object. The tests drive play and
 * pause, share, the contact hand-off, home, and the set-as sheet for each ringtone kind. They read
 * the activity's mediaPlayer field directly, and the field media holds the Uri so assertions can
 * compare against it. The set-as test uses setCanWrite to switch the WRITE_SETTINGS app-op between
 * refused and allowed, both before opening the sheet and while the settings page is out. Without
 * media, every action must end in its toast and start nothing.
 */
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
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The result screen (issue 8): play/pause, share, set as ringtone/notification/alarm, contact hand-off, home. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    private Uri media;

    /** Opens the screen as a conversion, cut or merge does; with a 3 s tone on the device, or without media_object. */
    private ShareActivity open(boolean withMedia, long durationMs) throws Exception {
        Device.install();
        Context c = RuntimeEnvironment.getApplication();
        // The duration is shown as m:ss, so 3000 ms reads "0:03" and 61000 ms reads "1:01".
        Intent i = new Intent(c, ShareActivity.class).putExtra("newTitle", "song.mp3").putExtra("duration", durationMs);
        if (withMedia) {
            // The tone is registered through Device.addMedia, and the Uri it returns is what every
            // later assertion compares against.
            media = Device.addMedia(TestMedia.tone(c.getCacheDir(), "song.mp3", 3, 440));
            i.putExtra("media_object", media.toString());
        }
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    private static void setCanWrite(Context c, boolean allowed) {
        // The op is set for this process's uid and package: MODE_ALLOWED when access is granted,
        // MODE_ERRORED when it is refused.
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                c.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void playsSharesHandsToContactsAndGoesHome() throws Exception {
        ShareActivity a = open(true, 3000L);
        ShadowActivity sa = shadowOf(a);
        assertEquals("song.mp3", ((TextView) a.findViewById(R.id.row_title)).getText().toString());
        assertEquals("0:03", ((TextView) a.findViewById(R.id.song_duration)).getText().toString());
        assertFalse("opens paused", a.mediaPlayer.isPlaying());

        // play: the seek bar follows; pause; play again resumes where it paused
        SeekBar seek = a.findViewById(R.id.seekBar);
        View play = a.findViewById(R.id.play_song_button);
        // The player from opening is kept so the test can check that play swaps in a new player
        // and releases this one to END.
        MediaPlayer opened = a.mediaPlayer;
        play.performClick();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals("the replaced player is released", ShadowMediaPlayer.State.END, shadowOf(opened).getState());
        // Advancing the looper by one second lets the seek bar's updates run. The bounds leave
        // slack: at least 900 ms progress, and a maximum of at least 2900 for the 3 s tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("seek bar follows playback", seek.getProgress() >= 900 && seek.getMax() >= 2900);
        play.performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        // The paused position becomes the floor for where playback resumes.
        int at = seek.getProgress();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the seek completes
        assertTrue(a.mediaPlayer.isPlaying() && a.mediaPlayer.getCurrentPosition() >= at);

        // share: a chooser around ACTION_SEND with the audio; playback stops
        a.findViewById(R.id.share).performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " audio/*", send.getAction() + " " + send.getType());
        assertEquals(media, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // contact: after the (unfilled) interstitial, ContactsActivity with the Uri and the title
        a.findViewById(R.id.contact).performClick();
        // The contact hand-off comes only after the interstitial step, so the test polls for up to
        // 10 seconds instead of reading the record once.
        Intent[] next = new Intent[1];
        assertTrue(Screens.waitFor(() -> (next[0] = sa.getNextStartedActivity()) != null, 10));
        // Class, contactEdit and title are joined into one string, so a failure shows all three at
        // once.
        assertEquals(ContactsActivity.class.getName() + " " + media + " song.mp3", next[0].getComponent().getClassName()
                + " " + next[0].getStringExtra("contactEdit") + " " + next[0].getStringExtra("title"));

        // home: press and release go back to the main page and close this one
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Home reacts to a touch press and release rather than to a click. The arguments are
            // downTime, eventTime, action, x, y and metaState.
            a.findViewById(R.id.home_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 1, 1, 0));
        }
        Intent main = sa.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP sends the user back to the existing main page, and this screen must also be
        // finishing.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && a.isFinishing());
    }

    /** Each kind: without write-settings access the settings page is asked for and the choice applied on return; with it, at once. */
    @Test
    public void setsEachKindWithAndWithoutWriteSettings() throws Exception {
        ShareActivity a = open(true, 3000L);
        ShadowActivity sa = shadowOf(a);
        int[][] kinds = { // row in the sheet, RingtoneManager type, success toast
                {R.id.default_lay, RingtoneManager.TYPE_RINGTONE, R.string.default_ringtone_success_message},
                {R.id.notification_lay, RingtoneManager.TYPE_NOTIFICATION, R.string.default_notificationmtone_success_message},
                {R.id.alarm_lay, RingtoneManager.TYPE_ALARM, R.string.default_alaramtone_success_message}};
        for (int[] k : kinds) {
            for (boolean granted : new boolean[]{false, true}) {
                // Clearing toasts and the stored default at the start of each round means the
                // final checks can only pass on what this round did.
                ShadowToast.reset();
                RingtoneManager.setActualDefaultRingtoneUri(a, k[1], null);
                setCanWrite(a, granted);
                // set as opens a dialog sheet. The kind's row is chosen, then set is pressed, and
                // the sheet must close.
                a.findViewById(R.id.setas).performClick();
                Dialog sheet = ShadowDialog.getLatestDialog();
                sheet.findViewById(k[0]).performClick();
                sheet.findViewById(R.id.set).performClick();
                assertFalse(sheet.isShowing());
                // This is null when nothing was started for a result, which is the expected case
                // when access is already granted.
                ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
                if (granted) {
                    assertNull("no settings page when granted", asked);
                } else {
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
                    assertEquals("package:" + a.getPackageName(), asked.intent.getDataString());
                    sa.receiveResult(asked.intent, 0, null); // back still without access: nothing set
                    assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, k[1]));
                    // The second return, now with access, applies the pending choice.
                    setCanWrite(a, true);
                    sa.receiveResult(asked.intent, 0, null);
                }
                // Either path must end with the stored default equal to media and the kind's own
                // success toast.
                assertEquals("type " + k[1] + " granted " + granted, media, RingtoneManager.getActualDefaultRingtoneUri(a, k[1]));
                assertEquals(a.getString(k[2]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void withoutMediaEachActionShowsItsToast() throws Exception {
        ShareActivity a = open(false, 61000L);
        assertEquals("1:01", ((TextView) a.findViewById(R.id.song_duration)).getText().toString());
        int[][] actions = {
                {R.id.play_song_button, R.string.unable_to_play},
                {R.id.share, R.string.unable_to_set_please_set_from_creations},
                {R.id.setas, R.string.unable_to_set_please_set_from_creations},
                {R.id.contact, R.string.unable_to_set_please_set_from_creations}};
        for (int[] act : actions) {
            ShadowToast.reset();
            // Each click must produce its own toast. The reset above keeps an earlier action's
            // toast from being counted.
            a.findViewById(act[0]).performClick();
            assertEquals(a.getString(act[1]), ShadowToast.getTextOfLatestToast());
        }
        // None of the four actions may have started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
