package app.media.adapters;

import android.media.MediaPlayer;

/**
 * Copies the player position into the row's seek bar every 100 ms, reposting itself on the
 * adapter's handler until its callbacks are removed.
 */
class ProgressUpdater implements Runnable {
    final SelectedSongsAdapter adapter;
    final MediaPlayer mediaPlayer;
    final SelectedSongsAdapter.SongViewHolder holder;

    ProgressUpdater(SelectedSongsAdapter adapter,MediaPlayer mp,SelectedSongsAdapter.SongViewHolder holder) {
        this.adapter = adapter;
        this.mediaPlayer = mp;
        this.holder = holder;
    }

    @Override
    public void run() {
        try {
            int mCurrentPosition = mediaPlayer.getCurrentPosition();
            holder.seekBar.setProgress(mCurrentPosition);
            adapter.handler.postDelayed(this, 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
