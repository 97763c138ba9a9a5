/*
 * Runs a search on each edit of the search box, or shows the full list when the box is emptied.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class SearchTextWatcher implements TextWatcher {

    final LoadMusicTask loadMusicTask;

    SearchTextWatcher(LoadMusicTask task) {
        this.loadMusicTask = task;
    }

    @Override
    public void beforeTextChanged(CharSequence inputData, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        try {
            loadMusicTask.activity.searchQuery = charSequence.toString();
            // Changes while a search is running are ignored
            if (!loadMusicTask.activity.searching) {
                // Old matches are cleared first because filterByQuery only appends. Typing "a"
                // then "ab" quickly: "ab" arrives while "a" runs, so it is stored but not
                // searched, and the list shows the matches for "a".
                loadMusicTask.activity.filteredMusic.clear();
                if (loadMusicTask.activity.searchQuery.length() > 0) {
                    loadMusicTask.activity.startSearch();
                } else {
                    loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.allMusic, loadMusicTask.activity.songsList);
                    loadMusicTask.activity.emptyTextView.setVisibility(View.GONE);
                    loadMusicTask.activity.songsList.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

}
