/*
 * Turns each edit of the search bar into a search. The text is stored as the owner's searchQuery.
 * When no search is running, a non-empty query starts searchSongs, and an empty one restores the
 * full list and hides the empty text.
 */
package com.ralrodor.video.audio.converter.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class SearchTextWatcher implements TextWatcher {
    final LoadSongsTask parent;

    SearchTextWatcher(LoadSongsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            this.parent.owner.searchQuery = s.toString();
            if (!this.parent.owner.isSearching) {
                // Matches from the last search are dropped before a new scan appends to
                // filteredSongs.
                this.parent.owner.filteredSongs.clear();
                if (this.parent.owner.searchQuery.length() > 0) {
                    this.parent.owner.searchSongs();
                } else {
                    this.parent.owner.adapter.updateSongs(this.parent.owner.allSongs, this.parent.owner.songsRecyclerView);
                    this.parent.owner.emptyTextView.setVisibility(View.GONE);
                    this.parent.owner.songsRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
