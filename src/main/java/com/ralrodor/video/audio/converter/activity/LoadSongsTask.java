/*
 * Loads the song list once and then sets up the music screen around it. doInBackground gets a
 * MusicViewModel scoped to the activity, keeps it in viewModel and appends the loaded songs to the
 * owner's allSongs. onPostExecute builds the song and folder lists, hides the progress bar, clears
 * the owner's currentSortTask and only then wires the click, search and sort listeners. The
 * private handlers switch views on the owner. The sort handlers start a SortOrderToggleTask or
 * RadioSortTask only while currentSortTask is null, so only one list task runs at a time.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;

import viewmodel.MusicViewModel;
import viewmodel.ViewModelArgs;

import tasks.TaskRunner;
import app.media.adapters.FolderAdapter;
import app.media.adapters.SongAdapter;

class LoadSongsTask extends TaskRunner.BackgroundTask<Boolean> {
    final MusicListActivity owner;
    /**
     * Set in doInBackground and read in onPostExecute to build the folder list, so it stays null
     * until loading has run.
     */
    MusicViewModel viewModel;

    LoadSongsTask(MusicListActivity owner) {
        this.owner = owner;
    }

    /**
     * Switches between the folder list and the song list. When the folders are showing, they are
     * hidden and the song list, bottom bar, search icon and both sort icons come back; otherwise
     * the reverse happens. The first branch matches the folder step of the activity's
     * onBackPressed.
     */
    private void toggleFolderView(View view) {
        try {
            if (this.owner.foldersRecyclerView.getVisibility() == View.VISIBLE) {
                this.owner.foldersRecyclerView.setVisibility(View.GONE);
                this.owner.bottomNavigationView.setVisibility(View.VISIBLE);
                this.owner.songsRecyclerView.setVisibility(View.VISIBLE);
                this.owner.searchImageView.setVisibility(View.VISIBLE);
                this.owner.descendingAscendingSortImageView.setVisibility(View.VISIBLE);
                this.owner.dateNameDurationSortImageView.setVisibility(View.VISIBLE);
            } else {
                this.owner.foldersRecyclerView.setVisibility(View.VISIBLE);
                this.owner.bottomNavigationView.setVisibility(View.GONE);
                this.owner.songsRecyclerView.setVisibility(View.GONE);
                this.owner.searchImageView.setVisibility(View.GONE);
                this.owner.descendingAscendingSortImageView.setVisibility(View.GONE);
                this.owner.dateNameDurationSortImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback is stopped and the playing row paused before the selected songs screen opens, so no
     * preview keeps sounding behind it. The picks go to SelectedSongsListActivity as a parcelable
     * list under the "selected_songs_list" extra.
     */
    private void openSelectedSongs(View view) {
        try {
            this.owner.stopPlayback();
            if (this.owner.adapter != null) {
                this.owner.adapter.stopPlaying();
                this.owner.adapter.pausePlaybackAt(this.owner.songsRecyclerView, this.owner.adapter.getPlayingPosition());
            }
            Intent intent = new Intent(this.owner.getApplicationContext(), SelectedSongsListActivity.class);
            intent.putParcelableArrayListExtra("selected_songs_list", this.owner.selectedSongs);
            this.owner.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The search icon and folder selector stay hidden while the search bar is open; closeSearch
     * and onBackPressed bring them back.
     */
    private void openSearch(View view) {
        try {
            this.owner.searchImageView.setVisibility(View.GONE);
            this.owner.folderSelectionLayout.setVisibility(View.GONE);
            this.owner.searchLayout.setVisibility(View.VISIBLE);
            this.owner.searchEditText.requestFocus();
            this.owner.searchEditText.setCursorVisible(true);
            this.owner.showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a search left matches in filteredSongs, they are cleared and the full list is put back.
     * The layout manager state is saved before the adapter swaps lists and restored after, so the
     * scroll position survives. With no matches, the empty text may be showing and the list
     * hidden, so both are reset before the full list returns. Either way the bar closes and its
     * text is cleared, which also reaches SearchTextWatcher with an empty query.
     */
    private void closeSearch(View view) {
        try {
            if (this.owner.filteredSongs.size() > 0) {
                Parcelable scrollState = null;
                this.owner.filteredSongs.clear();
                if (this.owner.layoutManager != null) {
                    scrollState = this.owner.layoutManager.onSaveInstanceState();
                }
                this.owner.adapter.updateSongs(this.owner.allSongs, this.owner.songsRecyclerView);
                if (scrollState != null && this.owner.layoutManager != null) {
                    this.owner.layoutManager.onRestoreInstanceState(scrollState);
                }
            } else {
                this.owner.emptyTextView.setVisibility(View.GONE);
                this.owner.songsRecyclerView.setVisibility(View.VISIBLE);
                this.owner.adapter.updateSongs(this.owner.allSongs, this.owner.songsRecyclerView);
            }
            this.owner.folderSelectionLayout.setVisibility(View.VISIBLE);
            this.owner.searchImageView.setVisibility(View.VISIBLE);
            this.owner.searchLayout.setVisibility(View.GONE);
            this.owner.searchEditText.clearFocus();
            this.owner.searchEditText.setCursorVisible(false);
            if (this.owner.searchEditText.getText() != null) {
                this.owner.searchEditText.getText().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This listener is set before the popup is built, so the null check covers a build step that
     * failed.
     */
    private void showSortPopup(View view) {
        try {
            if (this.owner.sortPopupWindow != null) {
                // Gravity.END aligns the popup's end edge with the sort icon.
                this.owner.sortPopupWindow.showAsDropDown(this.owner.dateNameDurationSortImageView, 0, 0, Gravity.END);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flipping the order is refused while any list task (the load, a folder change or a sort) is
     * still running; each of those tasks clears currentSortTask when it finishes.
     */
    private void toggleSortOrder(View view) {
        try {
            if (this.owner.currentSortTask == null) {
                this.owner.currentSortTask = new SortOrderToggleTask(this);
                TaskRunner.execute(this.owner.currentSortTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A radio change made while another list task is running starts no sort.
     */
    private void onSortRadioChanged(RadioGroup group, int radioId) {
        try {
            if (this.owner.currentSortTask == null) {
                this.owner.currentSortTask = new RadioSortTask(this, radioId);
                TaskRunner.execute(this.owner.currentSortTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ViewModel is scoped to the activity held in activityRef. loadMusic's result is kept as
     * loadedSongs and also appended to the final allSongs list, which is the list later sorted and
     * shown.
     */
    @Override
    public Boolean doInBackground() {
        try {
            MusicViewModel musicViewModel = new ViewModelProvider(this.owner.activityRef.get(), new ViewModelArgs(this.owner.baseContext, "", 0)).get(MusicViewModel.class);
            this.viewModel = musicViewModel;
            this.owner.loadedSongs = musicViewModel.loadMusic(false);
            this.owner.allSongs.addAll(this.owner.loadedSongs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The song adapter is created over allSongs and the folder adapter over the ViewModel's
     * folders. The item listeners come from the activity's weak references.
     */
    @Override
    public void onPostExecute(Boolean r) {
        try {
            this.owner.layoutManager = new LinearLayoutManagerWrapper(this.owner.getApplicationContext());
            this.owner.songsRecyclerView.setLayoutManager(this.owner.layoutManager);
            this.owner.adapter = new SongAdapter(this.owner.baseContext, this.owner.allSongs);
            this.owner.adapter.setSelectionListener(this.owner.songsItemListenerRef.get());
            this.owner.songsRecyclerView.setNestedScrollingEnabled(false);
            // Up to 15 off-screen rows are kept built for reuse. setHasFixedSize tells the
            // RecyclerView that its own size does not change with the adapter's content.
            this.owner.songsRecyclerView.setItemViewCacheSize(15);
            this.owner.songsRecyclerView.setHasFixedSize(true);
            this.owner.songsRecyclerView.setAdapter(this.owner.adapter);
            this.owner.foldersRecyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this.owner.getApplicationContext()));
            FolderAdapter adapter = new FolderAdapter(this.viewModel.getFolders());
            adapter.setOnFolderClickListener(this.owner.foldersItemListenerRef.get());
            this.owner.foldersRecyclerView.setAdapter(adapter);
            this.owner.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            this.owner.bottomNavigationView.setVisibility(View.VISIBLE);
            // Clearing currentSortTask ends the lock the activity set in onCreate: from here on,
            // folder clicks and sort actions can start their tasks.
            this.owner.currentSortTask = null;
            // Listeners are attached only after loading, so taps on these views before then do
            // nothing.
            this.owner.folderSelectionLayout.setOnClickListener(view -> toggleFolderView(view));
            this.owner.nextButton.setOnClickListener(view -> openSelectedSongs(view));
            this.owner.searchImageView.setOnClickListener(view -> openSearch(view));
            this.owner.searchCloseImageView.setOnClickListener(view -> closeSearch(view));
            this.owner.searchEditText.addTextChangedListener(new SearchTextWatcher(this));
            this.owner.dateNameDurationSortImageView.setOnClickListener(view -> showSortPopup(view));
            this.owner.descendingAscendingSortImageView.setOnClickListener(view -> toggleSortOrder(view));
            View popupWindowView = this.owner.getLayoutInflater().inflate(R.layout.date_name_duration_popup_window, null);
            this.owner.sortRadioGroup = popupWindowView.findViewById(R.id.sort_radio_group);
            // true makes the popup focusable.
            this.owner.sortPopupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Lollipop and later get a transparent background with elevation for a shadow; older
            // versions fall back to a framed platform drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.owner.sortPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.owner.sortPopupWindow.setElevation(100.0f);
            } else {
                this.owner.sortPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this.owner.getApplicationContext(), android.R.drawable.picture_frame));
            }
            // Picking a radio button sorts by that field, and RadioSortTask then dismisses the
            // popup.
            this.owner.sortRadioGroup.setOnCheckedChangeListener((group, radioId) -> onSortRadioChanged(group, radioId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
