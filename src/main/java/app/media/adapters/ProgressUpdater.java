package app.media.adapters;

import android.media.MediaPlayer;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Copies the player position to the row's seek bar and reposts itself every 100 ms until the
 * adapter's handler callbacks are removed. An exception prints and ends the loop, since nothing is
 * reposted. Serves both MusicAdapter and SelectedSongsAdapter rows.
 */
class ProgressUpdater implements Runnable {
    final MediaPlayer player;
    final AppCompatSeekBar seekBar;
    final Handler handler;

    ProgressUpdater(MusicAdapter musicAdapter, MediaPlayer mediaPlayer, MusicAdapter.MusicViewHolder musicViewHolder) {
        handler = musicAdapter.handler;
        player = mediaPlayer;
        seekBar = musicViewHolder.seekBar;
    }

    ProgressUpdater(SelectedSongsAdapter adapter,MediaPlayer mp,SelectedSongsAdapter.SongViewHolder holder) {
        this.handler = adapter.handler;
        this.player = mp;
        this.seekBar = holder.seekBar;
    }

    @Override
    public void run() {
        try {
            int currentPosition = player.getCurrentPosition();
            seekBar.setProgress(currentPosition);
            handler.postDelayed(this, 100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
