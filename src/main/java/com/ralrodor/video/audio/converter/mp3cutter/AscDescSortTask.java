/*
 * Flips the song list between ascending and descending by reversing the activity's lists in place
 * instead of sorting them again. LoadMusicTask starts it when the sort-order icon is tapped, and
 * only while the activity's currentTask is null; onPostExecute sets that field back to null.
 * doInBackground saves the scroll state, flips the order tag and icon, and reverses the lists.
 * onPostExecute then rebinds the adapter and restores the scroll state.
 */
package com.ralrodor.video.audio.converter.mp3cutter;

import tasks.TaskRunner;

import android.os.Parcelable;

import com.ralrodor.video.audio.converter.R;

import java.util.Collections;

final class AscDescSortTask extends TaskRunner.BackgroundTask<Boolean> {

    final LoadMusicTask loadMusicTask;
    /**
     * Scroll position captured before the lists are reversed, so onPostExecute can reapply it
     * after the adapter gets the reordered list; it stays null when there is no layout manager.
     */
    Parcelable listState = null;

    AscDescSortTask(LoadMusicTask task) {
        this.loadMusicTask = task;
    }

    private void showAscendingIcon() {
        loadMusicTask.activity.sortOrderImageView.setImageResource(R.drawable.ic_baseline_ascending_sort_24);
    }

    private void showDescendingIcon() {
        loadMusicTask.activity.sortOrderImageView.setImageResource(R.drawable.ic_baseline_descending_sort_24);
    }

    @Override
    public void onPostExecute(Boolean isSorted) {
        try {
            loadMusicTask.activity.currentTask = null;
            // An empty filtered list is read as no active filter, so the full list is shown.
            if (loadMusicTask.activity.filteredMusic.size() > 0) {
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.filteredMusic, loadMusicTask.activity.songsList);
            } else {
                loadMusicTask.activity.songsAdapter.setSongs(loadMusicTask.activity.allMusic, loadMusicTask.activity.songsList);
            }
            if (listState != null && loadMusicTask.activity.layoutManager != null) {
                loadMusicTask.activity.layoutManager.onRestoreInstanceState(listState);
            }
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
            // The view's tag holds the current sort order
            if (String.valueOf(loadMusicTask.activity.sortOrderImageView.getTag()).equals(loadMusicTask.activity.getString(R.string.descending_order))) {
                // A tag equal to the descending text becomes ascending. Any other tag, including
                // an unset one, becomes descending.
                loadMusicTask.activity.sortOrderImageView.setTag(loadMusicTask.activity.getString(R.string.ascending_order));
                loadMusicTask.activity.runOnUiThread(this::showAscendingIcon);
            } else {
                loadMusicTask.activity.sortOrderImageView.setTag(loadMusicTask.activity.getString(R.string.descending_order));
                loadMusicTask.activity.runOnUiThread(this::showDescendingIcon);
            }
            if (loadMusicTask.activity.filteredMusic.size() > 0) {
                // Both lists are already in one sorted order, so reversing them is enough: [3, 2,
                // 1] becomes [1, 2, 3] without comparing anything.
                Collections.reverse(loadMusicTask.activity.filteredMusic);
            }
            Collections.reverse(loadMusicTask.activity.allMusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
