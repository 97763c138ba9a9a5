package app.media.adapters;

import android.media.MediaPlayer;

/**
 * Copies the player position to the row's seek bar and reposts itself every 100 ms until the
 * adapter's handler callbacks are removed. An exception prints and ends the loop, since nothing is
 * reposted.
 */
class ProgressUpdater implements Runnable {
    final MediaPlayer player;
    final MusicAdapter.MusicViewHolder holder;
    final MusicAdapter adapter;

    ProgressUpdater(MusicAdapter musicAdapter, MediaPlayer mediaPlayer, MusicAdapter.MusicViewHolder musicViewHolder) {
        adapter = musicAdapter;
        player = mediaPlayer;
        holder = musicViewHolder;
    }

    public void run() {
        try {
            int currentPosition = player.getCurrentPosition();
            holder.seekBar.setProgress(currentPosition);
            adapter.handler.postDelayed(this, 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
