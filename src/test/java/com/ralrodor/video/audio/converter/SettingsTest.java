/*
 * Tests SettingsActivity's six-row list and its language chip. rowsOf waits until the list is
 * bound with six children. text and click then address rows by adapter position: 1 rate us, 2
 * mail, 3 share, 4 version, 5 check update. The fixed 360x800 dp screen is what the six-child wait
 * relies on. The language test opens Settings from the main page for a result and checks both
 * screens against strings read from a Hindi configuration context.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ralrodor.video.audio.converter.activity.LauncherActivity;
import com.ralrodor.video.audio.converter.activity.SettingsActivity;
import host.Device;
import java.util.Locale;
import locale.LocaleHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Settings (issue 5): what each row sends, and a language change seen on Settings and on the main page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowsSendWhatTheySay() throws Exception {
        Device.install();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = rowsOf(settings);
        assertEquals(app.getString(R.string.version_capital), text(rows, 4, R.id.about_title));
        // The version row must show the versionName the package manager reports for the app
        // itself.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(rows, 4, R.id.about_description));

        for (int i : new int[]{1, 5}) { // rate us, check update
            assertEquals(app.getString(R.string.app_url), click(settings, rows, i).getDataString());
        }

        // The mail row wraps its message/rfc822 intent in EXTRA_INTENT, so the inner intent is the
        // one checked.
        Intent mail = click(settings, rows, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross line breaks. The screen part must read like "Screen: 720 X1280", with
        // two non-zero numbers and no space after X.
        assertTrue(body, body.contains("Model: " + Build.MODEL) && body.matches("(?s).*Screen: [1-9]\\d* X[1-9]\\d*.*"));

        // share, once an app can share text
        ComponentName sharer = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity with a default SEND text/plain filter gives the share row
        // something to resolve to. What is recorded is the plain ACTION_SEND, not a wrapper.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        Intent send = click(settings, rows, 3);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.recommend_message)));
    }

    @Test
    public void languageChangeRelabelsSettingsAndTheMainPage() throws Exception {
        Device.install();
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Expected strings come from the app's own resources under a Hindi locale, so the test
        // makes no assumption about the text itself.
        Configuration hi = new Configuration(app.getResources().getConfiguration());
        hi.setLocale(new Locale("hi"));
        Context hindi = app.createConfigurationContext(hi);

        main.findViewById(R.id.video_to_audio_menu_frame_layout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        RecyclerView rows = rowsOf(settings);
        rows.findViewById(R.id.hindi_chip).performClick();
        // Idling runs the work the chip click posted before the saved language and labels are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", LocaleHelper.getSavedLanguage(app));
        // An activity-wide lookup returns the first about_title in the view tree, which must be
        // the screen's title outside the list rows.
        assertEquals(hindi.getString(R.string.settings), ((TextView) settings.findViewById(R.id.about_title)).getText().toString());
        assertEquals(hindi.getString(R.string.rate_us_capital), text(rows, 1, R.id.about_title));

        settings.findViewById(R.id.back_frame_layout).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Handing RESULT_OK back to the main page must relabel its cards in Hindi.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertEquals(hindi.getString(R.string.video_to_audio_front_page),
                ((TextView) main.findViewById(R.id.video_to_audio_text_view)).getText().toString());
    }

    private static RecyclerView rowsOf(SettingsActivity settings) throws Exception {
        RecyclerView rows = settings.findViewById(R.id.about_recycler_view);
        // Both conditions matter: an adapter alone may not have laid out all six rows yet.
        assertTrue(Screens.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 6, 10));
        return rows;
    }

    private static String text(RecyclerView rows, int row, int id) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, which is why callers
        // get the list from rowsOf first.
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static Intent click(SettingsActivity settings, RecyclerView rows, int row) {
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.about_root_layout).performClick();
        // Idling runs whatever the click posted. getNextStartedActivity then takes the intent off
        // the record, or returns null if nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }
}
