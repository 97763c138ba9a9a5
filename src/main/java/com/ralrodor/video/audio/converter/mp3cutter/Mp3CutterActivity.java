/*
 * A screen that lists the device's songs, lets the user search, sort and narrow them by folder,
 * and opens the chosen song in RingtoneEditActivity. LoadMusicTask and the helper classes read and
 * write its package-private fields as shared state. allMusic holds the list on display,
 * filteredMusic holds the search matches, and currentTask keeps a second list task from starting
 * before the first has finished. onCreate binds the views and starts LoadMusicTask, which attaches
 * the remaining handlers. Search runs through an RxJava chain, and a folder pick runs as a task
 * that refills allMusic.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.RingtoneEditActivity;
import com.ralrodor.video.audio.converter.activity.BaseActivity;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;
import com.ralrodor.video.audio.converter.model.Music;

import app.media.adapters.FolderAdapter;
import app.media.adapters.SongListAdapter;

import comparators.MusicComparator;
import model.FolderInfo;
import tasks.TaskRunner;
import utils.DensityUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mp3CutterActivity extends BaseActivity implements FolderAdapter.FolderClickListener, SongListAdapter.SongSelectListener {

    TextView emptyTextView;
    private TextView folderNameView;
    private ProgressBar progressBar;
    /**
     * Weak references to this activity that LoadMusicTask reads; onDestroy clears them and sets
     * them to null.
     */
    WeakReference<Mp3CutterActivity> activityRef;
    WeakReference<FolderAdapter.FolderClickListener> folderListenerRef;
    WeakReference<SongListAdapter.SongSelectListener> songListenerRef;
    /**
     * The working list on display. The sort tasks reorder it in place and a folder pick refills
     * it, so it is final and keeps the same list instance.
     */
    final List<Music> allMusic = new ArrayList<>();
    /**
     * Search matches, kept in allMusic order; an empty list is treated everywhere as no active
     * filter.
     */
    final List<Music> filteredMusic = new ArrayList<>();
    RecyclerView folderListView;
    ImageView sortOrderImageView;
    ImageView sortTypeImageView;
    /**
     * True from subscription until the search completes or fails; SearchTextWatcher skips new
     * queries while it is set.
     */
    boolean searching;
    /**
     * The latest text from the search box, read by filterByQuery when the search runs.
     */
    String searchQuery;
    ImageView searchImageView;
    ImageView searchCloseImageView;
    ConstraintLayout searchLayout;
    ConstraintLayout folderSelectionLayout;
    RadioGroup sortRadioGroup;
    AppCompatEditText searchEditText;
    /**
     * Holds the search subscription so onDestroy can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    PopupWindow sortingPopup;
    SongListAdapter songsAdapter;
    RecyclerView songsList;
    LinearLayoutManagerWrapper layoutManager;
    List<Music> loadedMusic;
    /**
     * Non-null while a list task runs. Handlers start a new task only when it is null, and each
     * task's onPostExecute sets it back to null.
     */
    TaskRunner.BackgroundTask<Boolean> currentTask;

    /**
     * Emits one empty string, which only triggers a single pass of filterByQuery; the observer
     * ignores the value.
     */
    private Observable<String> createSearchSource() {
        return Observable.just("");
    }

    private void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Appends to filteredMusic every track whose non-null title matches searchQuery, keeping
     * allMusic order. It only appends, so the caller must clear filteredMusic first, as
     * SearchTextWatcher does. The argument is returned unchanged to satisfy map.
     */
    private String filterByQuery(String songName) throws Exception {
        try {
            for (Music track : allMusic) {
                String name = track.title;
                if (name != null && DensityUtils.matches(name, searchQuery))
                    filteredMusic.add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songName;
    }

    final void startSearch() {
        try {
            // Filters off the main thread and shows the result on the main thread
            disposables.add(createSearchSource()
                    .map(this::filterByQuery)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String s) {
                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                            // onStart is called while subscribeWith runs, before any filtering, so
                            // the flag is already set when the next keystroke arrives.
                            searching = true;
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                progressBar.setVisibility(View.GONE);
                                searching = false;
                                // With no matches, the empty message is shown and the list is
                                // hidden instead of binding an empty list.
                                if (filteredMusic.size() == 0) {
                                    emptyTextView.setVisibility(View.VISIBLE);
                                    songsList.setVisibility(View.GONE);
                                } else {
                                    emptyTextView.setVisibility(View.GONE);
                                    songsList.setVisibility(View.VISIBLE);
                                    songsAdapter.setSongs(filteredMusic, songsList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Clearing the flag lets the next keystroke start a new search.
                            searching = false;
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; if there is no input service,
     * nothing happens.
     */
    final void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Stops the adapter's player only if it is playing, then resets it to the idle state and stops
     * progress updates. An IllegalStateException from a player in the wrong state is logged.
     */
    private void stopPlayback() {
        if (songsAdapter != null) {
            try {
                MediaPlayer mediaPlayer = songsAdapter.getMediaPlayer();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                songsAdapter.stopProgressUpdates();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSongSelected(Music song) {
        try {
            String fileName = song.name;
            // The content URI is built from the song's MediaStore id, so the editor receives a
            // content URI string.
            Uri contentUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            // A song with no name is not opened; a toast is shown instead.
            if (fileName != null) {
                Intent intent = new Intent(getApplicationContext(), RingtoneEditActivity.class);
                intent.putExtra("editFile", contentUri.toString());
                intent.putExtra("song_name", fileName);
                intent.putExtra("duration", song.duration);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), baseContext.getString(R.string.file_not_created), Toast.LENGTH_SHORT).show();
            }
            // Playback stops whether or not the editor was opened, and stopPlaybackAt is given the
            // row that was playing.
            stopPlayback();
            if (songsAdapter != null) {
                songsAdapter.stopPlaybackAt(songsList, songsAdapter.getPlayingPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFolderClick(FolderInfo folderInfo) {
        try {
            songsAdapter.getPlayingPosition();
            if (songsAdapter != null) {
                if (currentTask == null) {
                    // Refills allMusic with the clicked folder's songs, ordered by the current
                    // sort type and direction, then switches back to the song list.
                    currentTask = new TaskRunner.BackgroundTask<Boolean>() {

                        Parcelable listState = null;

                        @Override
                        public void onPostExecute(Boolean success) {
                            try {
                                currentTask = null;
                                // Search matches from the earlier list no longer apply, so they
                                // are dropped.
                                filteredMusic.clear();
                                songsAdapter.setSongs(allMusic, songsList);
                                // The scroll state saved before the swap is reapplied to the new
                                // list.
                                if (listState != null && layoutManager != null) {
                                    layoutManager.onRestoreInstanceState(listState);
                                }
                                folderListView.setVisibility(View.GONE);
                                songsList.setVisibility(View.VISIBLE);
                                folderNameView.setText(folderInfo.name);
                                searchImageView.setVisibility(View.VISIBLE);
                                sortOrderImageView.setVisibility(View.VISIBLE);
                                sortTypeImageView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public Boolean doInBackground() {
                            try {
                                // The folder's own list is sorted in place, so the FolderInfo
                                // keeps the new order afterwards.
                                List<Music> songList = folderInfo.songs;
                                int sortOption = sortRadioGroup.getCheckedRadioButtonId();
                                if (layoutManager != null) {
                                    listState = layoutManager.onSaveInstanceState();
                                }
                                // Same mapping as SortTask: date 1, name 2, duration 3. With no
                                // button checked the ID is -1, so no sort is applied and only the
                                // reverse step can change the order.
                                if (sortOption == R.id.date_radio_button) {
                                    Collections.sort(songList, new MusicComparator(1));
                                } else if (sortOption == R.id.name_radio_button) {
                                    Collections.sort(songList, new MusicComparator(2));
                                } else if (sortOption == R.id.duration_radio_button) {
                                    Collections.sort(songList, new MusicComparator(3));
                                }
                                // The comparator order is kept when the tag reads descending and
                                // reversed otherwise: with the tag on ascending, a folder sorted
                                // as [c, b, a] ends as [a, b, c].
                                if (!String.valueOf(sortOrderImageView.getTag()).equals(getString(R.string.descending_order))) {
                                    Collections.reverse(songList);
                                }
                                allMusic.clear();
                                allMusic.addAll(songList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
                    TaskRunner.execute(currentTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back closes the innermost layer first: the folder list, then the search bar, and
            // only then the screen.
            if (folderListView.getVisibility() == View.VISIBLE) {
                folderListView.setVisibility(View.GONE);
                songsList.setVisibility(View.VISIBLE);
                searchImageView.setVisibility(View.VISIBLE);
                sortOrderImageView.setVisibility(View.VISIBLE);
                sortTypeImageView.setVisibility(View.VISIBLE);
            } else if (searchLayout.getVisibility() == View.VISIBLE) {
                folderSelectionLayout.setVisibility(View.VISIBLE);
                searchImageView.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                searchEditText.clearFocus();
                searchEditText.setCursorVisible(false);
                if (searchEditText.getText() != null) {
                    // Clearing the text also notifies SearchTextWatcher, which, given an empty
                    // query, clears filteredMusic and shows the full list unless a search is
                    // running.
                    searchEditText.getText().clear();
                }
                songsAdapter.setSongs(allMusic, songsList);
            } else {
                // Playback is stopped before leaving so the song does not keep playing after the
                // screen closes.
                stopPlayback();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_music_list);
        try {
            activityRef = new WeakReference<>(this);
            folderListenerRef = new WeakReference<>(this);
            songListenerRef = new WeakReference<>(this);
            searchImageView = findViewById(R.id.search_image_view);
            searchCloseImageView = findViewById(R.id.mp3_search_close_image_view);
            searchLayout = findViewById(R.id.music_search_layout);
            sortTypeImageView = findViewById(R.id.date_name_duration_sort_image_view);
            sortOrderImageView = findViewById(R.id.descending_ascending_sort_image_view);
            progressBar = findViewById(R.id.progress_bar);
            emptyTextView = findViewById(R.id.textview);
            folderNameView = findViewById(R.id.folder_name_text_view);
            folderSelectionLayout = findViewById(R.id.folder_selection_layout);
            searchEditText = findViewById(R.id.search_edit_text);
            songsList = findViewById(R.id.songs_recycler_view);
            folderListView = findViewById(R.id.folders_recycler_view);

            // The load task is stored in currentTask so sort and folder requests cannot start
            // before loading ends; LoadMusicTask clears it in its onPostExecute.
            currentTask = new LoadMusicTask(this);
            TaskRunner.execute(currentTask);
            AppCompatImageView backButton = findViewById(R.id.back_button);
            backButton.setOnClickListener(this::onBackButtonClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopPlayback();
            if (disposables != null) {
                // Disposing the composite keeps a running search from delivering onComplete to
                // this screen's views.
                disposables.dispose();
                disposables.clear();
                disposables = null;
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            if (folderListenerRef != null) {
                folderListenerRef.clear();
                folderListenerRef = null;
            }
            if (songListenerRef != null) {
                songListenerRef.clear();
                songListenerRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Leaving the screen, including when the editor opens, stops playback and tells the
            // adapter which row was playing.
            stopPlayback();
            if (songsAdapter != null && songsList != null) {
                songsAdapter.stopPlaybackAt(songsList, songsAdapter.getPlayingPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
