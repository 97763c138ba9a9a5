/*
 * Shows the user's converted audio files in a list and lets them set one as the ringtone,
 * notification or alarm sound, assign it to a contact, share it or delete it. Creating the view
 * starts an RxJava chain that fills musicList on the I/O scheduler through MusicViewModel. Back on
 * the main thread it builds the adapter, a ringtone bottom sheet and a delete bottom sheet, which
 * may hold a native ad. The adapter reports taps through the MusicActionListener callbacks, and
 * each of these first stores the tapped item in currentMusic, the shared state that the later
 * steps read. Steps that need the user's consent, the write-settings permission and the system
 * delete request, finish in onActivityResult, which is routed by request code.
 */
package com.ralrodor.video.audio.converter.videotoaudiocreations;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.ContactsActivity;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;
import com.ralrodor.video.audio.converter.model.Music;

import viewmodel.MusicViewModel;
import viewmodel.ViewModelArgs;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.res.MediaScanner;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.media.adapters.MusicAdapter;

import io.reactivex.rxjava3.observers.DisposableObserver;

import io.reactivex.rxjava3.schedulers.Schedulers;

import ads.NativeAdHolder;

import interstitial.InterstitialHelper;

import storage.DeleteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Registered as the adapter's listener only when the list loads with items, so the three action
 * callbacks below cannot fire for an empty list.
 */
public class CreationsFragment extends Fragment implements MusicAdapter.MusicActionListener {

    private RecyclerView songsRecyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * The adapter is constructed with this same list object, so the loader's clear and addAll and
     * the removals after a delete act on the data the adapter shows. Every removal here is
     * followed by notify calls so that the view stays in step.
     */
    private final List<Music> musicList = new ArrayList<>();
    private MusicAdapter musicAdapter;
    /**
     * Counts runs of the interstitial callback for one contact request. applyRingtoneSelection
     * resets it to 0, and onContactTapped acts only when it reaches 1.
     */
    private int tapCount;
    private RadioButton alarmRingtoneRadio;
    private RadioButton defaultRingtoneRadio;
    private RadioButton notificationRingtoneRadio;
    private RadioButton contactRingtoneRadio;
    /**
     * The item the user last acted on, set by onSetRingtone, onShare and onDelete. It is null
     * until one of them runs, so getCurrentMusicUri and both sheets' actions depend on that order.
     */
    private Music currentMusic;
    /**
     * Built once in onComplete, only when the loaded list is non-empty, then reused for every
     * item. Both stay null otherwise.
     */
    private BottomSheetDialog ringtoneDialog;
    private BottomSheetDialog deleteDialog;
    /**
     * References to the native ad taken from the application's ads manager and to the view it is
     * rendered into. onDestroy destroys only the view and just drops the two references.
     */
    private NativeAdHolder adHolder;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    /**
     * The ringtone sheet's confirm button. Its click listener is set in showRingtoneDialog each
     * time the sheet is shown, not when the sheet is built.
     */
    private CardView setCard;
    /**
     * Holds the list-loading subscription. onDestroy disposes it and sets the field to null, so a
     * repeated call skips that step.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Request code for the system delete confirmation, handled in the last branch of
     * onActivityResult. It differs from 100, 101 and 102, which are used for the write-settings
     * screen.
     */
    private final int deleteRequestCode = 40048;

    static CreationsFragment newInstance() {
        return new CreationsFragment();
    }

