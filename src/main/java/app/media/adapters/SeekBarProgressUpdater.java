/*
 * Runs the same 100 ms polling loop as MediaProgressUpdater. It reads the player through the
 * adapter field on every tick, and it writes into the seek bar chosen by DeferredPlayback.
 */
package app.media.adapters;

import androidx.appcompat.widget.AppCompatSeekBar;

class SeekBarProgressUpdater implements Runnable {
    final DeferredPlayback deferred;
    final AppCompatSeekBar seekBar;

    SeekBarProgressUpdater(DeferredPlayback deferred, AppCompatSeekBar seekBar) {
        this.deferred = deferred;
        this.seekBar = seekBar;
    }

    @Override
    public void run() {
        try {
            int currentPosition = deferred.adapter.mediaPlayer.getCurrentPosition();
            seekBar.setProgress(currentPosition);
            deferred.adapter.mainHandler.postDelayed(this, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
