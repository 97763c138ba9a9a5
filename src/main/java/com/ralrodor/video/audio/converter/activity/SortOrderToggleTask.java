/*
 * Flips the song list between descending and ascending order. doInBackground saves the scroll
 * state, swaps the order tag and icon, and reverses allSongs along with any search matches.
 * onPostExecute clears the owner's currentSortTask, shows the matches or else the full list, and
 * restores the scroll position. A reversal is enough because the lists already hold the opposite
 * direction's order.
 */
package com.ralrodor.video.audio.converter.activity;

import android.os.Parcelable;

import com.ralrodor.video.audio.converter.R;

import java.util.Collections;

import tasks.TaskRunner;

class SortOrderToggleTask extends TaskRunner.BackgroundTask<Boolean> {
    final LoadSongsTask parent;
    Parcelable scrollState = null;

    SortOrderToggleTask(LoadSongsTask parent) {
        this.parent = parent;
    }

    private void setAscendingIcon() {
        this.parent.owner.descendingAscendingSortImageView.setImageResource(R.drawable.ic_baseline_ascending_sort_24);
    }

    private void setDescendingIcon() {
        this.parent.owner.descendingAscendingSortImageView.setImageResource(R.drawable.ic_baseline_descending_sort_24);
    }

    @Override
    public Boolean doInBackground() {
        try {
            if (this.parent.owner.layoutManager != null) {
                this.scrollState = this.parent.owner.layoutManager.onSaveInstanceState();
            }
            // The tag, not the icon, records the order, and RadioSortTask and folder clicks read
            // it. The icon change is posted with runOnUiThread, since views are changed on the UI
            // thread.
            if (String.valueOf(this.parent.owner.descendingAscendingSortImageView.getTag()).equals(this.parent.owner.getString(R.string.descending_order))) {
                this.parent.owner.descendingAscendingSortImageView.setTag(this.parent.owner.getString(R.string.ascending_order));
                this.parent.owner.runOnUiThread(() -> setAscendingIcon());
            } else {
                this.parent.owner.descendingAscendingSortImageView.setTag(this.parent.owner.getString(R.string.descending_order));
                this.parent.owner.runOnUiThread(() -> setDescendingIcon());
            }
            if (this.parent.owner.filteredSongs.size() > 0) {
                Collections.reverse(this.parent.owner.filteredSongs);
            }
            Collections.reverse(this.parent.owner.allSongs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Boolean r) {
        try {
            this.parent.owner.currentSortTask = null;
            if (this.parent.owner.filteredSongs.size() > 0) {
                this.parent.owner.adapter.updateSongs(this.parent.owner.filteredSongs, this.parent.owner.songsRecyclerView);
            } else {
                this.parent.owner.adapter.updateSongs(this.parent.owner.allSongs, this.parent.owner.songsRecyclerView);
            }
            if (this.scrollState != null && this.parent.owner.layoutManager != null) {
                this.parent.owner.layoutManager.onRestoreInstanceState(this.scrollState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
