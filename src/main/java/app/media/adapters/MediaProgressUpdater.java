/*
 * Polls the adapter's player every 100 ms and copies its position into one row's seek bar. It
 * re-posts itself on mainHandler, so it keeps running until something calls
 * removeCallbacksAndMessages(null) on that handler.
 */
package app.media.adapters;

import android.media.MediaPlayer;

class MediaProgressUpdater implements Runnable {
    final SongAdapter adapter;
    final MediaPlayer player;
    final SongAdapter.SongViewHolder holder;

    MediaProgressUpdater(SongAdapter adapter, MediaPlayer player, SongAdapter.SongViewHolder holder) {
        this.adapter = adapter;
        this.player = player;
        this.holder = holder;
    }

    @Override
    public void run() {
        try {
            int currentPosition = player.getCurrentPosition();
            holder.seekBar.setProgress(currentPosition);
            adapter.mainHandler.postDelayed(this, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
