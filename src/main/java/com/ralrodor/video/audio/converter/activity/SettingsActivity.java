/*
 * Runs the settings screen: a list of rows (language, rate, feedback, share, version, update) and
 * a single ad area. onCreate reads the saved language, finds the views and starts an Rx pipeline
 * that builds the rows on an IO thread; AdLoader observes the result on the main thread, binds the
 * list and chooses an ad. Its package-private fields are shared state written by AdLoader,
 * BannerAdListener and ItemClickListener. Both back paths return RESULT_OK only when the selected
 * language differs from the one at launch, and onDestroy cancels the pipeline and releases every
 * ad object it holds.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import app.media.adapters.LanguageAdapter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import locale.LocaleHelper;
import ads.NativeAdHolder;
import prefs.PreferenceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends BaseActivity {

    /**
     * Passed to LanguageAdapter when the rows are built, so it must be set before the pipeline
     * starts.
     */
    private SharedPreferences preferences;
    /**
     * Holds the list-building subscription so onDestroy can cancel it; the field is set to null
     * there.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Language saved when the screen opened; compared against selectedValue to decide the activity
     * result.
     */
    private String originalValue;

    private WeakReference<SettingsActivity> activityRef;
    RecyclerView recyclerView;
    LanguageAdapter adapter;
    TextView titleText;
    String selectedValue;
    FrameLayout adRootLayout;
    NativeAd nativeAd;
    /**
     * Cached native ad taken from the ads manager's holder; onDestroy only drops this reference.
     */
    NativeAd previousNativeAd;
    FrameLayout adFrameLayout;
    AdView bannerAdView;
    NativeAdHolder adHolder;
    TextView loadingAdText;
    NativeAdView nativeAdView;

    /**
     * Source that emits an empty string to start building the settings list.
     *
     * @return The observable emitting an empty string.
     */
    private Observable<String> emptySource() {
        // Emits once and then completes, which drives exactly one run of the map step and one
        // onComplete.
        return Observable.just("");
    }

    /**
     * Returns {@code true} if at least one Activity can handle the supplied Intent,
     * {@code false} otherwise.
     *
     * @param intent The Intent to check for available Activities to handle it.
     * @return {@code true} if at least one Activity can handle the supplied Intent,
     * {@code false} otherwise.
     */
    private boolean canHandleIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which is
        // what an implicit startActivity needs.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Fills the rows shown in the settings screen and creates the adapter.
     */
    private String buildSettingsItems(List<String> strings, List<String> descriptions,
                                               List<Integer> integers, String s) throws Exception {
        // The three lists are filled in step, so index i of each describes row i.
        // ItemClickListener depends on this order: 1 rate, 2 feedback, 3 share, 5 check update. If
        // anything throws, adapter stays null and AdLoader.onComplete skips binding it.
        try {
            strings.add(baseContext.getString(R.string.language));
            // The language row's description is the English string whatever language is saved.
            descriptions.add(baseContext.getString(R.string.english));
            integers.add(R.drawable.ic_language);

            strings.add(baseContext.getString(R.string.rate_us_capital));
            descriptions.add(baseContext.getString(R.string.rate_us_small));
            integers.add(R.drawable.ic_rateus);

            strings.add(baseContext.getString(R.string.feedback_capital));
            descriptions.add(baseContext.getString(R.string.feed_back_small));
            integers.add(R.drawable.ic_feedback);

            strings.add(baseContext.getString(R.string.share_capital));
            descriptions.add(baseContext.getString(R.string.share_description));
            integers.add(R.drawable.ic_share);

            strings.add(baseContext.getString(R.string.version_capital));
            descriptions.add("1.14");
            integers.add(R.drawable.ic_version);

            strings.add(baseContext.getString(R.string.check_update_capital));
            descriptions.add(baseContext.getString(R.string.check_update_small));
            integers.add(R.drawable.ic_update);

            // This runs on the IO scheduler thread. AdLoader.onComplete reads adapter on the main thread
            // only after the result is observed there.
            adapter = new LanguageAdapter(baseContext, preferences, strings, descriptions, integers);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the input unchanged; the list is delivered through the adapter field, not
        // through the stream.
        return s;
    }


    /**
     * Triggered when the user clicks the back button.
     *
     * @param view The back button.
     */
    private void onBackButtonClicked(View view) {
        // If either value is null no result is set, so the caller gets RESULT_CANCELED.
        if (selectedValue != null && originalValue != null && !selectedValue.equals(originalValue)) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Opens the app_url string as a VIEW intent. When no app can handle it, a toast is shown in
     * the current language through baseContext.
     */
    final void openAppStore() {
        try {
            Uri uri = Uri.parse(getString(R.string.app_url));
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    baseContext.getString(R.string.unable_to_find_app_to_open), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void sendFeedbackEmail() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // API 30 and later read real metrics from the activity's display, which include system
            // bars. requireNonNull throws if there is no display; that is caught below, without a
            // toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Objects.requireNonNull(getDisplay()).getRealMetrics(displayMetrics);
            } else {
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }

            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            // The body lists device details line by line. For example, a width of 1080 and a
            // height of 2340 end it with "\n Screen: 1080 X2340".
            String body = "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")";
            body = body + "\n OS: " + Build.VERSION.RELEASE;
            body = body + "\n Device: " + Build.DEVICE;
            body = body + "\n Screen: " + width + " X" + height;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to email-capable apps.
            // ActivityNotFoundException leads to the no-email-clients toast.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    "support@feedback.example"
            });
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, baseContext.getString(R.string.send_feedback)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    baseContext.getString(R.string.no_email_clients), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, baseContext.getString(R.string.app_name) + " - "
                    + baseContext.getString(R.string.recommend_message) + " - "
                    + "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            // Here the handler is checked beforehand rather than caught; with no receiver, a toast
            // is shown instead.
            if (canHandleIntent(sendIntent))
                startActivity(sendIntent);
            else {
                Toast.makeText(getApplicationContext(),
                        baseContext.getString(R.string.no_app_available), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates ad_unified, fills it through the ads manager and makes it the frame's only child.
     * nativeAdView is overwritten on each call and destroyed in onDestroy.
     */
    final void showNativeAd(NativeAd nativeAd) {
        try {
            @SuppressLint("InflateParams") View view = getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);

            nativeAdView = view.findViewById(R.id.ad);
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView,
                    true);

            adFrameLayout.removeAllViews();
            adFrameLayout.addView(view);
            adFrameLayout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the back button.
        if (selectedValue != null && originalValue != null && !selectedValue.equals(originalValue)) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first because buildSettingsItems passes them to the adapter.
        preferences = PreferenceHelper.getPreferences(getApplicationContext());

        activityRef = new WeakReference<>(this);

        setContentView(R.layout.activity_about);

        try {
            originalValue = LocaleHelper.getSavedLanguage(getApplicationContext());
            // Both start equal, so closing the screen sets no result unless a language change
            // updates selectedValue.
            selectedValue = originalValue;
            recyclerView = findViewById(R.id.about_recycler_view);
            adFrameLayout = findViewById(R.id.ad_frame_layout);
            titleText = findViewById(R.id.about_title);
            titleText.setText(baseContext.getString(R.string.settings));


            // Captured by the map lambda and filled on the IO thread; they are not touched again
            // until the adapter exists.
            List<String> strings = new ArrayList<>();
            List<String> descriptions = new ArrayList<>();
            List<Integer> integers = new ArrayList<>();

            // subscribeWith returns the AdLoader, itself a Disposable, so disposing before
            // completion cancels the build and onComplete never runs.
            disposables.add(emptySource().map(s -> buildSettingsItems(strings, descriptions,
                            integers, s))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new AdLoader(this))
            );

            FrameLayout frameLayout = findViewById(R.id.back_frame_layout);
            frameLayout.setOnClickListener(v -> onBackButtonClicked(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (disposables != null) {
                // clear disposes the pending subscription; dispose then closes the container.
                disposables.clear();
                disposables.dispose();
                disposables = null;
            }

            if (adHolder != null) {
                adHolder = null;
            }

            if (previousNativeAd != null) {
                previousNativeAd = null;
            }

            if (nativeAdView != null) {
                // The view is destroyed before the ad it displays.
                nativeAdView.destroy();
                nativeAdView = null;
            }

            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }

            if (adFrameLayout != null) {
                // Detaches any banner or native views before the banner is destroyed below.
                adFrameLayout.removeAllViews();
            }

            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }

            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