    /**
     * Returns the root at once, and the list fills in later on the main thread. If finding the
     * views or subscribing throws, the exception is printed and the root is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views found below are also used from callbacks. progressBar in particular is the
        // source of the application context throughout the class, including inside loadMusicList
        // on the I/O thread.
        View root = inflater.inflate(R.layout.ringtonemp3creations, container, false);
        try {
            songsRecyclerView =
                    (RecyclerView) root.findViewById(R.id.creations_songs_recycler_view);
            emptyText = (TextView) root.findViewById(R.id.textview);
            progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
            // The single empty string from createInitialSource only triggers the chain. Because of
            // subscribeOn, map runs loadMusicList on the I/O scheduler, and observeOn moves
            // onComplete to the main thread, where views may be touched. onNext ignores the value,
            // so all results travel through musicList.
            disposables.add(createInitialSource()
                    .map(value -> loadMusicList(value))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {

                        @Override
                        protected void onStart() {
                            super.onStart();
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                // An empty list only reveals the empty text. In that case the
                                // adapter, both sheets and the ad are never created, and later
                                // actions find those fields null.
                                progressBar.setVisibility(View.GONE);
                                if (musicList.size() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                } else {
                                    songsRecyclerView.setLayoutManager(new LinearLayoutManagerWrapper(progressBar.getContext().getApplicationContext()));
                                    musicAdapter = new MusicAdapter(progressBar.getContext().getApplicationContext(), musicList);
                                    musicAdapter.setMusicActionListener(CreationsFragment.this);
                                    songsRecyclerView.setNestedScrollingEnabled(false);
                                    // Keeps up to 15 rows off screen without rebinding.
                                    // setHasFixedSize tells the recycler that adapter changes do
                                    // not alter its own size.
                                    songsRecyclerView.setItemViewCacheSize(15);
                                    songsRecyclerView.setHasFixedSize(true);
                                    songsRecyclerView.setAdapter(musicAdapter);
                                    // Turns off change animations, so notifyItemRangeChanged after
                                    // a delete rebinds rows without a cross-fade. If the recycler
                                    // had no animator, requireNonNull would throw, and the catch
                                    // below would skip the rest of this setup, both sheets
                                    // included.
                                    RecyclerView.ItemAnimator animator = songsRecyclerView.getItemAnimator();
                                    Objects.requireNonNull(animator);
                                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

                                    // One ringtone sheet serves every item. Its radio buttons keep
                                    // whatever was checked last time, because nothing resets them
                                    // when the sheet is shown again.
                                    ringtoneDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater dialogInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View dialogView = dialogInflater.inflate(R.layout.creations_ringtone_setdialog_main, null);
                                    ringtoneDialog.setContentView(dialogView);
                                    // The sheet wraps the content view in a container. That
                                    // container's BottomSheetBehavior is set to expanded so the
                                    // whole sheet appears at once.
                                    View parent = (View) dialogView.getParent();
                                    BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
                                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    ringtoneDialog.setCancelable(true);
                                    defaultRingtoneRadio = (RadioButton) dialogView.findViewById(R.id.default_ringtone);
                                    RelativeLayout defaultRly = (RelativeLayout) dialogView.findViewById(R.id.default_lay);
                                    alarmRingtoneRadio = (RadioButton) dialogView.findViewById(R.id.alarm_ringtone);
                                    RelativeLayout alarmRly = (RelativeLayout) dialogView.findViewById(R.id.alarm_lay);
                                    notificationRingtoneRadio = (RadioButton) dialogView.findViewById(R.id.notification_ringtone);
                                    RelativeLayout notificationRly = (RelativeLayout) dialogView.findViewById(R.id.notification_lay);
                                    contactRingtoneRadio = (RadioButton) dialogView.findViewById(R.id.contact_ringtone);
                                    RelativeLayout contactRly = (RelativeLayout) dialogView.findViewById(R.id.contact_lay);
                                    setCard = (CardView) dialogView.findViewById(R.id.set);
                                    CardView cancelCard = (CardView) dialogView.findViewById(R.id.cancel);
                                    // Each option has a row and a radio button, wired to handlers
                                    // that check that button and clear the other three. The four
                                    // therefore behave as one exclusive group, whichever part is
                                    // tapped.
                                    defaultRly.setOnClickListener(v -> onDefaultLayoutClick(v));
                                    defaultRingtoneRadio.setOnClickListener(v -> onDefaultRadioClick(v));
                                    alarmRly.setOnClickListener(v -> onAlarmLayoutClick(v));
                                    alarmRingtoneRadio.setOnClickListener(v -> onAlarmRadioClick(v));
                                    contactRingtoneRadio.setOnClickListener(v -> onContactRadioClick(v));
                                    contactRly.setOnClickListener(v -> onContactLayoutClick(v));
                                    notificationRly.setOnClickListener(v -> onNotificationLayoutClick(v));
                                    notificationRingtoneRadio.setOnClickListener(v -> onNotificationRadioClick(v));
                                    cancelCard.setOnClickListener(v -> onCancelClick(v));

                                    // Delete confirmation sheet. Yes runs onDeleteConfirmed, and
                                    // No only dismisses it.
                                    deleteDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater dialogInflater1 = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View dialogView1 = dialogInflater1.inflate(R.layout.deletedialog, null);
                                    deleteDialog.setContentView(dialogView1);
                                    CardView no = (CardView) dialogView1.findViewById(R.id.no);
                                    CardView yes = (CardView) dialogView1.findViewById(R.id.yes);
                                    FrameLayout adPlaceholder = (FrameLayout) dialogView1.findViewById(R.id.popup_ad_placeholder);
                                    yes.setOnClickListener(v -> onDeleteConfirmed(v));
                                    no.setOnClickListener(v -> onDeleteCancelled(v));

                                    // adHolder may be null. nativeAd then keeps its earlier value,
                                    // which is null on a first load, and no ad is placed.
                                    adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
                                    if (adHolder != null)
                                        nativeAd = adHolder.getNativeAd();
                                    if (nativeAd != null) {
                                        // The last common ad time is read from the appOpenAd
                                        // preferences, defaulting to 0 when it was never saved. It
                                        // is passed with 4.0 to the ads manager, which returns
                                        // isDue.
                                        SharedPreferences prefs = progressBar.getContext().getApplicationContext().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                                        long lastCommonAdTime = prefs.getLong("adCommonTime", 0);
                                        boolean isDue = VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0, lastCommonAdTime);
                                        // When an ad is not due, the loaded native ad is dropped
                                        // and a fresh native ad is requested instead, so the delete
                                        // dialog shows no ad.
                                        if (isDue) {
                                            // The ad layout is inflated here and its NativeAdView
                                            // kept in a field so that onDestroy can destroy it
                                            // later.
                                            View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                            nativeAdView = adView
                                                    .findViewById(R.id.ad);
                                            showNativeAd(adView, adPlaceholder);
                                        } else {
                                            nativeAd = null;
                                            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                                        }
                                    }
                                    // Every dismissal, whether by Yes, No or cancelling the sheet,
                                    // loads a fresh shared native ad, which resets the ad timer.
                                    deleteDialog.setOnDismissListener(dialog -> onDeleteDialogDismissed(dialog));

                                }
                            }catch (Exception e)
                            {
                                // Any failure in this setup is printed and the remaining steps are
                                // skipped, leaving the fields they would set null.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNext(String value) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        // Tapping the default row or its radio button (the next handler) leads to
                        // the same state: default checked, and contact, notification and alarm
                        // cleared.
                        private void onDefaultLayoutClick(View view) {
                            try {
                                defaultRingtoneRadio.setChecked(true);
                                contactRingtoneRadio.setChecked(false);
                                notificationRingtoneRadio.setChecked(false);
                                alarmRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }

                        private void onDefaultRadioClick(View view) {
                            try {
                                defaultRingtoneRadio.setChecked(true);
                                contactRingtoneRadio.setChecked(false);
                                notificationRingtoneRadio.setChecked(false);
                                alarmRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The alarm row handler and radio handler both leave only the alarm option
                        // checked.
                        private void onAlarmLayoutClick(View view) {
                        try {

                            alarmRingtoneRadio.setChecked(true);
                            contactRingtoneRadio.setChecked(false);
                            defaultRingtoneRadio.setChecked(false);
                            notificationRingtoneRadio.setChecked(false);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        }

                        private void onAlarmRadioClick(View view) {
                            try {

                                alarmRingtoneRadio.setChecked(true);
                                contactRingtoneRadio.setChecked(false);
                                defaultRingtoneRadio.setChecked(false);
                                notificationRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The contact radio and row handlers both leave only the contact option
                        // checked. Applying that choice opens the contact editor instead of
                        // writing a system setting.
                        private void onContactRadioClick(View view) {
                            try {
                                contactRingtoneRadio.setChecked(true);
                                defaultRingtoneRadio.setChecked(false);
                                notificationRingtoneRadio.setChecked(false);
                                alarmRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        private void onContactLayoutClick(View view) {
                            try {
                                contactRingtoneRadio.setChecked(true);
                                defaultRingtoneRadio.setChecked(false);
                                notificationRingtoneRadio.setChecked(false);
                                alarmRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The notification row handler and radio handler both leave only the
                        // notification option checked.
                        private void onNotificationLayoutClick(View view) {
                        try {

                            notificationRingtoneRadio.setChecked(true);
                            contactRingtoneRadio.setChecked(false);
                            alarmRingtoneRadio.setChecked(false);
                            defaultRingtoneRadio.setChecked(false);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        }

                        private void onNotificationRadioClick(View view) {
                            try {
                                notificationRingtoneRadio.setChecked(true);
                                contactRingtoneRadio.setChecked(false);
                                alarmRingtoneRadio.setChecked(false);
                                defaultRingtoneRadio.setChecked(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Closes the sheet without applying anything. The checked option stays as
                        // it was for the next showing.
                        private void onCancelClick(View view) {
                            try {
                                if (ringtoneDialog.isShowing())
                                    ringtoneDialog.dismiss();
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }

                        // Stops playback before deleting so that the adapter's player is not left
                        // on the file. When DeleteHelper returns null, the row is removed right
                        // here. Otherwise the returned IntentSender is launched as a system
                        // prompt, and the row is removed in onActivityResult.
                        private void onDeleteConfirmed(View v) {
                            try {
                                stopPlayback();
                                int index = musicList.indexOf(currentMusic);
                                IntentSender deleteRequest = DeleteHelper.createDeleteRequest(requireContext(), currentMusic);
                                if (deleteRequest == null) {
                                    // The URI string is taken before the row is removed and is
                                    // handed to MediaScanner.
                                    String pathToBeDeleted = getCurrentMusicUri().toString();
                                    musicList.remove(index);
                                    musicAdapter.notifyItemRemoved(index);
                                    // Rebinds from the removed position onwards so that rows after
                                    // it are bound again at their shifted positions. For example,
                                    // removing index 2 of 5 items leaves 4 and asks to rebind from
                                    // position 2 with a count of 4.
                                    musicAdapter.notifyItemRangeChanged(index, musicList.size());
                                    new MediaScanner(requireActivity(), pathToBeDeleted);
                                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                                            progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();
                                    if (musicList.size() == 0)
                                        emptyText.setVisibility(View.VISIBLE);
                                } else {
                                    try {
                                        // The outcome arrives in onActivityResult under
                                        // deleteRequestCode.
                                        CreationsFragment.this.startIntentSenderForResult(
                                                deleteRequest, deleteRequestCode, /* fillInIntent= */ null, /* flagsMask= */ 0, /* flagsValues= */
                                                0, /* extraFlags= */ 0, /* options= */ null
                                        );
                                    } catch (IntentSender.SendIntentException e) {

                                        e.printStackTrace();
                                    }
                                }
                                // Both branches dismiss the sheet, which fires the dismiss
                                // listener set in onComplete.
                                deleteDialog.dismiss();
                            }catch (IllegalStateException e)
                            {
                                e.printStackTrace();
                            }

                        }

                        private void onDeleteCancelled(View v) {
                            try {
                                deleteDialog.dismiss();
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Uses only the application singleton and no fragment state.
                        private static void onDeleteDialogDismissed(DialogInterface dialog) {
                            try {
                                VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return root;
    }

    Uri getCurrentMusicUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentMusic.id);
    }

    @Override
    public void onDestroy() {
        // Disposing before the fragment goes away stops the pending load from reaching onComplete
        // and touching views. Nulling the field makes a second call skip this block.
        super.onDestroy();
        try {
            if (disposables != null) {
                disposables.dispose();
                disposables.clear();
                disposables = null;
            }

            // Stops the adapter's player. The native ad itself is not destroyed here, only its
            // references are dropped, while the view that showed it is destroyed.
            stopPlayback();
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This runs on the I/O scheduler and replaces the items of musicList. Any failure is printed
     * and swallowed, leaving the list empty so onComplete shows the empty text. The argument is
     * returned unchanged.
     */
    private String loadMusicList(String value) throws Exception {
        try {
            // Clearing first means a reload replaces the items instead of appending to them. The
            // ViewModelProvider is scoped to this fragment and given the application context, the
            // folder name from resources and the value 1. The items returned by loadMusic(false)
            // are then added here.
            CreationsFragment.this.musicList.clear();
            CreationsFragment.this.musicList.addAll(new ViewModelProvider(this, new ViewModelArgs(progressBar.getContext().getApplicationContext(),
                    progressBar.getContext().getApplicationContext().getString(R.string.audio_edit_folder_name),
                    1)).get(MusicViewModel.class).loadMusic(false));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A one-item source whose value is ignored downstream; it only triggers the map step.
     */
    private Observable<String> createInitialSource() {
        return Observable.just("");
    }

    public void stopPlayback() {
        // Does nothing before the adapter exists, which is the case while loading and when the
        // list was empty.
        if (musicAdapter != null) {
            try {
                MediaPlayer mp = musicAdapter.getMediaPlayer();
                // The player is stopped and reset only while it is playing, but progress updates
                // are stopped in every case. An IllegalStateException, which isPlaying throws for
                // a player in an invalid state, is printed and ignored.
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mp.reset();
                }
                musicAdapter.stopProgressUpdates();
            } catch (IllegalStateException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * A negative position means nothing is playing, so stopItemPlayback is skipped.
     */
    public void stopPlayingItem() {
        // Both the adapter and the recycler must exist. Before a non-empty load the adapter is
        // null and this does nothing.
        if (musicAdapter != null && songsRecyclerView != null) {
            int playingPosition = musicAdapter.getPlayingPosition();
            if (playingPosition > -1) {
                musicAdapter.stopItemPlayback(songsRecyclerView, playingPosition);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the player first, then runs the same per-row stop as stopPlayingItem. Leaving
            // the screen therefore ends the sound and calls stopItemPlayback for the playing row.
            stopPlayback();
            if (musicAdapter != null && songsRecyclerView != null) {
                int playingPosition = musicAdapter.getPlayingPosition();
                if (playingPosition > -1) {
                    musicAdapter.stopItemPlayback(songsRecyclerView, playingPosition);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showNativeAd(View adView, FrameLayout adPlaceholder) {
        try {
            // The ad is bound to its view before that view is put into the placeholder.
            // removeAllViews keeps the placeholder to a single ad view.
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adView);
            adPlaceholder.invalidate();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showRingtoneDialog() {
        try {
            // If the sheet was never built, show throws NullPointerException, which is printed,
            // and nothing appears. The confirm listener is set on each showing and replaces the
            // previous one.
            ringtoneDialog.show();
            setCard.setOnClickListener(v -> applyRingtoneSelection(v));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void applyRingtoneSelection(View v) {
        // The sheet closes at once, and the later dismiss calls in the branches repeat that. The
        // first checked option wins, in the order default, notification, alarm, contact; with none
        // checked nothing happens.
        ringtoneDialog.dismiss();
        if (defaultRingtoneRadio.isChecked()) {
            stopPlayback();
            // From API 23, writing the system ringtone needs the write-settings permission.
            // Without it the user is sent to that settings screen, and the sound is applied in
            // onActivityResult with request code 100 here, 102 for notification or 101 for alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                    if (!settingsCanWrite) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                        CreationsFragment.this.startActivityForResult(intent, 100);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getCurrentMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(),
                                progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Below API 23 the default ringtone is set directly, with no permission check.
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (notificationRingtoneRadio.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                    if (!settingsCanWrite) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                        // Request code 102 makes onActivityResult set the notification sound.
                        CreationsFragment.this.startActivityForResult(intent, 102);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getCurrentMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(),
                                progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (alarmRingtoneRadio.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                    if (!settingsCanWrite) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                        // Request code 101 routes to the alarm branch of onActivityResult.
                        CreationsFragment.this.startActivityForResult(intent, 101);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getCurrentMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(),
                                progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (contactRingtoneRadio.isChecked()) {
            // Reset before the interstitial so that the first run of its callback counts as 1 and
            // opens the editor.
            tapCount = 0;
            stopPlayback();
            // The contact editor opens from the interstitial's callback rather than directly.
            InterstitialHelper.show(getActivity(),
                    () -> onContactTapped());
        }
    }

    private void onContactTapped() {
        try {
            // the callback may run more than once; open the editor only the first time
            tapCount++;
            // For example, a first callback run moves the count from 0 to 1 and opens the editor.
            // A second run moves it to 2 and does nothing, until the next contact request resets
            // the count.
            if (tapCount == 1) {
                onContactSelected(getCurrentMusicUri());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void onContactSelected(Uri uri) {
        try {
            // Stops playback before leaving for the contacts screen.
            stopPlayback();
            openContactEditor(uri);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void openContactEditor(Uri uri) {
        try {
            // Passes the audio's content URI string under contactEdit and currentMusic's title
            // under title. The activity is started without expecting a result.
            Intent i = new Intent(progressBar.getContext().getApplicationContext(), ContactsActivity.class);
            i.putExtra("contactEdit", uri.toString());
            i.putExtra("title", currentMusic.title);
            startActivity(i);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void shareAudio(Uri audioPath) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("audio/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, audioPath);
            startActivity(Intent.createChooser(sharingIntent, "Share File Via"));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onSetRingtone(Music music, int index) {
        // The index argument is unused. The sheet acts on currentMusic when the choice is
        // confirmed.
        currentMusic = music;
        showRingtoneDialog();
    }

    @Override
    public void onShare(Music music, int index) {
        try {
            // currentMusic is set before the URI is built, so getCurrentMusicUri reads the tapped
            // item.
            currentMusic = music;
            shareAudio(getCurrentMusicUri());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDelete(Music music, int index) {
        try {
            // index is ignored here. onDeleteConfirmed finds the row again with musicList.indexOf,
            // which relies on Music's equals.
            currentMusic = music;
            // deleteDialog is null when the list loaded empty or setup failed, and then the tap
            // does nothing. A sheet that is already showing is not shown again.
            if (deleteDialog != null) {
                if (!deleteDialog.isShowing())
                    deleteDialog.show();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user comes back from the write-settings screen whatever they chose, so resultCode is
        // ignored and the permission is checked again. Only if it is granted is the sound for
        // currentMusic applied: 100 is the ringtone, 101 the alarm and 102 the notification sound.
        if (requestCode == 100) {
            try {
                boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                if (settingsCanWrite) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101) {
            try {
                boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                if (settingsCanWrite) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 102) {
            try {
                boolean settingsCanWrite = Settings.System.canWrite(requireContext());
                if (settingsCanWrite) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getCurrentMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(),
                            progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Only a confirmed delete request is handled. Other codes and results fall through
                // without effect.
                if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK) {
                    // DeleteHelper is asked again for the same item, and the row is removed only
                    // when this call returns null. Unlike in onDeleteConfirmed, no MediaScanner is
                    // run on this path.
                    IntentSender deleteRequest = DeleteHelper.createDeleteRequest(requireActivity(), currentMusic);

                    if (deleteRequest == null) {
                        try {
                            // For example, with currentMusic at index 0 of a single item, the list
                            // becomes empty, the range change covers 0 rows and the empty text is
                            // shown.
                            int index = musicList.indexOf(currentMusic);
                            musicList.remove(index);
                            musicAdapter.notifyItemRemoved(index);
                            musicAdapter.notifyItemRangeChanged(index, musicList.size());
                            if (musicList.size() == 0)
                                emptyText.setVisibility(View.VISIBLE);
                            Toast.makeText(progressBar.getContext().getApplicationContext(),
                                    progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }
}
