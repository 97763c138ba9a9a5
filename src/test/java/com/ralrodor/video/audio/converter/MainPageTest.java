/*
 * Drives LauncherActivity through its first-start consent blocker, the feature cards with their
 * permission step, the share card and the six "more apps" images. Screens opened from the page are
 * read from Robolectric's record of started intents. next() polls that record while running the
 * main looper, because some launches only happen after asynchronous steps such as consent or the
 * interstitial. The application field is the Robolectric application shared by every test in the
 * class.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.custom_galry_multiple.GalleryActivity;
import com.ralrodor.video.audio.converter.mp3cutter.Mp3CutterActivity;
import com.ralrodor.video.audio.converter.videotoaudiocreations.CreationsActivity;
import host.Device;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import utils.MediaStoreUtils;

/** The main page (issue 4): the consent gate, the cards, share and the "more apps" store links. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void consentBlocksTheFirstStartOnly() throws Exception {
        Device.install();
        SharedPreferences adPrefs = app.getSharedPreferences("appOpenAd", 0);
        adPrefs.edit().putLong("adsCalledTime", 0).commit(); // ads last requested long ago
        // Only create() is run, so the blocker's state can be checked before start and resume
        // trigger the consent flow.
        ActivityController<LauncherActivity> first = Robolectric.buildActivity(LauncherActivity.class).create();
        View blocker = first.get().findViewById(R.id.blocker_layout);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        // Taking the page to visible lets consent finish. The blocker must then go away within 5
        // seconds, can_request_ads must be true, and adsCalledTime must move off 0.
        first.start().resume().visible();
        assertTrue(Screens.waitFor(() -> blocker.getVisibility() == View.GONE, 5));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("can_request_ads", false));
        assertNotEquals("ads are initialised", 0L, adPrefs.getLong("adsCalledTime", 0));

        // A second launcher in the same test sees the blocker already gone at create, so the
        // stored consent is honoured.
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(View.GONE, later.findViewById(R.id.blocker_layout).getVisibility());
    }

    @Test
    public void cardsOpenTheirScreensAfterThePermissionStep() throws Exception {
        Device.install();
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // not granted: only the question; its answer (even a refusal) opens the card's screen
        main.findViewById(R.id.audio_editor_card).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission dialog is itself recorded as a started activity with
        // ACTION_REQUEST_PERMISSIONS. Taking it here leaves the card's own screen as the next
        // intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Each -1 is PackageManager.PERMISSION_DENIED, one per requested permission, and even this
        // refusal must lead on to Mp3CutterActivity.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        assertEquals(Mp3CutterActivity.class.getName(), next(main).getComponent().getClassName());

        // granted: through the interstitial step (no fill)
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.findViewById(R.id.video_to_audio_card).performClick();
        assertEquals(GalleryActivity.class.getName(), next(main).getComponent().getClassName());

        // creations opens on the first tab that holds files: only Audio Edit's (tab 1) does
        File tone = TestMedia.tone(app.getCacheDir(), "cut.mp3", 1, 440);
        // The file is stored under Music, in the audio edit folder inside the creations folder, so
        // only Audio Edit's tab has a file.
        MediaStoreUtils.saveToMediaStore(app, "cut", 1000, tone, new File(Environment.DIRECTORY_MUSIC,
                app.getString(R.string.app_creations_folder_name2) + "/" + app.getString(R.string.audio_edit_folder_name)));
        main.findViewById(R.id.creation_card_view).performClick();
        Intent creations = next(main);
        assertEquals(CreationsActivity.class.getName(), creations.getComponent().getClassName());
        // show_fragment carries the tab index, and -1 is the fallback when the extra is missing.
        assertEquals(1, creations.getIntExtra("show_fragment", -1));
    }

    @Test
    public void shareSendsTheAppLink() throws Exception {
        Device.install();
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        main.findViewById(R.id.share_card).performClick();
        // The started intent wraps the real ACTION_SEND in EXTRA_INTENT.
        Intent send = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_url)));
    }

    @Test
    public void moreAppsOpenTheirStorePagesOrToast() throws Exception {
        Device.install();
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int[] images = {R.id.ad_image_1, R.id.ad_image_2, R.id.ad_image_3, R.id.ad_image_4, R.id.ad_image_5, R.id.ad_image_6};
        // The set drops repeats, so a final size of 6 proves all six links differ.
        Set<String> links = new HashSet<>(); // each image has its own app
        for (int id : images) {
            main.findViewById(id).performClick();
            String link = next(main).getDataString();
            assertTrue(link, link.startsWith("https://play.google.com/store/apps/details?id="));
            links.add(link);
        }
        assertEquals(6, links.size());

        shadowOf(app).checkActivities(true); // no app handles the link
        main.findViewById(R.id.ad_image_4).performClick();
        // With no handler, the page shows the no_app_found toast instead of starting anything.
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    private static Intent next(LauncherActivity main) throws Exception {
        // The one-element array lets the lambda keep the intent it fetched. getNextStartedActivity
        // removes that intent, so successive calls return launches in order, and the wait gives up
        // after 10 seconds.
        Intent[] next = new Intent[1];
        assertTrue(Screens.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 10));
        return next[0];
    }
}
