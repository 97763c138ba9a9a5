/*
 * Checks the exit page that the launcher's back press opens for a result. With no usable cached
 * app list, the page finishes at once with RESULT_OK, and the launcher finishes when it gets that
 * result back. With six cached apps, it stays open, shows each title and icon, opens an app's
 * link, and finishes with RESULT_OK from the exit button or RESULT_CANCELED from rate us. saveAds
 * writes the cache through the page's own static saveAdsAsync and waits for
 * AdsCacheFiles.jsonSaved. A page must be created once before saveAds, so the cache paths it uses
 * are set first.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.exitpage.AdsCacheFiles;
import com.ralrodor.video.audio.converter.exitpage.ExitActivity;
import host.Device;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The exit page (issue 6): closes at once without cached "more apps", else shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitPageTest {

    @Test
    public void withoutCachedAppsBackLeavesTheApp() throws Exception {
        Device.install();
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        main.onBackPressed();
        // The back press is recorded as a started-for-result intent. The page is built from that
        // same intent, and the same intent goes back through receiveResult, so the launcher can
        // match the result to its request.
        ShadowActivity.IntentForResult exit = shadowOf(main).getNextStartedActivityForResult();
        ExitActivity page = Robolectric.buildActivity(ExitActivity.class, exit.intent).create().get();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // RESULT_OK handed back to the launcher is what makes it finish.
        shadowOf(main).receiveResult(exit.intent, Activity.RESULT_OK, null);
        assertTrue("the main page finishes", main.isFinishing());

        saveAds(false, link(0)); // a cache whose icon files are missing counts as none
        // The cache file now exists, but the localUrl of each entry points at an icon file that
        // was never written.
        ExitActivity noIcons = Robolectric.buildActivity(ExitActivity.class, exit.intent).create().get();
        assertTrue(noIcons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(noIcons).getResultCode());
    }

    @Test
    public void cachedAppsAreShownAndOpened() throws Exception {
        Device.install();
        Robolectric.buildActivity(ExitActivity.class).create(); // no cache yet: sets the cache paths, closes
        // This runs after the create above, so AdsCacheFiles.closeFilePrefix already points at the
        // page's cache folder.
        saveAds(true, link(0));

        // setup() drives the page to resumed, unlike the bare create() used where the page is
        // expected to close at once.
        ExitActivity page = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertFalse(page.isFinishing());
        // Slot ids are numbered from 1, so app index i is checked against app_title_(i+1) and
        // app_image_(i+1).
        for (int i = 0; i < 6; i++) {
            assertEquals("App " + i, ((TextView) slot(page, "app_title_", i)).getText().toString());
            Bitmap icon = ((BitmapDrawable) ((ImageView) slot(page, "app_image_", i)).getDrawable()).getBitmap();
            // Each icon was filled with one flat colour whose red channel is 40*i (i = 3 gives
            // rgb(120,120,200)), so any inside pixel such as (4,4) identifies which file landed in
            // the slot.
            assertEquals("icon " + i, colour(i), icon.getPixel(4, 4));
        }
        // The third image (i = 2) must open link(2) as the data of the started intent.
        slot(page, "app_image_", 2).performClick();
        assertEquals(link(2), shadowOf(page).getNextStartedActivity().getDataString());

        page.findViewById(R.id.exit).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // A fresh page from the same cache, used to show that rate us finishes with a different
        // result code than the exit button.
        ExitActivity stay = Robolectric.buildActivity(ExitActivity.class).setup().get();
        stay.findViewById(R.id.rate_us).performClick();
        assertTrue(stay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stay).getResultCode());
    }

    @Test
    public void shortOrUnhandledAppLinksKeepThePageOpen() throws Exception {
        Device.install();
        Robolectric.buildActivity(ExitActivity.class).create();
        saveAds(true, "https://a.example"); // the first app's link is under 20 characters

        // A bad first link does not hide the list, since app 0 is still titled.
        ExitActivity page = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertFalse(page.isFinishing());
        assertEquals("App 0", ((TextView) slot(page, "app_title_", 0)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles the link
        // Slot 3 holds a normal link, but with no activity able to take it the click must leave
        // the page open rather than finish.
        slot(page, "app_image_", 2).performClick();
        assertFalse(page.isFinishing());
    }

    /** Six apps cached through the page's own saveAdsAsync; their icons as close_N.png when asked. */
    private static void saveAds(boolean withIcons, String firstLink) throws Exception {
        // ExitAd is found by name in ExitActivity's package and built through its declared
        // no-argument constructor, which is made accessible first.
        Constructor<?> make = Class.forName(ExitActivity.class.getPackage().getName() + ".ExitAd").getDeclaredConstructor();
        make.setAccessible(true);
        ArrayList<Object> ads = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // The icon path is built even when no icon is written, so localUrl always names
            // close_i.png and the page can find it missing.
            File icon = new File(AdsCacheFiles.closeFilePrefix + i + ".png");
            if (withIcons) {
                // The parent folder is created first, since FileOutputStream will not create
                // missing folders.
                icon.getParentFile().mkdirs();
                Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(colour(i));
                try (FileOutputStream out = new FileOutputStream(icon)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            Object ad = make.newInstance();
            // Each pair names a declared field of ExitAd and the string it is given. A field name
            // that ExitAd lacks throws NoSuchFieldException. Only app 0 takes firstLink.
            String[][] fields = {{"appName", "App " + i}, {"appLink", i == 0 ? firstLink : link(i)}, {"appIcon", "https://ads.example/" + i + ".png"},
                    {"localUrl", icon.getPath()}};
            for (String[] f : fields) {
                Field field = ad.getClass().getDeclaredField(f[0]);
                field.setAccessible(true);
                field.set(ad, f[1]);
            }
            ads.add(ad);
        }
        // The flag is cleared before the save so that the wait below cannot pass on a true left by
        // an earlier save.
        AdsCacheFiles.jsonSaved = false;
        // getMethod finds only public methods, and the null receiver requires saveAdsAsync to be
        // static.
        ExitActivity.class.getMethod("saveAdsAsync", ArrayList.class).invoke(null, ads);
        assertTrue("the cache is written", Screens.waitFor(() -> AdsCacheFiles.jsonSaved, 5));
    }

    private static View slot(ExitActivity page, String view, int i) {
        // The id is resolved by its resource name at run time, so ("app_title_", 0) looks up
        // app_title_1.
        return page.findViewById(page.getResources().getIdentifier(view + (i + 1), "id", page.getPackageName()));
    }

    private static String link(int i) {
        // Each index gives a distinct store-page link ending in its own number.
        return "https://play.google.com/store/apps/details?id=com.example.app" + i;
    }

    private static int colour(int i) {
        // Red steps by 40 per index (0 to 200 for six apps), while green and blue stay fixed.
        return Color.rgb(40 * i, 120, 200);
    }
}
