/*
 * Re-attaches the seek bar and completion handling to the playing row after the song list has been
 * replaced. run looks up the view holder at the adapter's playingPosition. If that row is laid
 * out, preparePlayback sizes the seek bar to the track, restarts the 100 ms progress loop on
 * mainHandler and installs a completion listener bound to that holder. Otherwise a ScrollListener
 * is registered, and it binds the row once a scroll brings it into view. The player, handler,
 * position and scroll flags all live on the shared SongAdapter.
 */
package app.media.adapters;

import android.media.MediaPlayer;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.model.Music;

import java.util.List;

// Binds the seek bar of the playing item once its view holder is available.
class DeferredPlayback implements Runnable {
    final SongAdapter adapter;
    final RecyclerView recyclerView;
    final List songs;

    DeferredPlayback(SongAdapter adapter, RecyclerView recyclerView, List songs) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.songs = songs;
    }

    /**
     * Does what SongAdapter.completePlayback does, but with the list and holder found after the
     * update. Calling stop and then reset puts the player back in its idle state, so the next
     * setDataSource in togglePlayback is valid. Clearing mainHandler ends the progress loop.
     */
    private void stopPlaybackOnComplete(List updatedSongs, SongAdapter.SongViewHolder updatedHolder, MediaPlayer mp) {
        try {
            adapter.playingSongId = -1;
            ((Music) updatedSongs.get(adapter.playingPosition)).setPlaying(false);
            updatedHolder.playImageView.setImageResource(R.drawable.play_button);
            updatedHolder.playImageView.setTag("paused");
            mp.stop();
            mp.reset();
            updatedHolder.musicIndicator.setVisibility(View.GONE);
            adapter.mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void preparePlayback(SongAdapter.SongViewHolder updatedHolder) {
        try {
            final AppCompatSeekBar seekBar = updatedHolder.seekBar;
            seekBar.setMax(adapter.mediaPlayer.getDuration());
            // Clearing first keeps a single progress loop running. Without it, each rebind would
            // add another updater that re-posts itself every 100 ms.
            adapter.mainHandler.removeCallbacksAndMessages(null);
            adapter.mainHandler.post(new SeekBarProgressUpdater(this, seekBar));

            // Replaces the listener set in togglePlayback, whose captured holder may now show a
            // different row after the list update.
            adapter.mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> stopPlaybackOnComplete(songs, updatedHolder, mp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            SongAdapter.SongViewHolder updatedHolder = (SongAdapter.SongViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.playingPosition);
            if (updatedHolder != null) {
                preparePlayback(updatedHolder);
            }
            else {
                // Resetting the flag lets the new listener bind once. Any earlier listener is
                // removed first, so at most one stays registered.
                adapter.scrollPending = false;
                if (adapter.scrollListener != null) {
                    recyclerView.removeOnScrollListener(adapter.scrollListener);
                    adapter.scrollListener = null;
                }
                adapter.scrollListener = new ScrollListener(this);
                recyclerView.addOnScrollListener(adapter.scrollListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
