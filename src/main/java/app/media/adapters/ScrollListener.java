/*
 * Waits for the playing row to come back into view when DeferredPlayback could not find its
 * holder. On each scroll state change it looks up the holder at the playing position. It checks
 * that the index lies inside the list and the song is flagged playing, and only then binds the
 * seek bar.
 */
package app.media.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.model.Music;

class ScrollListener extends RecyclerView.OnScrollListener {
    final DeferredPlayback deferred;

    ScrollListener(DeferredPlayback deferred) {
        this.deferred = deferred;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // scrollPending makes this listener bind only once. Later state changes do nothing until
        // DeferredPlayback.run clears the flag.
        if (!deferred.adapter.scrollPending) {
            SongAdapter.SongViewHolder updatedHolder = (SongAdapter.SongViewHolder) recyclerView.findViewHolderForAdapterPosition(deferred.adapter.playingPosition);
            if (updatedHolder != null && deferred.songs.size() > deferred.adapter.playingPosition && ((Music) deferred.songs.get(deferred.adapter.playingPosition)).playing) {
                deferred.adapter.scrollPending = true;
                deferred.preparePlayback(updatedHolder);
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
