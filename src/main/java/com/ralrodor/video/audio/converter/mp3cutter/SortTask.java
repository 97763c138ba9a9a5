/*
 * Sorts the song lists again by the type picked in the popup's radio group, keeping the direction
 * shown by the sort-order icon. LoadMusicTask's radio listener starts it only when currentTask is
 * null. doInBackground sorts filteredMusic in place when it is non-empty, and allMusic always.
 * onPostExecute clears currentTask, rebinds whichever list is active, restores the scroll position
 * and dismisses the popup.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import tasks.TaskRunner;

import android.os.Parcelable;

import com.ralrodor.video.audio.converter.R;

import comparators.MusicComparator;

import java.util.Collections;

final class SortTask extends TaskRunner.BackgroundTask<Boolean> {
    /**
     * The radio button ID. An ID matching none of the three buttons leaves the lists unsorted, but
     * they still go through the reverse step.
     */
    final int checkedId;
    final LoadMusicTask loadMusicTask;
    Parcelable listState = null;

    SortTask(LoadMusicTask task, int checkedId) {
        this.loadMusicTask = task;
        this.checkedId = checkedId;
    }

    @Override
    public void onPostExecute(Boolean isSorted) {
        try {
            loadMusicTask.activity.currentTask = null;
            if (loadMusicTask.activity.filteredMusic.size() > 0) {
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.filteredMusic, loadMusicTask.activity.songsList);
            } else {
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.allMusic, loadMusicTask.activity.songsList);
            }
            if (listState != null && loadMusicTask.activity.layoutManager != null) {
                loadMusicTask.activity.layoutManager.onRestoreInstanceState(listState);
            }
            loadMusicTask.activity.sortingPopup.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean doInBackground() {
        try {
            if (loadMusicTask.activity.layoutManager != null) {
                listState = loadMusicTask.activity.layoutManager.onSaveInstanceState();
            }
            // Each button maps to a MusicComparator argument: date 1, name 2, duration 3.
            if (checkedId == R.id.date_radio_button) {
                if (loadMusicTask.activity.filteredMusic.size() > 0) {
                    Collections.sort(loadMusicTask.activity.filteredMusic, new MusicComparator(1));
                }
                Collections.sort(loadMusicTask.activity.allMusic, new MusicComparator(1));
            } else if (checkedId == R.id.name_radio_button) {
                if (loadMusicTask.activity.filteredMusic.size() > 0) {
                    Collections.sort(loadMusicTask.activity.filteredMusic, new MusicComparator(2));
                }
                Collections.sort(loadMusicTask.activity.allMusic, new MusicComparator(2));
            } else if (checkedId == R.id.duration_radio_button) {
                if (loadMusicTask.activity.filteredMusic.size() > 0) {
                    Collections.sort(loadMusicTask.activity.filteredMusic, new MusicComparator(3));
                }
                Collections.sort(loadMusicTask.activity.allMusic, new MusicComparator(3));
            }

            // The comparator order counts as descending, so it is kept when the tag reads
            // descending. Otherwise both lists are reversed: choosing name while the tag reads
            // ascending sorts by name, then reverses.
            if (!String.valueOf(loadMusicTask.activity.sortOrderImageView.getTag()).equals(loadMusicTask.activity.getString(R.string.descending_order))) {
                if (loadMusicTask.activity.filteredMusic.size() > 0) {
                    Collections.reverse(loadMusicTask.activity.filteredMusic);
                }
                Collections.reverse(loadMusicTask.activity.allMusic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
