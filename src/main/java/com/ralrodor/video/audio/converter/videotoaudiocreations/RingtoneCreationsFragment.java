/*
 * Lists the app's saved audio creations and lets the user play, share or delete each one, or set
 * it as the phone ringtone, notification sound, alarm sound or a contact's ringtone. onCreateView
 * starts a one-shot RxJava load that fills musicList on an io thread through MusicViewModel.
 * onComplete then runs on the main thread and builds the MusicAdapter and two reused bottom
 * sheets, but only when the list is not empty. Each adapter callback stores its row in
 * selectedMusic, which the sheets, the permission results and the delete result read later through
 * getAudioUri. Writing a system sound may first send the user to the write-settings page, and
 * onActivityResult finishes that work and the system-confirmed delete.
 */
package com.ralrodor.video.audio.converter.videotoaudiocreations;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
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

import app.media.adapters.MusicAdapter;
import app.res.MediaScanner;

import storage.DeleteHelper;

import viewmodel.MusicViewModel;
import viewmodel.ViewModelArgs;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.observers.DisposableObserver;

import interstitial.InterstitialHelper;

import io.reactivex.rxjava3.schedulers.Schedulers;

import ads.NativeAdHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Receives every row action (set ringtone, share, delete) through
 * MusicAdapter.MusicActionListener. The position argument is ignored; the Music is kept in
 * selectedMusic for the sheets and result handlers that run afterwards.
 */
public class RingtoneCreationsFragment extends Fragment implements MusicAdapter.MusicActionListener {

