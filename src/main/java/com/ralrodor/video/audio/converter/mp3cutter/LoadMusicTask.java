/*
 * Loads the music library, then builds the song and folder lists and attaches the search, sort and
 * folder handlers of Mp3CutterActivity. doInBackground fills the activity's allMusic from
 * MusicViewModel. onPostExecute creates the layout manager, adapters, sort popup and listeners,
 * hides the progress bar and clears currentTask. The handlers are attached only here, so those
 * controls do nothing until loading finishes. The helper classes receive this task and reach the
 * activity's shared fields through its activity field. The sort handlers start a task only when
 * currentTask is null, so a new task waits until the previous one has cleared it.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;

import viewmodel.MusicViewModel;
import viewmodel.ViewModelArgs;

import app.media.adapters.FolderAdapter;
import app.media.adapters.SongListAdapter;

import tasks.TaskRunner;

class LoadMusicTask extends TaskRunner.BackgroundTask<Boolean> {

    final Mp3CutterActivity activity;
    /**
     * Set in doInBackground and read again in onPostExecute to build the folder list.
     */
    MusicViewModel musicViewModel;

    LoadMusicTask(Mp3CutterActivity activity) {
        this.activity = activity;
    }

    /**
     * Swaps between the folder list and the song list, hiding the search and sort icons while the
     * folders are shown and restoring them when the songs come back.
     */
    private void toggleFolderList(View view) {
        try {
            if (activity.folderListView.getVisibility() == View.VISIBLE) {
                activity.folderListView.setVisibility(View.GONE);
                activity.songsList.setVisibility(View.VISIBLE);
                activity.searchImageView.setVisibility(View.VISIBLE);
                activity.sortOrderImageView.setVisibility(View.VISIBLE);
                activity.sortTypeImageView.setVisibility(View.VISIBLE);
            } else {
                activity.folderListView.setVisibility(View.VISIBLE);
                activity.songsList.setVisibility(View.GONE);
                activity.searchImageView.setVisibility(View.GONE);
                activity.sortOrderImageView.setVisibility(View.GONE);
                activity.sortTypeImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchBar(View view) {
        try {
            activity.searchImageView.setVisibility(View.GONE);
            activity.folderSelectionLayout.setVisibility(View.GONE);
            activity.searchLayout.setVisibility(View.VISIBLE);
            activity.searchEditText.requestFocus();
            activity.searchEditText.setCursorVisible(true);
            activity.showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSortPopup(View view) {
        try {
            if (activity.sortingPopup != null) {
                activity.sortingPopup.showAsDropDown(activity.sortTypeImageView, 0, 0, Gravity.END);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap while currentTask is non-null is dropped, not queued.
     */
    private void toggleSortOrder(View view) {
        try {
            if (activity.currentTask == null) {
                activity.currentTask = new AscDescSortTask(this);
                TaskRunner.execute(activity.currentTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checkedId is the radio button ID, which SortTask maps to a comparator.
     */
    private void onSortChanged(RadioGroup group, int checkedId) {
        try {
            if (activity.currentTask == null) {
                activity.currentTask = new SortTask(this, checkedId);
                TaskRunner.execute(activity.currentTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(Boolean isFiltered) {
        try {
            // LayoutManager
            activity.layoutManager = new LinearLayoutManagerWrapper(activity.getApplicationContext());
            activity.songsList.setLayoutManager(activity.layoutManager);

            // Adapter
            activity.songsAdapter = new SongListAdapter(activity.baseContext, activity.allMusic);
            // The listener is read from the activity's weak reference, which onDestroy clears.
            activity.songsAdapter.setSelectListener(activity.songListenerRef.get());

            activity.songsList.setNestedScrollingEnabled(false);
            activity.songsList.setItemViewCacheSize(15);
            activity.songsList.setHasFixedSize(true);
            activity.songsList.setAdapter(activity.songsAdapter);
            ((SimpleItemAnimator) activity.songsList.getItemAnimator()).setSupportsChangeAnimations(false);

            // Folder list
            activity.folderListView.setLayoutManager(new LinearLayoutManagerWrapper(activity.getApplicationContext()));
            // The folders come from the view model set in doInBackground, so this step depends on
            // that method having run first.
            FolderAdapter folderAdapter = new FolderAdapter(musicViewModel.getFolders());
            folderAdapter.setOnFolderClickListener(activity.folderListenerRef.get());
            activity.folderListView.setAdapter(folderAdapter);

            activity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // Clearing currentTask is what lets the sort and folder handlers start their own
            // tasks.
            activity.currentTask = null;
            activity.folderSelectionLayout.setOnClickListener(this::toggleFolderList);
            activity.searchImageView.setOnClickListener(this::showSearchBar);
            activity.searchCloseImageView.setOnClickListener(new SearchCloseListener(this));
            activity.searchEditText.addTextChangedListener(new SearchTextWatcher(this));
            activity.sortTypeImageView.setOnClickListener(this::showSortPopup);
            activity.sortOrderImageView.setOnClickListener(this::toggleSortOrder);

            View popupWindowView = activity.getLayoutInflater().inflate(R.layout.date_name_duration_popup_window, null);
            activity.sortRadioGroup = popupWindowView.findViewById(R.id.sort_radio_group);
            // The last argument makes the popup focusable, so it takes input while shown; SortTask
            // dismisses it after a sort completes.
            activity.sortingPopup = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Elevation exists only from Lollipop on, so older versions get a framed system
            // drawable as the popup background instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.sortingPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                activity.sortingPopup.setElevation(100.f);
            } else {
                activity.sortingPopup.setBackgroundDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), android.R.drawable.picture_frame));
            }
            activity.sortRadioGroup.setOnCheckedChangeListener(this::onSortChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean doInBackground() {
        try {
            // The provider scopes the view model to the activity held by activityRef.
            musicViewModel = new ViewModelProvider(activity.activityRef.get(), new ViewModelArgs(activity.baseContext, "", 0)).get(MusicViewModel.class);
            activity.loadedMusic = musicViewModel.loadMusic(false);
            // The loaded songs are copied into allMusic, which the sort, reverse and folder tasks
            // later reorder or refill in place; loadedMusic keeps the list returned by the view
            // model.
            activity.allMusic.addAll(activity.loadedMusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
