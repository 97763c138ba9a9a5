/*
 * Shows a list of songs loaded through MusicViewModel so the user can pick at least two, and lets
 * them switch folders, search and sort. onCreate finds the views, locks the next button and starts
 * a LoadSongsTask as currentSortTask; that task and its helpers work on this activity's
 * package-visible fields. allSongs holds the full list being shown, filteredSongs holds search
 * matches, and selectedSongs holds picks in tap order. Folder and sort work starts only while
 * currentSortTask is null, and each such task clears it in onPostExecute. Playback is stopped on
 * pause, stop, back exit and destroy.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;
import com.ralrodor.video.audio.converter.model.Music;

import app.media.adapters.FolderAdapter;
import app.media.adapters.SongAdapter;

import tasks.TaskRunner;
import utils.DensityUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import comparators.MusicComparator;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import model.FolderInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicListActivity extends BaseActivity implements FolderAdapter.FolderClickListener, SongAdapter.SelectionListener {
    SongAdapter adapter;
    RecyclerView songsRecyclerView;
    RecyclerView foldersRecyclerView;
    private TextView folderNameTextView;
    BottomNavigationView bottomNavigationView;
    private TextView songsCountTextView;
    CardView nextButton;
    /**
     * Weak references to this activity, read through get() by LoadSongsTask for the ViewModel
     * scope and the adapter listeners; onDestroy clears them.
     */
    WeakReference<MusicListActivity> activityRef;
    WeakReference<SongAdapter.SelectionListener> songsItemListenerRef;
    WeakReference<FolderAdapter.FolderClickListener> foldersItemListenerRef;
    ImageView searchImageView;
    ImageView dateNameDurationSortImageView;
    ImageView descendingAscendingSortImageView;
    PopupWindow sortPopupWindow;
    LinearLayoutManagerWrapper layoutManager;
    RadioGroup sortRadioGroup;
    ConstraintLayout folderSelectionLayout;
    AppCompatEditText searchEditText;
    ImageView searchCloseImageView;
    ConstraintLayout searchLayout;
    /**
     * Latest text of the search bar, written by SearchTextWatcher on every edit and read by
     * filterSongs.
     */
    String searchQuery;
    /**
     * True from a search's subscription until it completes or fails; SearchTextWatcher starts no
     * search while it is set.
     */
    boolean isSearching;
    private ProgressBar progressBar;
    TextView emptyTextView;
    /**
     * The list returned by loadMusic; allSongs holds its own copy of these items, which sorting
     * and folder changes rewrite.
     */
    List<Music> loadedSongs;
    /**
     * The list task now running, or null. It works as a lock: folder clicks and both sort controls
     * start work only when it is null.
     */
    TaskRunner.BackgroundTask<Boolean> currentSortTask;
    final List<Music> allSongs = new ArrayList<>();
    /**
     * An ArrayList so it can go into an Intent as a parcelable list extra.
     */
    final ArrayList<Music> selectedSongs = new ArrayList<>();
    /**
     * Matches of the current search. While it is non-empty, sort tasks sort it and show it instead
     * of allSongs.
     */
    final List<Music> filteredSongs = new ArrayList<>();
    /**
     * Holds search subscriptions so onDestroy can dispose of them.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Emits one empty string and completes, so the chain in searchSongs runs filterSongs once per
     * call.
     */
    private Observable<String> createQueryObservable() {
        return Observable.just("");
    }

    private void onBackClick(View view) {
        finish();
    }

    // Collects the songs whose title matches the current search query
    private String filterSongs(String discard) throws Exception {
        // Matches are appended without clearing filteredSongs first; SearchTextWatcher clears it
        // before starting a search. Songs with no title are skipped. The argument is returned
        // unchanged, so the map step passes its item through.
        try {
            for (Music musicItem : this.allSongs) {
                String title = musicItem.title;
                if (title != null && DensityUtils.matches(title, this.searchQuery)) {
                    this.filteredSongs.add(musicItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return discard;
    }

    /**
     * onStart sets isSearching, so edits made during a search only update searchQuery and start no
     * new search. onComplete clears the flag and, while the search bar is open, shows either the
     * matches or the empty text.
     */
    final void searchSongs() {
        try {
            // The scan runs on an io scheduler thread and the callbacks run on the main thread,
            // where the views are touched. The disposable is kept so onDestroy can stop a running
            // search.
            this.compositeDisposable.add(
                createQueryObservable().
                map(aString -> filterSongs(aString)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
                    // The single empty string carries no result; the matches arrive through
                    // filteredSongs.
                    @Override
                    public void onNext(String t) {
                    }

                    @Override
                    public void onComplete() {
                        try {
                            MusicListActivity.this.progressBar.setVisibility(View.GONE);
                            MusicListActivity.this.isSearching = false;
                            // A search bar closed while this ran has already put the full list
                            // back, so these matches are dropped.
                            if (MusicListActivity.this.searchLayout.getVisibility() != View.VISIBLE) {
                                MusicListActivity.this.filteredSongs.clear();
                                return;
                            }
                            // Example: a query matching nothing shows the empty text and hides the
                            // list; clearing the text or closing the bar resets both.
                            if (MusicListActivity.this.filteredSongs.size() == 0) {
                                MusicListActivity.this.emptyTextView.setVisibility(View.VISIBLE);
                                MusicListActivity.this.songsRecyclerView.setVisibility(View.GONE);
                            } else {
                                MusicListActivity.this.emptyTextView.setVisibility(View.GONE);
                                MusicListActivity.this.songsRecyclerView.setVisibility(View.VISIBLE);
                                MusicListActivity.this.adapter.updateSongs(MusicListActivity.this.filteredSongs, MusicListActivity.this.songsRecyclerView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed search resets the flag so that later edits can start a new one.
                    @Override
                    public void onError(Throwable e) {
                        MusicListActivity.this.isSearching = false;
                    }

                    // Called on subscription, still inside the caller's text change, so the flag
                    // is up before the next edit is handled.
                    @Override
                    protected void onStart() {
                        super.onStart();
                        MusicListActivity.this.isSearching = true;
                        MusicListActivity.this.progressBar.setVisibility(View.VISIBLE);
                    }
                })
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the input method to show the keyboard for the search field; nothing happens if the
     * service is missing.
     */
    final void showSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(this.searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Stops and resets the adapter's player only while it is playing, then releases it either way.
     * With no adapter, as before loading ends, it does nothing.
     */
    final void stopPlayback() {
        SongAdapter songAdapter = this.adapter;
        if (songAdapter != null) {
            try {
                MediaPlayer player = songAdapter.getMediaPlayer();
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
                this.adapter.releasePlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the songs of a tapped folder, sorted by the current radio choice and direction, and is
     * refused while another list task runs. The folder's own song list is sorted in place and then
     * copied into allSongs, replacing its contents. filteredSongs is cleared so that the new
     * folder is shown in full.
     */
    @Override
    public void onFolderClick(FolderInfo folderInfo) {
        try {
            this.adapter.getPlayingPosition();
            if (this.adapter == null || this.currentSortTask != null) {
                return;
            }
            TaskRunner.BackgroundTask<Boolean> folderTask = new TaskRunner.BackgroundTask<Boolean>() {
                Parcelable scrollState = null;

                @Override
                public Boolean doInBackground() {
                    try {
                        List list = folderInfo.songs;
                        int checkedRadioButtonId = MusicListActivity.this.sortRadioGroup.getCheckedRadioButtonId();
                        if (MusicListActivity.this.layoutManager != null) {
                            this.scrollState = MusicListActivity.this.layoutManager.onSaveInstanceState();
                        }
                        // Date, name and duration map to MusicComparator arguments 1, 2 and 3, as
                        // in RadioSortTask; with no button checked the list keeps its order.
                        if (checkedRadioButtonId == R.id.date_radio_button) {
                            Collections.sort(list, new MusicComparator(1));
                        } else if (checkedRadioButtonId == R.id.name_radio_button) {
                            Collections.sort(list, new MusicComparator(2));
                        } else if (checkedRadioButtonId == R.id.duration_radio_button) {
                            Collections.sort(list, new MusicComparator(3));
                        }
                        // The sorted order is kept only when the tag equals the descending string.
                        // Any other tag flips the list, a missing tag included, since
                        // String.valueOf turns null into "null".
                        if (!String.valueOf(MusicListActivity.this.descendingAscendingSortImageView.getTag()).equals(MusicListActivity.this.getString(R.string.descending_order))) {
                            Collections.reverse(list);
                        }
                        MusicListActivity.this.allSongs.clear();
                        MusicListActivity.this.allSongs.addAll(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Boolean r) {
                    try {
                        // Clearing the lock first lets new work start even if a later line throws.
                        MusicListActivity.this.currentSortTask = null;
                        MusicListActivity.this.filteredSongs.clear();
                        MusicListActivity.this.adapter.updateSongs(MusicListActivity.this.allSongs, MusicListActivity.this.songsRecyclerView);
                        if (this.scrollState != null && MusicListActivity.this.layoutManager != null) {
                            MusicListActivity.this.layoutManager.onRestoreInstanceState(this.scrollState);
                        }
                        // Returns from the folder list to the song list with its controls and
                        // shows the chosen folder's name.
                        MusicListActivity.this.foldersRecyclerView.setVisibility(View.GONE);
                        MusicListActivity.this.bottomNavigationView.setVisibility(View.VISIBLE);
                        MusicListActivity.this.songsRecyclerView.setVisibility(View.VISIBLE);
                        MusicListActivity.this.folderNameTextView.setText(folderInfo.name);
                        MusicListActivity.this.searchImageView.setVisibility(View.VISIBLE);
                        MusicListActivity.this.descendingAscendingSortImageView.setVisibility(View.VISIBLE);
                        MusicListActivity.this.dateNameDurationSortImageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            this.currentSortTask = folderTask;
            TaskRunner.execute(folderTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Back closes the innermost layer first: the folder list, then the search bar, and only then
     * leaves the screen after stopping playback. Example: with folders open and search closed, one
     * press shows the songs again and a second press leaves.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.foldersRecyclerView.getVisibility() == View.VISIBLE) {
                this.foldersRecyclerView.setVisibility(View.GONE);
                this.bottomNavigationView.setVisibility(View.VISIBLE);
                this.songsRecyclerView.setVisibility(View.VISIBLE);
                this.searchImageView.setVisibility(View.VISIBLE);
                this.descendingAscendingSortImageView.setVisibility(View.VISIBLE);
                this.dateNameDurationSortImageView.setVisibility(View.VISIBLE);
            } else if (this.searchLayout.getVisibility() == View.VISIBLE) {
                this.folderSelectionLayout.setVisibility(View.VISIBLE);
                this.searchImageView.setVisibility(View.VISIBLE);
                this.searchLayout.setVisibility(View.GONE);
                this.searchEditText.clearFocus();
                this.searchEditText.setCursorVisible(false);
                if (this.searchEditText.getText() != null) {
                    this.searchEditText.getText().clear();
                }
                // Clearing the text reaches SearchTextWatcher, but that path does nothing while a
                // search is running, so the full list is put back here directly.
                this.adapter.updateSongs(this.allSongs, this.songsRecyclerView);
                // Hides an empty text left by an earlier search, as closing the bar does.
                this.emptyTextView.setVisibility(View.GONE);
                this.songsRecyclerView.setVisibility(View.VISIBLE);
            } else {
                stopPlayback();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_music_list);
        try {
            this.activityRef = new WeakReference<>(this);
            this.songsItemListenerRef = new WeakReference<>(this);
            this.foldersItemListenerRef = new WeakReference<>(this);
            this.searchImageView = findViewById(R.id.search_image_view);
            this.searchCloseImageView = findViewById(R.id.mp3_search_close_image_view);
            this.searchLayout = findViewById(R.id.music_search_layout);
            this.dateNameDurationSortImageView = findViewById(R.id.date_name_duration_sort_image_view);
            this.descendingAscendingSortImageView = findViewById(R.id.descending_ascending_sort_image_view);
            this.progressBar = findViewById(R.id.progress_bar);
            this.emptyTextView = findViewById(R.id.textview);
            AppCompatImageView backButton = findViewById(R.id.back_button);
            this.bottomNavigationView = findViewById(R.id.bottom_navigation_view);
            this.songsCountTextView = findViewById(R.id.songs_count_text_view);
            this.nextButton = findViewById(R.id.next_material_button);
            this.folderNameTextView = findViewById(R.id.folder_name_text_view);
            this.folderSelectionLayout = findViewById(R.id.folder_selection_layout);
            this.searchEditText = findViewById(R.id.search_edit_text);
            this.songsRecyclerView = findViewById(R.id.songs_recycler_view);
            this.foldersRecyclerView = findViewById(R.id.folders_recycler_view);
            // The next button starts disabled and grey because nothing is picked yet;
            // onSelectionChanged turns it on.
            this.nextButton.setEnabled(false);
            this.nextButton.setClickable(false);
            this.nextButton.setFocusable(false);
            this.nextButton.setCardBackgroundColor(getResources().getColor(R.color.color_gray_66));
            // Registering the load as currentSortTask keeps folder clicks out until the load
            // finishes and clears the field.
            this.currentSortTask = new LoadSongsTask(this);
            TaskRunner.execute(this.currentSortTask);
            backButton.setOnClickListener(view -> onBackClick(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback, drops the weak references, disposes search subscriptions and cancels any
     * running list task. Each field is nulled once handled, so a second pass skips it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopPlayback();
            if (this.activityRef != null) {
                this.activityRef.clear();
                this.activityRef = null;
            }
            if (this.songsItemListenerRef != null) {
                this.songsItemListenerRef.clear();
                this.songsItemListenerRef = null;
            }
            if (this.foldersItemListenerRef != null) {
                this.foldersItemListenerRef.clear();
                this.foldersItemListenerRef = null;
            }
            CompositeDisposable disposables = this.compositeDisposable;
            if (disposables != null) {
                disposables.dispose();
                this.compositeDisposable.clear();
                this.compositeDisposable = null;
            }
            TaskRunner.Task backgroundTask = this.currentSortTask;
            if (backgroundTask != null) {
                backgroundTask.cancel();
                this.currentSortTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is stopped and the adapter told to pause the playing row, so no preview keeps
     * playing while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            stopPlayback();
            SongAdapter songAdapter = this.adapter;
            if (!(songAdapter == null || this.songsRecyclerView == null)) {
                songAdapter.pausePlaybackAt(this.songsRecyclerView, songAdapter.getPlayingPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any playback again once the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter callback for a selection change; wasSelected tells whether the song was picked
     * before. A picked song is removed from selectedSongs by equality through indexOf; otherwise
     * it is appended. The count text and the next button are then updated. Example: going from 1
     * to 2 picks enables the button, and deselecting one, back to 1, disables it again.
     */
    @Override
    public void onSelectionChanged(int position, boolean wasSelected, Music selectedItem) {
        try {
            if (wasSelected) {
                int indexOf = this.selectedSongs.indexOf(selectedItem);
                // indexOf gives -1 for a song not in the list, so nothing is removed then.
                if (indexOf > -1 && indexOf < this.selectedSongs.size()) {
                    this.selectedSongs.remove(indexOf);
                }
            } else {
                this.selectedSongs.add(selectedItem);
            }
            this.songsCountTextView.setText(getString(R.string.songs_selected_string, String.valueOf(this.selectedSongs.size())));
            // The next button is enabled only once at least two songs are selected
            if (this.selectedSongs.size() >= 2) {
                this.nextButton.setEnabled(true);
                this.nextButton.setClickable(true);
                this.nextButton.setFocusable(true);
                this.nextButton.setCardBackgroundColor(getResources().getColor(R.color.subthemecolor));
                return;
            }
            this.nextButton.setEnabled(false);
            this.nextButton.setClickable(false);
            this.nextButton.setFocusable(false);
            this.nextButton.setCardBackgroundColor(getResources().getColor(R.color.color_gray_66));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
