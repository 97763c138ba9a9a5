/*
 * Shows the app's created audio files in a list and lets the user play, share or delete one, or
 * set it as the default ringtone, notification sound, alarm, or a contact's ringtone. onCreateView
 * loads the list once on an IO thread through loadMusic. The completion callback then builds the
 * adapter, both bottom-sheet dialogs and an optional native ad on the main thread. Each adapter
 * callback stores the tapped item in selectedMusic, which getMusicUri, confirmDelete,
 * applySelectedRingtone and onActivityResult all read. Actions that need the write-settings screen
 * or the system delete prompt finish in onActivityResult, and playback is stopped before each
 * change and on pause and destroy.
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

import app.res.MediaScanner;

import app.media.adapters.MusicAdapter;

import storage.DeleteHelper;

import interstitial.InterstitialHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import ads.NativeAdHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RingtoneMp3Fragment extends Fragment implements MusicAdapter.MusicActionListener {
    /**
     * Request code for the system delete prompt. It differs from 100, 101 and 102, which are used
     * for the write-settings screens, so onActivityResult can tell the four apart.
     */
    private final int DELETE_REQUEST_CODE = 40048;
    /**
     * The same list instance is handed to MusicAdapter, so every removal here must be followed by
     * the adapter notify calls, or the adapter's positions go out of step. loadMusic replaces its
     * contents rather than appending.
     */
    private final List<Music> musicList = new ArrayList<>();
    /**
     * Holds the item from the most recent adapter callback and must persist until a dialog is
     * confirmed or a result returns. It is null until the first callback, and getMusicUri
     * dereferences it.
     */
    private Music selectedMusic;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private MusicAdapter adapter;
    /**
     * These four radios are kept mutually exclusive by hand in the click handlers below, not by a
     * RadioGroup.
     */
    private RadioButton defaultRingtoneRadio, contactRingtoneRadio, alarmRingtoneRadio, notificationRingtoneRadio;
    /**
     * Holds the loading subscription. onDestroy disposes it and sets it to null, so the null check
     * there skips a second disposal.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Both dialogs are created only in onComplete when the loaded list is non-empty, and stay null
     * otherwise.
     */
    private BottomSheetDialog ringtoneDialog, deleteDialog;
    /**
     * Guard for the interstitial callback. It is reset to 0 before each show, so
     * openContactAfterAd launches the contact editor only on the first call after that.
     */
    private int clickCount;
    private CardView setButton;
    private NativeAdView nativeAdView;
    private NativeAd nativeAd;
    private NativeAdHolder adHolder;


    /**
     * Emits a single empty string whose only job is to drive the map(loadMusic) step on a
     * background scheduler. The value itself is passed through unchanged and ignored.
     */
    private Observable<String> emptySource() {
        return Observable.just("");
    }

    public RingtoneMp3Fragment() {
        // Required empty public constructor
    }

    /**
     * Factory with no arguments. No Bundle is set, so the fragment carries no arguments.
     */
    static RingtoneMp3Fragment newInstance() {
        return new RingtoneMp3Fragment();
    }


    /**
     * Finishes actions that needed another screen. For 100 (ringtone), 101 (alarm) and 102
     * (notification), resultCode is ignored and canWrite is checked again, because the grant
     * happens on the settings page itself. Any other code goes to the delete path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                // If the user left the page without granting, nothing is written and no message is
                // shown.
                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101) {
            try {
                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 102) {
            try {
                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Reached after the system delete confirmation. Because of short-circuiting,
                // createDeleteRequest is retried only for DELETE_REQUEST_CODE with RESULT_OK. A null
                // return means the file is now gone.
                if (requestCode == DELETE_REQUEST_CODE && resultCode == Activity.RESULT_OK
                        && DeleteHelper.createDeleteRequest(requireActivity(), selectedMusic) == null) {
                    try {
                        // Files successfully deleted!
                        final int adapterPosition = musicList.indexOf(selectedMusic);
                        musicList.remove(adapterPosition);
                        adapter.notifyItemRemoved(adapterPosition);
                        // Rows after the removed one have shifted down by one position, so they
                        // are rebound to pick up their new positions.
                        adapter.notifyItemRangeChanged(adapterPosition, musicList.size());
                        // Only the empty-state text is shown here. The RecyclerView is left
                        // visible but has no rows.
                        if (musicList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Builds a MediaStore content URI from the item's id. For example, id 42 gives
     * EXTERNAL_CONTENT_URI with "/42" appended. Share, delete scanning, ringtone setting and the
     * contact editor all use this URI.
     */
    Uri getMusicUri() {
        return ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedMusic.id);
    }

    /**
     * Stops the adapter's shared MediaPlayer only when it is playing, then calls reset() to return
     * it to the idle state so it can be prepared for another track. Progress updates are stopped
     * in either case. A player in an invalid state throws IllegalStateException, which is caught.
     */
    public void stopPlayback() {
        if (adapter != null) {
            try {
                final MediaPlayer mediaPlayer = adapter.getMediaPlayer();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                adapter.stopProgressUpdates();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the row that is currently playing. A position of -1 means no row is playing, and
     * nothing is done.
     */
    public void stopPlayingItem() {
        if (adapter != null && recyclerView != null) {
            final int pos = adapter.getPlayingPosition();
            if (pos > -1) {
                adapter.stopItemPlayback(recyclerView, pos);
            }
        }
    }


    /**
     * Stops the audio and then resets the playing row's UI, in the same order as stopPlayback
     * followed by stopPlayingItem.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            stopPlayback();
            if (adapter != null && recyclerView != null) {
                final int pos = adapter.getPlayingPosition();
                if (pos > -1) {
                    adapter.stopItemPlayback(recyclerView, pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only opens the confirmation sheet; the deletion itself happens in confirmDelete.
     * deleteDialog is null when the list was empty at load, and in that case nothing is shown.
     */
    @Override
    public void onDelete(Music music, int adapterPosition) {
        try {
            this.selectedMusic = music;
            if (deleteDialog != null && !deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the MediaStore content URI rather than a file path.
     */
    @Override
    public void onShare(Music music, int adapterPosition) {
        try {
            this.selectedMusic = music;
            Uri uri = getMusicUri();
            shareFile(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareFile(Uri path) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard audio MIME type lets any app that accepts audio appear in the chooser.
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            startActivity(Intent.createChooser(shareIntent, "Share File Via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The actual action is chosen later in applySelectedRingtone, from whichever radio is checked
     * when Set is pressed.
     */
    @Override
    public void onSetRingtone(Music music, int adapterPosition) {
        this.selectedMusic = music;
        showRingtoneDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.ringtonemp3creations, container, false);
        try {
            recyclerView = v.findViewById(R.id.creations_songs_recycler_view);
            emptyView = v.findViewById(R.id.textview);
            // These three views must be assigned before subscribing, because onStart and loadMusic
            // both read progressBar.
            progressBar = v.findViewById(R.id.progress_bar);
            // onStart runs on the subscribing (main) thread before any emission, so the progress
            // bar appears at once. loadMusic runs on the IO scheduler, and onComplete runs on the
            // main thread after the list is filled.
            disposables.add(emptySource()
                    .map(this::loadMusic)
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
                                progressBar.setVisibility(View.GONE);
                                // With an empty list, the adapter, both dialogs and the ad are
                                // never created, so adapter, ringtoneDialog and deleteDialog stay
                                // null.
                                if (musicList.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    // The layout manager and adapter get the application context,
                                    // not the activity.
                                    recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(progressBar.getContext().getApplicationContext()));
                                    adapter = new MusicAdapter(progressBar.getContext().getApplicationContext(), musicList);
                                    adapter.setMusicActionListener(RingtoneMp3Fragment.this);
                                    recyclerView.setNestedScrollingEnabled(false);
                                    // Keeps up to 15 off-screen rows bound, and declares that item
                                    // changes do not resize the RecyclerView itself.
                                    recyclerView.setItemViewCacheSize(15);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setAdapter(adapter);
                                    ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
                                    ringtoneDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View ringtone = layoutInflater.inflate(R.layout.creations_ringtone_setdialog_main, null);
                                    ringtoneDialog.setContentView(ringtone);
                                    // The parent of the content view is the bottom-sheet
                                    // container. Expanding it shows the whole sheet instead of a
                                    // partial peek.
                                    BottomSheetBehavior.from((View) ringtone.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);

                                    ringtoneDialog.setCancelable(true);
                                    defaultRingtoneRadio = ringtone.findViewById(R.id.default_ringtone);
                                    RelativeLayout defaultLay = ringtone.findViewById(R.id.default_lay);
                                    alarmRingtoneRadio = ringtone.findViewById(R.id.alarm_ringtone);
                                    RelativeLayout alarmLay = ringtone.findViewById(R.id.alarm_lay);
                                    notificationRingtoneRadio = ringtone.findViewById(R.id.notification_ringtone);
                                    RelativeLayout notificationLay = ringtone.findViewById(R.id.notification_lay);
                                    contactRingtoneRadio = ringtone.findViewById(R.id.contact_ringtone);
                                    RelativeLayout contactLay = ringtone.findViewById(R.id.contact_lay);
                                    setButton = ringtone.findViewById(R.id.set);
                                    CardView cancel = ringtone.findViewById(R.id.cancel);
                                    // Each option's row and its radio button get handlers that do
                                    // the same thing, so tapping either one selects that option.
                                    defaultLay.setOnClickListener(RingtoneMp3Fragment.this::onDefaultLayoutClick);
                                    defaultRingtoneRadio.setOnClickListener(RingtoneMp3Fragment.this::onDefaultRadioClick);
                                    alarmLay.setOnClickListener(RingtoneMp3Fragment.this::onAlarmLayoutClick);
                                    alarmRingtoneRadio.setOnClickListener(RingtoneMp3Fragment.this::onAlarmRadioClick);
                                    contactRingtoneRadio.setOnClickListener(RingtoneMp3Fragment.this::onContactRadioClick);
                                    contactLay.setOnClickListener(RingtoneMp3Fragment.this::onContactLayoutClick);
                                    notificationLay.setOnClickListener(RingtoneMp3Fragment.this::onNotificationLayoutClick);
                                    notificationRingtoneRadio.setOnClickListener(RingtoneMp3Fragment.this::onNotificationRadioClick);
                                    cancel.setOnClickListener(RingtoneMp3Fragment.this::dismissRingtoneDialog);
                                    // The delete confirmation sheet has Yes/No buttons and a
                                    // placeholder frame for a native ad.
                                    deleteDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater deleteLayoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View deleteLay = deleteLayoutInflater.inflate(R.layout.deletedialog, null);
                                    deleteDialog.setContentView(deleteLay);
                                    CardView no = deleteLay.findViewById(R.id.no);
                                    CardView yes = deleteLay.findViewById(R.id.yes);
                                    FrameLayout popup = deleteLay.findViewById(R.id.popup_ad_placeholder);
                                    yes.setOnClickListener(RingtoneMp3Fragment.this::confirmDelete);
                                    no.setOnClickListener(RingtoneMp3Fragment.this::onDeleteCancelClick);
                                    // The native ad comes from the application's ads manager. Both
                                    // the holder and its ad may be null, and then no ad is shown.
                                    adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
                                    if (adHolder != null) {
                                        nativeAd = adHolder.getNativeAd();
                                    }
                                    if (nativeAd != null) {
                                        // Reads the timestamp stored under "adCommonTime" in the
                                        // "appOpenAd" preferences. The default of 0 is used when
                                        // nothing has been stored.
                                        SharedPreferences sharedPreferences = progressBar.getContext().getApplicationContext().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                                        Long adCommonTime = sharedPreferences.getLong("adCommonTime", 0);
                                        if (VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4, adCommonTime)) {
                                            // nativeAdView is kept in a field so that onDestroy
                                            // can call destroy() on it.
                                            View deleteAdView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                            nativeAdView = deleteAdView.findViewById(R.id.ad);
                                            showNativeAd(deleteAdView, popup);
                                        } else {
                                            // The ad is dropped rather than kept for later, and
                                            // the ads manager loads a fresh one.
                                            nativeAd = null;
                                            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                                        }
                                    }
                                    // Attached to deleteDialog, not ringtoneDialog.
                                    deleteDialog.setOnDismissListener(RingtoneMp3Fragment::onDeleteDialogDismiss);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The emitted value carries nothing. All UI work waits for onComplete,
                        // which runs after loadMusic has filled the list.
                        @Override
                        public void onNext(String value) {
                        }

                        // Errors are ignored here, and in that case the progress bar is not
                        // hidden. loadMusic catches its own exceptions, so it does not end the
                        // stream with an error.
                        @Override
                        public void onError(Throwable e) {
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The view is returned before the list arrives. Everything else is set up asynchronously
        // in onComplete.
        return v;
    }

    /**
     * Static, so the listener holds no reference to the fragment. It asks the ads manager for
     * another native ad whenever the delete sheet closes, whether through Yes, No or cancel.
     */
    private static void onDeleteDialogDismiss(DialogInterface dialogInterface) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback is stopped first, because the adapter's player may be playing the item that is
     * about to be removed.
     */
    private void confirmDelete(View v) {
        try {
            stopPlayback();
            final int adapterPosition = musicList.indexOf(selectedMusic);
            // A null result is taken to mean the file is already deleted, and the row is removed
            // at once. A non-null IntentSender is launched as the system prompt, and its result
            // returns to onActivityResult under DELETE_REQUEST_CODE.
            IntentSender intentSender = DeleteHelper.createDeleteRequest(requireContext(), selectedMusic);
            if (intentSender == null) {
                // The value passed to MediaScanner is the content URI string, not a filesystem
                // path. It is built from selectedMusic, so removing the item from the list does
                // not affect it.
                final String path = getMusicUri().toString();
                musicList.remove(adapterPosition);
                adapter.notifyItemRemoved(adapterPosition);
                adapter.notifyItemRangeChanged(adapterPosition, musicList.size());
                // The scanner is constructed with the removed item's URI and the instance is not
                // kept.
                new MediaScanner(requireActivity(), path);
                Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();
                if (musicList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                try {
                    // Launched with no fill-in intent, no flag changes and no options.
                    startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            // The sheet is dismissed in both branches, which also fires onDeleteDialogDismiss.
            deleteDialog.dismiss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the default-ringtone radio and clears the other three, so exactly one option stays
     * selected.
     */
    private void onDefaultRadioClick(View view) {
        try {
            defaultRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row tap for the default option, with the same effect as tapping its radio.
     */
    private void onDefaultLayoutClick(View view) {
        try {
            defaultRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the alarm radio and clears the other three.
     */
    private void onAlarmRadioClick(View view) {
        try {
            alarmRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row tap for the alarm option, with the same effect as tapping its radio.
     */
    private void onAlarmLayoutClick(View view) {
        try {
            alarmRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the notification radio and clears the other three.
     */
    private void onNotificationRadioClick(View view) {
        try {
            notificationRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row tap for the notification option, with the same effect as tapping its radio.
     */
    private void onNotificationLayoutClick(View view) {
        try {
            notificationRingtoneRadio.setChecked(true);
            contactRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
            defaultRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the contact radio and clears the other three.
     */
    private void onContactRadioClick(View view) {
        try {
            contactRingtoneRadio.setChecked(true);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row tap for the contact option, with the same effect as tapping its radio.
     */
    private void onContactLayoutClick(View view) {
        try {
            contactRingtoneRadio.setChecked(true);
            defaultRingtoneRadio.setChecked(false);
            notificationRingtoneRadio.setChecked(false);
            alarmRingtoneRadio.setChecked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The isShowing check skips dismiss when the sheet is already hidden.
     */
    private void dismissRingtoneDialog(View view) {
        try {
            if (ringtoneDialog.isShowing())
                ringtoneDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismissing through No still fires onDeleteDialogDismiss, so the ad reload happens here as
     * well.
     */
    private void onDeleteCancelClick(View view) {
        try {
            deleteDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills musicList as a side effect and returns the input unchanged so the stream continues.
     * The list is replaced, so running it again for a new view does not duplicate entries. A
     * failure is swallowed and leaves the list as it was.
     */
    private String loadMusic(final String value) {
        try {
            // ViewModelProvider(this) scopes the ViewModel to this fragment, so repeated calls
            // during the fragment's lifetime return the same instance. The factory arguments are
            // used only when it is first created.
            ViewModelProvider provider = new ViewModelProvider(this, new ViewModelArgs(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.video_to_audio_folder_name), 0));
            MusicViewModel vm = provider.get(MusicViewModel.class);
            List<Music> list = vm.loadMusic(false);
            // This runs on the IO thread. On the first load no adapter exists yet, so there is
            // nothing to notify.
            musicList.clear();
            musicList.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Stops audio before leaving for the contacts screen, so the preview does not keep playing
     * behind it.
     */
    void launchContactEditor(final Uri mLastRingtoneUri) {
        try {
            stopPlayback();
            startContactActivity(mLastRingtoneUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startContactActivity(final Uri mLastRingtoneUri) {
        try {
            final Intent intent = new Intent(progressBar.getContext().getApplicationContext(), ContactsActivity.class);
            // Passes the URI as a string under "contactEdit" and the track title under "title". A
            // null URI throws here, and the catch drops the launch.
            intent.putExtra("contactEdit", mLastRingtoneUri.toString());
            intent.putExtra("title", selectedMusic.title);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposing the subscription stops a pending onComplete from touching views after destroy. The
     * ad view is destroyed so it releases its resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (disposables != null) {
                disposables.dispose();
                disposables.clear();
                disposables = null;
            }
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setOnClickListener replaces any earlier listener, so showing the sheet again leaves only one
     * listener on Set. If ringtoneDialog is null because the list was empty, the exception is
     * caught.
     */
    private void showRingtoneDialog() {
        try {
            ringtoneDialog.show();
            setButton.setOnClickListener(this::applySelectedRingtone);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Dismisses the sheet first, then acts on the first checked radio in the order default,
     * notification, alarm, contact. If none is checked, nothing happens. From Android M onward,
     * writing system ringtones needs Settings.System.canWrite. Without it, this app's
     * write-settings page is opened and onActivityResult finishes the job. Below M, the value is
     * written directly.
     */
    private void applySelectedRingtone(View view) {
        ringtoneDialog.dismiss();
        if (defaultRingtoneRadio.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:<name>" URI opens the settings page for this app
                        // specifically, not the general list.
                        Uri uri = Uri.fromParts("package", requireActivity()
                                .getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 100);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE,
                                getMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                        // The sheet was already dismissed at the top, so this second call has no
                        // further effect.
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (notificationRingtoneRadio.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity()
                                .getPackageName(), null);
                        intent.setData(uri);
                        // Notification uses 102 and alarm uses 101, matching the branches in
                        // onActivityResult.
                        startActivityForResult(intent, 102);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION,
                                getMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (alarmRingtoneRadio.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity()
                                .getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM,
                                getMusicUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM,
                            getMusicUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (contactRingtoneRadio.isChecked()) {
            // The contact option goes through an interstitial first. The counter is reset so that
            // the callback opens the editor once.
            clickCount = 0;
            stopPlayback();
            // getActivity() returns null if the fragment is detached at this point.
            InterstitialHelper.show(getActivity(), this::openContactAfterAd);
        }
    }

    /**
     * Runs as the interstitial's completion callback. Any call after the first since the reset is
     * ignored.
     */
    private void openContactAfterAd() {
        try {
            clickCount++;
            if (clickCount == 1) {
                launchContactEditor(getMusicUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the ad view from nativeAd, then replaces whatever the placeholder held, so only one ad
     * is ever inside it. invalidate requests a redraw with the new child.
     */
    private void showNativeAd(View adView, FrameLayout popup) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);
            popup.removeAllViews();
            popup.addView(adView);
            popup.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
