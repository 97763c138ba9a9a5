/*
 * Handles the search close icon. It drops any search result, shows the full song list again and
 * hides the search bar, the same steps the activity's back handling takes for the search layer.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import android.os.Parcelable;
import android.view.View;

final class SearchCloseListener implements View.OnClickListener {

    final LoadMusicTask loadMusicTask;

    SearchCloseListener(LoadMusicTask task) {
        this.loadMusicTask = task;
    }

    @Override
    public void onClick(View view) {
        try {
            // With matches, the scroll state is saved before the full list is bound and restored
            // afterwards. With none, the empty message may be showing, so it is hidden and the
            // list is made visible again.
            if (loadMusicTask.activity.filteredMusic.size() > 0) {
                Parcelable listState = null;
                loadMusicTask.activity.filteredMusic.clear();
                if (loadMusicTask.activity.layoutManager != null) {
                    listState = loadMusicTask.activity.layoutManager.onSaveInstanceState();
                }
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.allMusic, loadMusicTask.activity.songsList);
                if (listState != null && loadMusicTask.activity.layoutManager != null) {
                    loadMusicTask.activity.layoutManager.onRestoreInstanceState(listState);
                }
            } else {
                loadMusicTask.activity.emptyTextView.setVisibility(View.GONE);
                loadMusicTask.activity.songsList.setVisibility(View.VISIBLE);
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.allMusic, loadMusicTask.activity.songsList);
            }
            loadMusicTask.activity.folderSelectionLayout.setVisibility(View.VISIBLE);
            loadMusicTask.activity.searchImageView.setVisibility(View.VISIBLE);
            loadMusicTask.activity.searchLayout.setVisibility(View.GONE);
            loadMusicTask.activity.searchEditText.clearFocus();
            loadMusicTask.activity.searchEditText.setCursorVisible(false);
            if (loadMusicTask.activity.searchEditText.getText() != null) {
                // Clearing the text also triggers SearchTextWatcher with an empty query.
                loadMusicTask.activity.searchEditText.getText().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