    // Request code used when the system has to confirm a file deletion
    private final int deleteRequestCode = 40048;
    private RecyclerView recyclerView;
    /**
     * Stays null until a load finishes with at least one song, which is why stopPlayback,
     * stopPlayingItem and onPause check it before use.
     */
    private MusicAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Filled by loadMusicList on the io thread and handed to the adapter on the main thread. The
     * delete paths remove the row from this list first and then notify the adapter with the same
     * position.
     */
    private final List<Music> musicList = new ArrayList<>();
    /**
     * The row the last adapter callback acted on. getAudioUri, the delete paths, the contact
     * editor and onActivityResult all read it, so it must stay set until a settings page or delete
     * prompt returns.
     */
    private Music selectedMusic;
    /**
     * Both sheets are built once in onComplete and reused; they remain null when the load found no
     * songs, so onDelete checks deleteDialog for null.
     */
    private BottomSheetDialog ringtoneDialog;
    private BottomSheetDialog deleteDialog;
    /**
     * The four choices in the ringtone sheet. Each select helper leaves only the tapped choice
     * checked, and applySelectedRingtone acts on whichever is checked when Set is pressed.
     */
    private RadioButton default_ringtone;
    private RadioButton contact_ringtone;
    private RadioButton alarmRingtoneBtn;
    private RadioButton notification_ringtone;
    /**
     * The Set button; its click listener is attached anew each time showRingtoneDialog runs, not
     * when the sheet is built.
     */
    private CardView set;
    /**
     * The shared native ad taken from the ads manager for the delete sheet, its holder, and the
     * view it is drawn into. onDestroy drops all three and destroys the view.
     */
    private NativeAd ad;
    private NativeAdHolder adHolder;
    private  NativeAdView nativeAdView;
    /**
     * Counts InterstitialHelper callbacks for one Set press; it is reset to 0 before each show so
     * a later press can open the contact editor again.
     */
    private int count;
    /**
     * Holds the load subscription so onDestroy can cancel a load still running; the field is set
     * to null there.
     */
    private CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Factory with no arguments; the fragment reads nothing from a Bundle.
     */
    static RingtoneCreationsFragment newInstance() {
        return new RingtoneCreationsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.ringtonemp3creations, container, false);
        try {


            // These lookups must come before the subscription below: the observer's onStart shows
            // progressBar, and loadMusicList takes its Context from progressBar.
            recyclerView = view.findViewById(R.id.creations_songs_recycler_view);
            emptyText = view.findViewById(R.id.textview);
            progressBar = view.findViewById(R.id.progress_bar);





            // A one-item stream runs loadMusicList once on an io thread; observeOn moves
            // onComplete to the main thread, where the adapter and views may be touched.
            disposables.add(createLoadObservable()
                    .map(this::loadMusicList)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        // Runs as the subscription is made, before the background load, so the
                        // spinner is visible while songs are read.
                        @Override protected void onStart() {
                            super.onStart();
                            progressBar.setVisibility(View.VISIBLE);
                        }



                        // The emitted string carries no data; musicList is filled as a side effect
                        // of map.
                        @Override public void onNext(String value) {
                        }

                        // loadMusicList catches its own exceptions and still returns its input. A
                        // failed read therefore ends in onComplete with an empty list and the
                        // empty text, not here.
                        @Override public void onError(Throwable throwable) {

                        }

                        // Used by the default row's click listener. selectDefault below does the
                        // same for the button itself, so a tap on either gives the same state.
                        private void selectDefaultLayout(View view) {
                            try {
                                default_ringtone.setChecked(true);
                                contact_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void selectDefault(View view) {
                            try {
                                default_ringtone.setChecked(true);
                                contact_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        private void selectAlarmLayout(View view) {
                            try {
                                alarmRingtoneBtn.setChecked(true);
                                contact_ringtone.setChecked(false);
                                default_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void selectAlarm(View view) {
                            try {

                                alarmRingtoneBtn.setChecked(true);
                                contact_ringtone.setChecked(false);
                                default_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void selectContact(View view) {
                            try {
                                contact_ringtone.setChecked(true);
                                default_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void selectContactLayout(View view) {
                            try {
                                contact_ringtone.setChecked(true);
                                default_ringtone.setChecked(false);
                                notification_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        private void selectNotificationLayout(View view) {
                            try {
                                notification_ringtone.setChecked(true);
                                contact_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);
                                default_ringtone.setChecked(false);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        private void selectNotification(View view) {
                            try {
                                notification_ringtone.setChecked(true);
                                contact_ringtone.setChecked(false);
                                alarmRingtoneBtn.setChecked(false);
                                default_ringtone.setChecked(false);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // Cancel button; the isShowing check skips the dismiss when the sheet is
                        // already closed.
                        private void dismissRingtoneDialog(View view) {
                            try {
                                if (ringtoneDialog.isShowing()) {
                                    ringtoneDialog.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Yes button of the delete sheet. Playback is stopped first so the song
                        // being removed is not the one playing. DeleteHelper then decides between
                        // an immediate list update and a system prompt.
                        private void confirmDelete(View view) {
                            try {
                                stopPlayback();
                                // The index is taken before anything changes. indexOf matches with
                                // Music.equals, and pos is reused for the remove and both adapter
                                // notifications.
                                int pos = musicList.indexOf(selectedMusic);


                                // A null result takes the branch below, which updates the list at
                                // once. Any other result is a prompt the user must answer, and it
                                // is handled under deleteRequestCode.
                                IntentSender intentSender = DeleteHelper.createDeleteRequest(requireContext(), selectedMusic);
                                if (intentSender == null) {
                                    // Read before the row is removed; selectedMusic still holds
                                    // the song, so its content URI string is what MediaScanner is
                                    // given.
                                    String fdPath = getAudioUri().toString();
                                    musicList.remove(pos);
                                    adapter.notifyItemRemoved(pos);
                                    // Rebinds rows from pos onward so their shown positions match
                                    // the list. Example: deleting index 2 of 5 leaves 4 rows, and
                                    // the rows that were at 3 and 4 are rebound at 2 and 3.
                                    adapter.notifyItemRangeChanged(pos, musicList.size());
                                    new MediaScanner(requireActivity(), fdPath);
                                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();

                                    // The empty text is the only empty state; the RecyclerView
                                    // stays in place with no rows.
                                    if (musicList.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // The deletion has to be confirmed by the user; the result arrives in onActivityResult
                                    try {
                                        // Because the fragment starts the prompt, the answer comes
                                        // back tagged with deleteRequestCode, and only RESULT_OK
                                        // leads to the row being removed.
                                        startIntentSenderForResult(intentSender, deleteRequestCode, null, 0, 0, 0, null);

                                    } catch (IntentSender.SendIntentException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                                // Dismissing here in both branches fires the dismiss listener set
                                // below. The shared native ad is reloaded after yes, after no, and
                                // after a back press.
                                deleteDialog.dismiss();

                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        // No button: only closes the sheet. selectedMusic and the list are left as
                        // they were.
                        private void dismissDeleteDialog(View view) {
                            try {
                                deleteDialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        // With no songs it only shows the empty text. Otherwise it wires the list
                        // and builds both bottom sheets, so the sheets that row actions need exist
                        // only once the list has rows.
                        @Override public void onComplete() {

                            try {
                                progressBar.setVisibility(View.GONE);
                                if (musicList.size() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                } else {

                                    // The layout manager and adapter get the application context
                                    // rather than the activity.
                                    recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(progressBar.getContext().getApplicationContext()));
                                    adapter = new MusicAdapter(progressBar.getContext().getApplicationContext(), musicList);
                                    adapter.setMusicActionListener(RingtoneCreationsFragment.this);
                                    recyclerView.setNestedScrollingEnabled(false);
                                    // Keeps up to 15 off-screen row views ready. Fixed size tells
                                    // RecyclerView that adapter changes do not alter its own size,
                                    // so removals do not make it ask its parent for a new layout.
                                    recyclerView.setItemViewCacheSize(15);
                                    recyclerView.setHasFixedSize(true);
                                    // After the adapter is set, change animations are turned off
                                    // so notifyItemRangeChanged rebinds rows in place without a
                                    // cross-fade. If there were no item animator, requireNonNull
                                    // would throw and the outer catch would skip building both
                                    // sheets.
                                    recyclerView.setAdapter(adapter);
                                    ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

                                    // The ringtone sheet is inflated with no root because
                                    // setContentView gives it its parent, and that parent is the
                                    // view BottomSheetBehavior is read from.
                                    ringtoneDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View ringtoneDialogView = inflater.inflate(R.layout.creations_ringtone_setdialog_main, null);
                                    ringtoneDialog.setContentView(ringtoneDialogView);
                                    // Open the bottom sheet fully expanded
                                    BottomSheetBehavior.from((View) ringtoneDialogView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                                    ringtoneDialog.setCancelable(true);
                                    // The radio buttons are kept in fields for
                                    // applySelectedRingtone; the row layouts stay local because
                                    // only their click listeners need them.
                                    default_ringtone = ringtoneDialogView.findViewById(R.id.default_ringtone);
                                    RelativeLayout default_layout = ringtoneDialogView.findViewById(R.id.default_lay);
                                    alarmRingtoneBtn = ringtoneDialogView.findViewById(R.id.alarm_ringtone);
                                    RelativeLayout alarm_layout = ringtoneDialogView.findViewById(R.id.alarm_lay);
                                    notification_ringtone = ringtoneDialogView.findViewById(R.id.notification_ringtone);
                                    RelativeLayout notification_layout = ringtoneDialogView.findViewById(R.id.notification_lay);
                                    contact_ringtone = ringtoneDialogView.findViewById(R.id.contact_ringtone);
                                    RelativeLayout contact_layout = ringtoneDialogView.findViewById(R.id.contact_lay);
                                    set = ringtoneDialogView.findViewById(R.id.set);
                                    CardView cancel = ringtoneDialogView.findViewById(R.id.cancel);
                                   // No option is checked by code before the sheet is shown.
                                   // Because the sheet is reused, whatever the user last checked
                                   // stays checked the next time it opens.
                                   default_layout.setOnClickListener(v -> selectDefaultLayout(v));

                                   default_ringtone.setOnClickListener(v -> selectDefault(v));

                                   alarm_layout.setOnClickListener(v -> selectAlarmLayout(v));

                                   alarmRingtoneBtn.setOnClickListener(v -> selectAlarm(v));

                                   contact_ringtone.setOnClickListener(v -> selectContact(v));

                                   contact_layout.setOnClickListener(v -> selectContactLayout(v));

                                   notification_layout.setOnClickListener(v -> selectNotificationLayout(v));

                                   notification_ringtone.setOnClickListener(v -> selectNotification(v));

                                   cancel.setOnClickListener(v -> dismissRingtoneDialog(v));


                                    // The delete sheet is built once and shown by onDelete. Its
                                    // Yes and No buttons are wired here, and its ad placeholder
                                    // may be filled below.
                                    deleteDialog = new BottomSheetDialog(requireActivity());
                                    LayoutInflater inflater2 = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View dialogView = inflater2.inflate(R.layout.deletedialog, null);
                                    deleteDialog.setContentView(dialogView);
                                    CardView no = dialogView.findViewById(R.id.no);
                                    CardView yes = dialogView.findViewById(R.id.yes);
                                    FrameLayout framelayout = dialogView.findViewById(R.id.popup_ad_placeholder);

                                   yes.setOnClickListener(v -> confirmDelete(v));
                                   no.setOnClickListener(v -> dismissDeleteDialog(v));
                                    // An ad is shown in the delete dialog only when the holder
                                    // already has one and isRecentAdsCall allows it for the stored
                                    // time.
                                    adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
                                    // When the holder is null, ad is not touched, so on a first
                                    // build it stays null and no ad is shown.
                                    if (adHolder != null) {
                                        ad = adHolder.getNativeAd();
                                    }
                                    if (ad != null) {
                                        // The last common-ad time is read from the appOpenAd
                                        // preferences under adCommonTime; 0 is passed when nothing
                                        // was stored.
                                        SharedPreferences preferences = progressBar.getContext().getApplicationContext().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                                        LayoutInflater inflater3 = getLayoutInflater();
                                        boolean show = VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0, (preferences.getLong("adCommonTime", 0)));
                                        if (show) {
                                            // The ad layout is inflated with no parent, and
                                            // nativeAdCall places it into the sheet's placeholder.
                                            // nativeAdView must be found first because
                                            // nativeAdCall fills it.
                                            View adLayout = inflater3.inflate(R.layout.ad_unified, null);
                                            nativeAdView = adLayout.findViewById(R.id.ad);
                                            nativeAdCall(adLayout, framelayout);
                                        } else {
                                            // The ad is dropped so it is neither drawn nor held,
                                            // and a new common ad is requested from the ads
                                            // manager.
                                            ad = null;
                                            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                                        }
                                    }
                                    // Wrapped in its own try so a failing ad request cannot break
                                    // the closing of the sheet.
                                    deleteDialog.setOnDismissListener(dialogInterface -> {
                                        try {
                                            VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });


                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Runs on the io thread through map. It gets a MusicViewModel scoped to this fragment, built
     * with the application context, the folder-name string resource and the value 2, and copies
     * its songs into musicList.
     */
    private String loadMusicList(String message) throws Exception {

        try {
            List<Music> songsList = new ViewModelProvider(this, new ViewModelArgs(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.audio_merge_folder_name), 2)).get(MusicViewModel.class).loadMusic(false);

            // Replaces the list, so a view created again for this fragment holds one copy.
            musicList.clear();
            musicList.addAll(songsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The input passes through unchanged so the one item still reaches onNext and the stream
        // can complete.
        return message;
    }

    /**
     * Emits a single empty string and completes, so map runs loadMusicList exactly once per
     * subscription.
     */
    private Observable<String> createLoadObservable() {
        return Observable.just("");
    }

    /**
     * Halts sound from the adapter's player. The player is stopped only while playing, but
     * progress updates are stopped whenever an adapter exists. An IllegalStateException from the
     * player is caught so callers go on with their work.
     */
    public void stopPlayback() {
        if (adapter != null) {
            try {
                final MediaPlayer mediaPlayer = adapter.getMediaPlayer();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    // reset returns the stopped player to its idle state so another file can be
                    // loaded into it.
                    mediaPlayer.reset();
                }
                adapter.stopProgressUpdates();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A negative playing position means no row is playing; otherwise the adapter is asked to stop
     * that row through recyclerView.
     */
    public void stopPlayingItem() {
        if (adapter != null && recyclerView != null) {
            final int playingPosition = adapter.getPlayingPosition();
            if (playingPosition > -1) {
                adapter.stopItemPlayback(recyclerView, playingPosition);
            }
        }
    }


   /**
    * Stops any sound before leaving for ContactsActivity.
    */
   void launchContactEditor(Uri uri) {
        try {
            stopPlayback();
            openContactEditor(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the screen stops both the player and the playing row, the same steps as stopPlayback
     * followed by stopPlayingItem.
     */
    @Override public void onPause() {
        super.onPause();
        try {

            stopPlayback();
            if (adapter != null && recyclerView != null) {
                final int playingPosition = adapter.getPlayingPosition();
                if (playingPosition > -1) {
                    adapter.stopItemPlayback(recyclerView, playingPosition);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Stores the song and shows the reused ringtone sheet; the choice is applied later in
     * applySelectedRingtone.
     */
    @Override
    public void onSetRingtone(Music music, int position) {
        selectedMusic = music;
        showRingtoneDialog();
    }



    /**
     * Shares the song by its MediaStore content URI, not by a file path.
     */
    @Override public void onShare(Music music, int position) {
        try {
            selectedMusic = music;
            Uri fileUri = getAudioUri();
            shareAudio(fileUri);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the delete sheet only when it was built, meaning the list had songs, and is not
     * already open, so a second tap while it is open does nothing.
     */
    @Override public void onDelete(Music music, int position) {

        try {
            selectedMusic = music;
            if (deleteDialog != null && !deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the MediaStore row URI from the song id. Example: id 57 gives EXTERNAL_CONTENT_URI
     * followed by /57. selectedMusic must be set first.
     */
    Uri getAudioUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedMusic.id);
    }


    /**
     * The chooser lists apps that accept ACTION_SEND with an audio type; a failure to start it is
     * caught instead of crashing.
     */
    private void shareAudio(Uri fileUri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(share, "Share File Via"));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the Set listener on every show; the listener reads the radio state only when it is
     * pressed.
     */
    private void showRingtoneDialog() {
        try {
            ringtoneDialog.show();
            set.setOnClickListener(view -> applySelectedRingtone(view));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the sheet, then acts on the checked option. For the three system sounds on Android
     * 6.0 and later, a missing write-settings permission opens that settings page for this app and
     * the work finishes in onActivityResult. With the permission, or on older versions, the sound
     * is written at once. With no option checked nothing else happens.
     */
    private void applySelectedRingtone(View view) {
        ringtoneDialog.dismiss();

        if (default_ringtone.isChecked()) {
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                try {
                    // canWrite is checked on every press, so a permission revoked since the last
                    // change sends the user to the settings page again.
                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 100 marks the phone ringtone, 101 the alarm and 102 the
                        // notification sound; onActivityResult picks the sound type from these.
                        startActivityForResult(intent, 100);
                    } else {
                        // Sets the system default ringtone to this song's MediaStore URI; if it
                        // throws, the catch skips the success toast.
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getAudioUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                // Before Android 6.0 no write-settings permission is checked, so the ringtone is
                // written directly.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        } else if (notification_ringtone.isChecked()) {
            // Notification sound: the same steps as the ringtone branch, with TYPE_NOTIFICATION
            // and request code 102.
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {

                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 102);

                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getAudioUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar
                            .getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else if (alarmRingtoneBtn.isChecked()) {
            // Alarm sound: the same steps, with TYPE_ALARM and request code 101.
            stopPlayback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {

                    if (!Settings.System.canWrite(requireContext())) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                    } else {
                        RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getAudioUri());
                        Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                        ringtoneDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                    ringtoneDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        } else if (contact_ringtone.isChecked()) {
            // Reset before the interstitial is shown so handleContactClick opens the editor once
            // for this press.
            count = 0;
            stopPlayback();
            // The contact editor opens from InterstitialHelper's callback, not directly from the
            // Set press.
            InterstitialHelper.show(getActivity(), () -> RingtoneCreationsFragment.this.handleContactClick());

        }
    }

    /**
     * Example: if the callback runs twice for one press, count becomes 1 and the editor opens,
     * then 2 and the call is ignored.
     */
    private void handleContactClick() {

        try {
            // Only the first callback opens the contact editor
            count++;
            if (count == 1) {
                Uri fileUri = getAudioUri();

                launchContactEditor(fileUri);


            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * ContactsActivity receives the song's content URI string under contactEdit and its title
     * under title. The Intent's component is built from the application context, and the
     * fragment's host starts it.
     */
    private void openContactEditor(Uri uri) {
        try {
            Intent intent = new Intent(progressBar.getContext().getApplicationContext(), ContactsActivity.class);
            intent.putExtra("contactEdit", uri.toString());
            intent.putExtra("title", selectedMusic.title);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the returns started here: 100, 101 and 102 from the write-settings page and
     * deleteRequestCode from the delete prompt. For the first three the result code is not read;
     * canWrite is asked again and the sound is set only if permission is now granted, so backing
     * out of settings changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 101) {
            try {

                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_ALARM, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_alaramtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 102) {
            try {
                if (Settings.System.canWrite(requireContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_NOTIFICATION, getAudioUri());
                    Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.default_notificationmtone_success_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Only a confirmed delete is handled. DeleteHelper is asked again, and the row is
                // removed only when it now returns null.
                if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK) {
                    if (DeleteHelper.createDeleteRequest(requireActivity(), selectedMusic) == null) {
                        try {
                            // The position is looked up again in the list the adapter shows; the
                            // steps that follow match the immediate branch of confirmDelete.
                            int pos = musicList.indexOf(selectedMusic);
                            musicList.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            adapter.notifyItemRangeChanged(pos, musicList.size());
                            if (musicList.size() == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(progressBar.getContext().getApplicationContext(), progressBar.getContext().getApplicationContext().getString(R.string.delete_file_successfully), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Fills nativeAdView from the shared ad, then places its layout into the placeholder;
     * removeAllViews first keeps only one ad layout there.
     */
    private void nativeAdCall(View view, FrameLayout framelayout) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(ad, nativeAdView, false);
            framelayout.removeAllViews();
            framelayout.addView(view);
            framelayout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases fragment-level work: cancels a load in progress, stops sound, drops the ad
     * references and destroys the ad view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (disposables != null) {
                // clear disposes the load subscription, and dispose makes the container dispose
                // anything added later at once. Setting the field to null lets this block run only
                // once.
                disposables.clear();
                disposables.dispose();
                disposables = null;
            }
            stopPlayback();

            if (ad != null) {
                ad = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }

            if (nativeAdView != null) {
                // destroy releases the native ad view's resources before the reference is dropped.
                nativeAdView.destroy();
                nativeAdView = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
