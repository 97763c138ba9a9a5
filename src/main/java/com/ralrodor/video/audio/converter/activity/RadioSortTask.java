/*
 * Re-sorts the song lists after the user picks a sort field in the popup. doInBackground saves the
 * scroll state and sorts allSongs by the chosen field, and filteredSongs too when a search has
 * matches. It then reverses both unless the order tag says descending. onPostExecute clears the
 * owner's currentSortTask, shows the matches if there are any or else the full list, restores the
 * scroll position and dismisses the popup.
 */
package com.ralrodor.video.audio.converter.activity;

import android.os.Parcelable;

import com.ralrodor.video.audio.converter.R;

import java.util.Collections;

import tasks.TaskRunner;
import comparators.MusicComparator;

class RadioSortTask extends TaskRunner.BackgroundTask<Boolean> {
    final LoadSongsTask parent;
    /**
     * Id of the checked radio button, as passed in by the RadioGroup listener.
     */
    final int radioId;
    /**
     * List scroll state, saved in doInBackground and restored in onPostExecute.
     */
    Parcelable scrollState = null;

    RadioSortTask(LoadSongsTask parent, int radioId) {
        this.parent = parent;
        this.radioId = radioId;
    }

    @Override
    public Boolean doInBackground() {
        try {
            if (this.parent.owner.layoutManager != null) {
                this.scrollState = this.parent.owner.layoutManager.onSaveInstanceState();
            }
            int i = this.radioId;
            // Date, name and duration map to MusicComparator arguments 1, 2 and 3. An id matching
            // none of them sorts nothing, yet the reversal below still runs.
            if (i == R.id.date_radio_button) {
                if (this.parent.owner.filteredSongs.size() > 0) {
                    Collections.sort(this.parent.owner.filteredSongs, new MusicComparator(1));
                }
                Collections.sort(this.parent.owner.allSongs, new MusicComparator(1));
            } else if (i == R.id.name_radio_button) {
                if (this.parent.owner.filteredSongs.size() > 0) {
                    Collections.sort(this.parent.owner.filteredSongs, new MusicComparator(2));
                }
                Collections.sort(this.parent.owner.allSongs, new MusicComparator(2));
            } else if (i == R.id.duration_radio_button) {
                if (this.parent.owner.filteredSongs.size() > 0) {
                    Collections.sort(this.parent.owner.filteredSongs, new MusicComparator(3));
                }
                Collections.sort(this.parent.owner.allSongs, new MusicComparator(3));
            }
            // Example: with the tag set to the ascending string, a name sort is done first and
            // then both lists are reversed.
            if (!String.valueOf(this.parent.owner.descendingAscendingSortImageView.getTag()).equals(this.parent.owner.getString(R.string.descending_order))) {
                if (this.parent.owner.filteredSongs.size() > 0) {
                    Collections.reverse(this.parent.owner.filteredSongs);
                }
                Collections.reverse(this.parent.owner.allSongs);
            }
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
            this.parent.owner.sortPopupWindow.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
