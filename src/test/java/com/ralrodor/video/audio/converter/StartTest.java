/*
 * Checks the app's start under Robolectric on a 360×640 dp xhdpi screen. The package's launch
 * intent must name the splash activity, the splash must start the main-page activity, and that
 * page must show its cards. A second test checks that the splash starts the next screen exactly
 * once, even when its ticks pile up behind a blocked main thread. Robolectric only records the
 * activities a screen starts, so each next screen is built by hand from the intent the previous
 * one recorded.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.activity.SplashActivity;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the launcher intent opens the splash, which hands over to the main page. Also the
 * README's start command (-Dtest=StartTest, optionally -Dmedia=FOLDER with media files and a
 * contacts.txt to put on the device first); it writes target/screens/splash.png and main_page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherIntentOpensSplashThenMainPage() throws Exception {
        Device.install();
        // The property defaults to the empty string, so without -Dmedia no folder is added to the
        // device.
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) Device.addFolder(new File(media));
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER activity; the next line fails if the package
        // declares none.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Screens.shoot(splash, "splash");
        ShadowActivity shadowSplash = shadowOf(splash);
        // A one-element array lets the polling lambda hand out the intent it found, because
        // captured locals must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent out of the recorded queue, so the lambda stores
        // the first non-null one; a later call would not return it again.
        assertTrue("the splash hands over", Screens.waitFor(() -> (next[0] = shadowSplash.getNextStartedActivity()) != null, 20));
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());

        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class, next[0]).setup().get();
        // Advances the paused main looper by one second so posted and delayed work on the main
        // page runs before the visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_to_audio_card).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.creation_card_view).getVisibility());
        assertEquals(context.getString(R.string.audio_merge), ((TextView) main.findViewById(R.id.audio_merge_text_view)).getText().toString());
        Screens.shoot(main, "main_page");
    }

    @Test
    public void ticksQueuedBehindABusyMainThreadHandOverOnce() throws Exception {
        Device.install();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The sleep holds the looper thread itself, so 6.5 s pass with no posted work run.
        Thread.sleep(6500); // ticks up to the seventh arrive before the main thread runs any of their checks
        ShadowActivity shadowSplash = shadowOf(splash);
        Intent[] next = new Intent[1];
        assertTrue("the splash hands over", Screens.waitFor(() -> (next[0] = shadowSplash.getNextStartedActivity()) != null, 5));
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        // The condition never holds, so this spends the whole limit, giving any duplicate
        // hand-over that is still queued time to run; the result is ignored.
        Screens.waitFor(() -> false, 2);
        // Null means no second start was recorded after the first one was taken out above.
        assertNull("only once", shadowSplash.getNextStartedActivity());
    }
}
