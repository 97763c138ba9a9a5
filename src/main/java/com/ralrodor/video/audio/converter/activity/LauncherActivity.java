/*
 * Builds the app's home screen: each card opens one feature screen, the back key hands off to an
 * exit screen, and a native ad is shown in a popup container. The video-to-audio, audio-edit,
 * audio-merge and creations cards go through PermissionUtils.runWithPermission and usually an
 * interstitial first. pendingAction remembers which of these four cards was tapped, so
 * onRequestPermissionsResult can open the same screen once the permission flow returns. The
 * creations card first checks three output folders on an IO thread; folderIndex carries the first
 * non-empty folder from that check to the main-thread navigation. Ad consent is checked at the end
 * of onCreate, and the popup ad is reloaded once consent first allows ads.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import utils.StorageUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;
import com.ralrodor.video.audio.converter.custom_galry_multiple.GalleryActivity;
import com.ralrodor.video.audio.converter.exitpage.ExitActivity;
import com.ralrodor.video.audio.converter.mp3cutter.Mp3CutterActivity;
import com.ralrodor.video.audio.converter.videotoaudiocreations.CreationsActivity;

import app.res.NetworkUtils;
import consent.ConsentManager;
import graphics.DrawableUtils;
import permissions.PermissionUtils;
import prefs.PreferenceHelper;
import ads.NativeAdHolder;

import java.io.File;

public class LauncherActivity extends BaseActivity {

    /**
     * Full-screen overlay that stays visible while consent is gathered and is hidden once the
     * consent callback arrives or when ads are already allowed.
     */
    private FrameLayout blockerLayout;

    /**
     * Holds the creations-folder subscription so onDestroy can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Cached ad wrapper from the ads manager; set only in loadAdsIfAllowed and used to fetch a
     * reusable NativeAd.
     */
    private NativeAdHolder adHolder;
    /**
     * View inside the inflated ad layout that the ads manager fills; onDestroy destroys it.
     */
    private NativeAdView nativeAdView;
    /**
     * The ad currently shown. It may come from the cache or from a fresh load, and
     * showAdInContainer reads this field rather than taking the ad as a parameter.
     */
    private NativeAd nativeAd;
    /**
     * Root of the inflated ad layout that is placed into popupAdContainer.
     */
    private View adView;

    /**
     * Placeholder that holds the native ad; hidden when no network is available to load one.
     */
    private FrameLayout popupAdContainer;

    /**
     * Home-screen labels, looked up once in onCreate and refilled by updateLabels.
     */
    private TextView loadingTextView;
    private TextView videoToAudioTextView;
    private TextView audioEditTextView;
    private TextView audioMergeTextView;
    private TextView creationsTextView;
    private TextView shareTextView;
    private TextView moreAppsTextView;

    /**
     * Which card started the permission flow: 1 video-to-audio gallery, 2 MP3 cutter, 3 music
     * list, 4 creations. It stays 0 until a card is tapped, and with 0 the permission callbacks
     * open nothing.
     */
    private int pendingAction;

    /**
     * Tab to open in the creations screen: 0 video-to-audio folder, 1 audio-edit folder, 2
     * audio-merge folder. Written by checkExistingFolders on the IO thread and read when the
     * creations intent is built.
     */
    private int folderIndex;

    /**
     * Sets up the screen in a fixed order: views are looked up before updateLabels and the consent
     * check use them, and the whole body is in one try, so a failure at any step skips every step
     * after it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionUtils.setupToolbar(this, baseContext.getString(com.ralrodor.video.audio.converter.R.string.app_name));

        setContentView(R.layout.activity_main_page);

        try {

            setupBannerAd();

            blockerLayout = findViewById(R.id.blocker_layout);

            // Ensure creations folder exists
            File folder;
            // On scoped storage the folder path is built relative to the Music directory name
            // rather than the public external directory. The mkdirs result is not checked, so a
            // folder that cannot be created is not reported.
            if (StorageUtils.isScopedStorage()) {
                folder = new File(
                        Environment.DIRECTORY_MUSIC, baseContext.getString(R.string.app_creations_folder_name2)
                );

            } else {
                folder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                        baseContext.getString(R.string.app_creations_folder_name2)
                );
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }

            loadingTextView = findViewById(R.id.loading_text_view);
            videoToAudioTextView = findViewById(R.id.video_to_audio_text_view);
            audioEditTextView = findViewById(R.id.audio_edit_text_view);
            audioMergeTextView = findViewById(R.id.audio_merge_text_view);
            creationsTextView = findViewById(R.id.creations_text_view);
            shareTextView = findViewById(R.id.share_text_view);
            moreAppsTextView = findViewById(R.id.apps_from_ralrodor_text_view);
            // Must come after the text views above are found; otherwise updateLabels throws,
            // catches the exception and leaves the labels empty.
            updateLabels();

            // Runs before the consent check, so a cached or freshly requested ad is tried right
            // away. checkConsentAndBlock may call this again later.
            loadAdsIfAllowed();

            CardView videoToAudio = findViewById(R.id.video_to_audio_card);
            CardView audioEditor = findViewById(R.id.audio_editor_card);
            CardView audioCreations = findViewById(R.id.creation_card_view);
            CardView audioMerge = findViewById(R.id.audio_merge_card_view);
            CardView shareApp = findViewById(R.id.share_card);

            // The four feature cards each record pendingAction before asking for permission. The
            // share card starts the share chooser directly.
            videoToAudio.setOnClickListener(this::onVideoToAudioClick);

            audioEditor.setOnClickListener(this::onAudioEditClick);

            audioMerge.setOnClickListener(this::onAudioMergeClick);

            audioCreations.setOnClickListener(this::onCreationsClick);

            shareApp.setOnClickListener(this::shareApp);

            FrameLayout settingsLayout = findViewById(R.id.video_to_audio_menu_frame_layout);
            settingsLayout.setOnClickListener(this::onSettingsClick);

            // Other apps - click listeners
            ImageView ad1 = findViewById(R.id.ad_image_1);
            ImageView ad2 = findViewById(R.id.ad_image_2);
            ImageView ad3 = findViewById(R.id.ad_image_3);
            ImageView ad4 = findViewById(R.id.ad_image_4);
            ImageView ad5 = findViewById(R.id.ad_image_5);
            ImageView ad6 = findViewById(R.id.ad_image_6);

            // Each image opens a fixed store listing through ACTION_VIEW.
            ad1.setOnClickListener(this::openPdfConverterStore);
            ad2.setOnClickListener(this::openScreenCaptureStore);
            ad3.setOnClickListener(this::openFireworksStore);
            ad4.setOnClickListener(this::openPhotoCollageStore);
            ad5.setOnClickListener(this::openPhotoFramesStore);
            ad6.setOnClickListener(this::openPhotoEditorStore);

            System.out.println("AAAA aaaa");

            // Gather ad consent; once ads may be requested, mark can_request_ads and load ads
            checkConsentAndBlock();


        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 40 comes from the exit screen started in onBackPressed and finishes this screen
     * whatever its result code. 1089 comes from settings and only refreshes the labels when it
     * returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 40) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (requestCode == 1089 && resultCode == RESULT_OK) {
            updateLabels();
        }
    }

    /**
     * super is not called, so back does not close this screen directly; it closes only when the
     * exit screen returns with request code 40. The session flag is set after the exit screen is
     * launched.
     */
    @Override
    public void onBackPressed() {
        final Intent exitApp = new Intent(getApplicationContext(), ExitActivity.class);
        startActivityForResult(exitApp, 40);

        VideoToAudioApplication.getInstance().getAdsManager().setShownInSession(true);
    }

    /**
     * Releases the shown ad and its view, then the shared native-ad cache. Each step is guarded by
     * null checks and one catch, so a failure in one release skips the releases after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            // nativeAd came from adHolder, so only the reference is dropped here. The ad itself
            // is destroyed below.
            if (adHolder != null) adHolder = null;

            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }

            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }

            VideoToAudioApplication.getInstance().getAdsManager().releaseNativeAds();

            // A folder check still running opens nothing once the screen is gone.
            disposables.dispose();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the anchored adaptive banner size from the screen width in dp and hands it to the
     * ads manager. For example, a width of 1080 px at density 2.75 gives 392.7, which the int cast
     * cuts to 392.
     */
    private void setupBannerAd() {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float density = outMetrics.density;
        final float adWidthPixels = outMetrics.widthPixels;
        final int adWidth = (int) (adWidthPixels / density);
        final AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getApplicationContext(), adWidth
        );

        VideoToAudioApplication.getInstance().getAdsManager().setAdSize(adSize);
    }

    /**
     * Records action 1 so that, if the permission helper needs to ask, the permission result can
     * still open the gallery; on the direct path an interstitial comes first.
     */
    private void onVideoToAudioClick(View view) {
        pendingAction = 1;

        PermissionUtils.runWithPermission(this, () -> {

            showGalleryWithAd();

        });
    }

    private void showGalleryWithAd() {
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> openGallery(), 1);
    }

    /**
     * Same pattern as the video-to-audio card, with action 2 leading to the MP3 cutter.
     */
    private void onAudioEditClick(View view) {
        pendingAction = 2;

        PermissionUtils.runWithPermission(this, () -> {

            openMp3CutterWithAd();

        });
    }

    /**
     * Action 3 leads to the music list; unlike the other cards, a failure while starting the
     * permission flow is caught here.
     */
    private void onAudioMergeClick(View view) {
        try {
            pendingAction = 3;

            PermissionUtils.runWithPermission(this, () -> {
              openMusicListWithAd();

            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Uses request code 1089 so onActivityResult can reload the labels after settings returns with
     * RESULT_OK.
     */
    private void onSettingsClick(View view) {
        final Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivityForResult(settings, 1089);
    }

    /**
     * Action 4; on the direct path the creations flow first checks for existing output before
     * opening the screen.
     */
    private void onCreationsClick(View view) {
        pendingAction = 4;

        PermissionUtils.runWithPermission(this, () -> {

            launchCreationsFlow();

        });
    }

    /**
     * Shares plain text made by joining the prefix and the app link with nothing in between, so
     * any separator must be part of the prefix string. The chooser is titled with this activity's
     * title.
     */
    private void shareApp(View view) {
        try {
            String shareSubject = baseContext.getString(R.string.share_app);
            String shareTextPrefix = baseContext.getString(R.string.share_text_prefix);
            String appUrl = baseContext.getString(R.string.app_url);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextPrefix + appUrl);
            
            startActivity(Intent.createChooser(shareIntent, getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs checkExistingFolders on the IO scheduler and handles its boolean on the main thread.
     * True means some output folder has files: an interstitial is shown, then the creations screen
     * opens with show_banner true. False opens it at once with show_banner false.
     */
    private void launchCreationsFlow() {
        disposables.add(emitStartSignal()
                // Check the creations folders, then navigate with the result
                .map(e -> checkExistingFolders(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    // Used only after the interstitial; folderIndex is read when the callback
                    // runs, not when the subscription was made.
                    private void openCreations() {
                        try {
                            final Intent intent = new Intent(getApplicationContext(), CreationsActivity.class);
                            intent.putExtra("show_banner", true);
                            intent.putExtra("show_fragment", folderIndex);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onNext(final Boolean showBanner) {

                        // When no folder has files, folderIndex is still 0 from the reset in
                        // checkExistingFolders, so the first tab is requested.
                        if (showBanner) {
                            VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> openCreations(), 1);
                        } else {
                            try {
                                final Intent intent = new Intent(getApplicationContext(), CreationsActivity.class);
                                intent.putExtra("show_banner", false);
                                intent.putExtra("show_fragment", folderIndex);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error from the folder check is handled inside checkExistingFolders,
                        // which returns false, so this path is reached only if the chain itself
                        // fails.
                        e.printStackTrace();                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }

    /**
     * Emits one item only to start the chain; its value is not read by checkExistingFolders.
     */
    private Observable<String> emitStartSignal() {
        return Observable.just("");
    }

    /**
     * Checks the video-to-audio, audio-edit and audio-merge folders in that order and stops at the
     * first one with content, setting folderIndex to 0, 1 or 2 and returning true. For example, an
     * empty video-to-audio folder and an audio-edit folder with 3 entries give folderIndex 1 and
     * true. If no folder has content, or an exception is thrown, it returns false with folderIndex
     * 0.
     */
    private boolean checkExistingFolders(String event) {
        try {

            folderIndex = 0;

            // From Android 11 on, content is counted through MediaStore rows whose bucket display
            // name equals the folder name. Older versions list the folder on disk instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                String selection = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME + "=? ";

                String[] selectionArgsPart1 = {getString(R.string.video_to_audio_folder_name)};
                // The sort order and projection do not change the result; only the row count is
                // used.
                String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

                String[] projection = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                };

                Cursor cursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgsPart1,
                        sortOrder
                );
                // A null cursor is treated like an empty folder and the next folder is tried. The
                // cursor is closed on both the found and the empty path.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        folderIndex = 0;
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }

                // Second folder, checked only when the first had no rows.
                String[] selectionArgsPart2 = {getString(R.string.audio_edit_folder_name)};
                projection = new String[]{
                        android.provider.MediaStore.Video.Media._ID,
                        android.provider.MediaStore.Video.Media.TITLE,
                        android.provider.MediaStore.Video.Media.ARTIST,
                        android.provider.MediaStore.Video.Media.SIZE,
                        android.provider.MediaStore.Video.Media.DURATION,
                };

                cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgsPart2,
                        sortOrder
                );
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        folderIndex = 1;
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }

                // Last folder; if it is empty too, control falls through to return false.
                String[] selectionArgsPart3 = {getString(R.string.audio_merge_folder_name)};
                projection = new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                };

                cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgsPart3,
                        sortOrder
                );
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        folderIndex = 2;
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }

            } else {
                // Before Android 11 the folder is Music/audio/<folder name> under public external
                // storage. listFiles returns null when the path cannot be listed, and any entry,
                // including a subfolder, counts as content.
                String folderToFetch2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/audio/"+ getString(R.string.video_to_audio_folder_name);
                File file2 = new File(folderToFetch2);
                if (file2.isDirectory()) {
                    File[] audioFiles = file2.listFiles();
                    if (audioFiles != null && audioFiles.length > 0) {
                        folderIndex = 0;
                        return true;
                    }
                }

                // Same check for the audio-edit folder, reached only when the first folder was
                // missing or empty.
                String folderToFetch = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/audio/"+ getString(R.string.audio_edit_folder_name);
                File file = new File(folderToFetch);
                if (file.isDirectory()) {
                    File[] audioFiles = file.listFiles();
                    if (audioFiles != null && audioFiles.length > 0) {
                        folderIndex = 1;
                        return true;
                    }
                }

                // Same check for the audio-merge folder.
                String folderToFetch3 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/audio/"+ getString(R.string.audio_merge_folder_name);
                File file3 = new File(folderToFetch3);
                if (file3.isDirectory()) {
                    File[] audioFiles = file3.listFiles();
                    if (audioFiles != null && audioFiles.length > 0) {
                        folderIndex = 2;
                        return true;
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shows an interstitial through the ads manager, which then runs the callback that opens the
     * screen.
     */
    private void openMusicListWithAd() {
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> openMusicList(), 1);
    }

    private void openMp3CutterWithAd() {
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> openMp3Cutter(), 1);
    }

    /**
     * Opened only through the interstitial callback or the permission result, not directly from
     * the card.
     */
    private void openMusicList() {

        final Intent intent = new Intent(getApplicationContext(), MusicListActivity.class);
        startActivity(intent);

    }

    private void openMp3Cutter() {

        final Intent intent = new Intent(getApplicationContext(), Mp3CutterActivity.class);
        startActivity(intent);

    }

    /**
     * A cached native ad is reused only while isRecentAdsCall(4.0, adCommonTime) holds. Otherwise
     * the cache is cleared and a new ad is requested. adCommonTime reads 0 when it was never
     * stored.
     */
    private void loadAdsIfAllowed() {
        try {

            // Looked up on every call because the consent callback may call this method again.
            // loadNativeAd needs it to be set before it runs.
            popupAdContainer = findViewById(R.id.popup_ad_placeholder);

            adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
            if (adHolder != null) {
                this.nativeAd = adHolder.getNativeAd();
            }

            if (this.nativeAd != null) {
                SharedPreferences adSettingsPrefs = getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                long adTime = adSettingsPrefs.getLong("adCommonTime", 0L);

                // Only in the reuse branch is a layout inflated here; in the other branches,
                // inflation happens in showNativeAd when the new ad arrives.
                if (VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0, adTime)) {
                    adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    nativeAdView = adView.findViewById(R.id.ad);

                    showAdInContainer(adView, popupAdContainer);
                } else {
                    // Cleared before the cache is released so the field does not keep a reference
                    // to the dropped ad.
                    this.nativeAd = null;

                    // Drop the cached ad and load a fresh one
                    VideoToAudioApplication.getInstance().getAdsManager().releaseCommonNativeAd();

                    loadNativeAd();
                }

            } else {
                loadNativeAd();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network, the ad container is hidden and no request is made. Otherwise the ad is
     * loaded under the unified native ad unit id, and the result arrives later in showNativeAd.
     */
    private void loadNativeAd() {

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(baseContext.getString(R.string.unified_native_ad), nativeAd -> showNativeAd(nativeAd));

        } else {
            popupAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * If the screen is closing or being recreated when the ad arrives, the ad is destroyed at once
     * so nothing holds an ad that no view shows.
     */
    private void showNativeAd(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }

            // Must be set before showAdInContainer, which fills the view from this field; keeping
            // it here also lets onDestroy release it.
            this.nativeAd = nativeAd;

            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);

            showAdInContainer(adView, popupAdContainer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeAllViews runs first so a second load, for example after consent, replaces the earlier
     * ad instead of stacking a second one.
     */
    private void showAdInContainer(View adView, FrameLayout adContainer) {
        try {

            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);

            adContainer.removeAllViews();
            adContainer.addView(adView);
            adContainer.invalidate();

        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The helper decides which callback runs. Both granted and denied open the screen for
     * pendingAction directly, with no interstitial. Case 4 starts the creations screen without the
     * show_banner and show_fragment extras that launchCreationsFlow adds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handlePermissionResult(this, requestCode, permissions, grantResults, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                try {
                    switch (pendingAction) {
                        case 1:
                            openGallery();
                            break;
                        case 2:
                            Intent intent2 = new Intent(getApplicationContext(), Mp3CutterActivity.class);
                            startActivity(intent2);
                            break;
                        case 3:
                            Intent intent3 = new Intent(getApplicationContext(), MusicListActivity.class);
                            startActivity(intent3);
                            break;
                        case 4:
                            Intent intent4 = new Intent(getApplicationContext(), CreationsActivity.class);
                            startActivity(intent4);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenied() {
                try {
                    switch (pendingAction) {
                        case 1:
                            openGallery();
                            break;
                        case 2:
                            Intent intent2 = new Intent(getApplicationContext(), Mp3CutterActivity.class);
                            startActivity(intent2);
                            break;
                        case 3:
                            Intent intent3 = new Intent(getApplicationContext(), MusicListActivity.class);
                            startActivity(intent3);
                            break;
                        case 4:
                            Intent intent4 = new Intent(getApplicationContext(), CreationsActivity.class);
                            startActivity(intent4);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // No action is taken for a rationale or other result, so the tapped feature does not
            // open in those cases.
            @Override
            public void onRationale() {

            }

            @Override
            public void onOther(PermissionUtils.PermissionItem item) {

            }
        });
    }

    /**
     * Shared by the interstitial path and both permission outcomes; a launch failure is only
     * logged.
     */
    private void openGallery() {

        try {
            final Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reads every label again from baseContext so text that resolves differently after settings is
     * shown. One failing view stops the labels after it.
     */
    private void updateLabels() {
        try {
            loadingTextView.setText(baseContext.getString(R.string.loading_ad));
            videoToAudioTextView.setText(baseContext.getString(R.string.video_to_audio_front_page));
            audioEditTextView.setText(baseContext.getString(R.string.audio_edit));
            audioMergeTextView.setText(baseContext.getString(R.string.audio_merge));
            creationsTextView.setText(baseContext.getString(R.string.creations));
            shareTextView.setText(baseContext.getString(R.string.share));
            moreAppsTextView.setText(baseContext.getString(R.string.ads_from_ralrodor));
        } catch (final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When no app can handle the store link, ActivityNotFoundException shows a short no-app-found
     * toast; any other failure is only logged.
     */
    private void openPdfConverterStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.pdf.converter");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same store-link pattern as the PDF converter handler, for a different listing.
     */
    private void openScreenCaptureStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.screen.shot.capture");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same store-link pattern, for another listing.
     */
    private void openFireworksStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.newyear.fireworks");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same store-link pattern, for another listing.
     */
    private void openPhotoCollageStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photo.collage.grid.pic.maker");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same store-link pattern, for another listing.
     */
    private void openPhotoFramesStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.love_photoframes");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same store-link pattern, for the last listing.
     */
    private void openPhotoEditorStore(View view) {
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.name.photo.editor");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), baseContext.getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether ads may be requested; if not, blocks the screen while consent is gathered,
     * then marks can_request_ads and loads ads once they are allowed.
     */
    private void checkConsentAndBlock() {
        // When ads are already allowed, the blocker is just hidden. initAds is not called here,
        // and no flag is stored.
        try {
            System.out.println("AAAA req " + VideoToAudioApplication.getInstance().getConsentManager().canRequestAds());
            if (!VideoToAudioApplication.getInstance().getConsentManager().canRequestAds()) {
                // Show blocking progress bar
                System.out.println("AAAA 1111");
                blockerLayout.setVisibility(View.VISIBLE);
                ProgressBar pb = findViewById(R.id.block_progress_bar);
                Drawable drawable = pb.getIndeterminateDrawable();
                // Tints the spinner white so it shows against the blocker.
                DrawableUtils.tintDrawable(drawable, getResources().getColor(R.color.White));
                VideoToAudioApplication.getInstance().getConsentManager().gatherConsent(this, new ConsentManager.ConsentCallback() {
                    @Override
                    public void onConsentUpdated(app.consent.FormError formError) {
                        // The blocker is hidden on every callback, including one with a form
                        // error; the error itself is not inspected.
                        blockerLayout.setVisibility(View.GONE);

                        if (VideoToAudioApplication.getInstance().getConsentManager().canRequestAds()) {
                            SharedPreferences prefs = PreferenceHelper.getPreferences(getApplicationContext());
                            // The stored flag makes initAds and the ad reload run only once,
                            // on the first callback that finds ads allowed. Later callbacks with
                            // the flag already true reload nothing.
                            if (!prefs.getBoolean("can_request_ads", false)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("can_request_ads", true);
                                editor.apply();
                                VideoToAudioApplication.getInstance().getAdsManager().initAds();
                                // Load ads now that they may be requested
                                loadAdsIfAllowed();

                            }
                        }
                    }
                });
            } else {
                blockerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
