/*
 * Shows the user's selected songs as reorderable, deletable rows and plays one of them at a time
 * through a single shared MediaPlayer. Each Music carries `selected`/`previous` flags that the
 * adapter mirrors in `playingIndex` and `previousIndex`. A tap on a row's play card goes through
 * onPlayClicked, which rotates those flags, prepares the track asynchronously and later starts it
 * in onPrepared; onPlaybackCompleted resets the row when the track ends. Progress is pushed to the
 * row's seek bar by runnables posted on one main-thread Handler, so clearing that handler stops
 * every progress loop at once. Drag, swipe and delete callbacks reorder or shrink the list and
 * then rebuild both indices from the flags.
 */
package app.media.adapters;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.indicator.MusicIndicator;
import com.ralrodor.video.audio.converter.model.Music;

import app.res.DismissCallback;
import app.res.SwipeCallback;
import app.utils.TimeFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Implements SwipeCallback.SwipeListener so the item-touch helper can report drag start, moves and
 * drag end back to this adapter.
 */
public class SelectedSongsAdapter extends RecyclerView.Adapter<SelectedSongsAdapter.SongViewHolder> implements SwipeCallback.SwipeListener {

    /**
     * Main-looper handler shared by all progress runnables; removeCallbacksAndMessages(null) on it
     * cancels all of them, whichever row posted them.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Held by reference and changed in place by delete and move, so the caller's list sees the
     * same order and removals.
     */
    private final List<Music> songs;
    private final DismissCallback dragStarter;
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row whose song is loaded or playing, or -1 when none; paused rows at
     * this index keep the highlighted background.
     */
    private int playingIndex = -1;
    /**
     * Position of the row that played before the current one, or -1; tracked so its flags can be
     * cleared on the next play tap.
     */
    private int previousIndex = -1;

    private OnSongRemovedListener removeListener;

    public SelectedSongsAdapter(Context context, List<Music> songs, DismissCallback dragStarter, OnSongRemovedListener listener) {
        this.context = context;
        this.songs = songs;
        mediaPlayer = new MediaPlayer();
        this.dragStarter = dragStarter;
        this.removeListener = listener;
    }

    /**
     * Rebuilds both indices from the flags after positions shift. A row with both flags set wins
     * outright and ends the scan. Otherwise the last `selected` row becomes playingIndex and the
     * last `previous` row becomes previousIndex. For flags [previous, selected, none] the result
     * is previousIndex 0 and playingIndex 1.
     */
    private void updatePlayingIndices() {
         playingIndex = -1;
         previousIndex = -1;
         for (int i = 0; i < songs.size(); i++) {
             Music music = songs.get(i);
             if (music.selected && music.previous) {
                 playingIndex = i;
                 previousIndex = i;
                 break;
             } else if (music.selected) {
                 playingIndex = i;
             } else if (music.previous) {
                 previousIndex = i;
             }
         }
    }

    public void resetPlaying() {
        // The size check guards against a playingIndex left pointing past the end after the list
        // shrank.
        if (playingIndex > -1 && songs.size() > playingIndex) {
            songs.get(playingIndex).setPlaying(false);
            notifyItemChanged(playingIndex);
        }
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        try {
            // Returning false from the drag handler leaves the touch unconsumed, so the press
            // still reaches other listeners after the drag has started.
            holder.dragHandleView.setOnTouchListener((v, touchEvent) -> onDragTouch(holder, v, touchEvent));
            // Reads the holder's current adapter position rather than the `position` argument.
            Music music = songs.get(holder.getAdapterPosition());
            holder.songNameView.setText(music.title);
            holder.sizeView.setText(music.size);
            holder.durationView.setText(String.format(Locale.getDefault(), "%s", TimeFormatter.formatDuration(music.duration)));

            // The shade over the album art is shown only when the artwork loads and hidden on
            // failure, so the placeholder is not darkened. Returning false from both callbacks
            // lets Glide go on and set the image or placeholder itself.
            Glide.with(holder.songNameView.getContext())
                    .load(music.albumArt)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache,
                                         boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .placeholder(R.drawable.music_icon_bg)
                    .into(holder.albumArtView);


        // The "playing"/"paused" tag written here is what onPlayClicked and stopPlayingAt read to
        // decide whether a tap starts or pauses, so icon, tag and Music.isPlaying must stay in
        // step.
        boolean isPlaying = music.isPlaying();
        if (isPlaying) {
            holder.playButton.setImageResource(R.drawable.pausebutton);
            holder.playCardView.setContentDescription(context.getString(R.string.pause_song));
            holder.playButton.setTag("playing");
            holder.indicatorView.setVisibility(View.VISIBLE);
            holder.seekBar.setVisibility(View.VISIBLE);
            holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
        } else {
            holder.playButton.setImageResource(R.drawable.play_button);
            holder.playCardView.setContentDescription(context.getString(R.string.play_song));
            holder.playButton.setTag("paused");
            holder.indicatorView.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);
            // A paused row that is still the current one keeps the selected colour; every other
            // paused row is reset, which matters because recycled views may carry an old
            // highlight.
            if (playingIndex == holder.getAdapterPosition()) {
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
            } else {
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
            }
        }

        holder.playCardView.setOnClickListener(playButtonView -> onPlayClicked(holder, music, playButtonView));
                    holder.deleteButton.setOnClickListener(deleteButtonView -> onDeleteClicked(holder, music, deleteButtonView));
                } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_songs, parent, false);
        return new SongViewHolder(itemView);
    }

    public void cancelProgressUpdates() {
        // Cancels the progress loop and any other pending work on the shared handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void setOnSongRemovedListener(OnSongRemovedListener listener) {
        this.removeListener = listener;
    }

    /**
     * Stops the song at `index` if it is marked playing. When its row is on screen and shows the
     * pause state, a simulated click runs the normal pause path in onPlayClicked. The flag is then
     * cleared in every case, so a row that is off screen renders as paused when it is next bound.
     */
    public void stopPlayingAt(RecyclerView v, int index) {
        try {
            if (index > -1) {
                if (songs.get(index).isPlaying()) {
                    SongViewHolder songHolder = (SongViewHolder) v.findViewHolderForAdapterPosition(index);
                    if (songHolder != null && songHolder.playButton.getTag().equals("playing")) {
                        songHolder.playCardView.performClick();
                    }

                    Music music = songs.get(index);
                    music.setPlaying(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles playback for the tapped row. The flags rotate first: the old previous row is
     * cleared, the current row becomes previous, and the tapped row becomes current. With
     * previousIndex 0 and playingIndex 2, tapping row 5 clears row 0, marks row 2 previous and
     * sets playingIndex to 5. Tapping row 2 again instead gives both indices 2, so that row keeps
     * both flags.
     */
    private void onPlayClicked(SongViewHolder holder, Music music, View view) {
        try {
            if (previousIndex > -1) {
                songs.get(previousIndex).previous = false;
                songs.get(previousIndex).selected = false;
            }
            previousIndex = playingIndex;
            if (previousIndex > -1) {
                songs.get(previousIndex).previous = true;
                songs.get(previousIndex).selected = false;
            }
            playingIndex = holder.getAdapterPosition();
            music.selected = true;
            music.previous = false;
            if(playingIndex == previousIndex){
                music.previous = true;
                music.selected = true;
            }

            // Stopping and resetting first keeps only one track playing on the shared player.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            // The tag, not Music.isPlaying, chooses the branch: "paused" starts playback, anything
            // else pauses.
            if(holder.playButton.getTag().equals("paused")) {
                holder.playButton.setImageResource(R.drawable.pausebutton);
                holder.playButton.setTag("playing");
                Music music1 = songs.get(playingIndex);
                music1.setPlaying(true);
                holder.indicatorView.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
                // The earlier row is rebound so its pause icon, indicator and seek bar are
                // cleared; it is skipped when the same row was tapped again.
                if(previousIndex != playingIndex && previousIndex > -1) {
                    songs.get(previousIndex).setPlaying(false);
                    notifyItemChanged(previousIndex);
                }
                // Builds the MediaStore content URI from the song's id; the player reads the audio
                // through it.
                Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } catch (NullPointerException ex) {
                    mediaPlayer = new MediaPlayer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    ex.printStackTrace();
                }
                try {
                    // The reset lets setDataSource run from any earlier state, including after a
                    // stop or completion. prepareAsync returns at once, and playback begins only
                    // in onPrepared.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(holder.playButton.getContext(), songUri);
                    mediaPlayer.prepareAsync();

                } catch (IOException ex) {
                    holder.playButton.setImageResource(R.drawable.play_button);
                    holder.playButton.setTag("paused");
                    Music originalMusic = songs.get(playingIndex);
                    originalMusic.setPlaying(false);
                    holder.indicatorView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    Toast.makeText(context, context.getString(R.string.this_audio_file_corrupted), Toast.LENGTH_SHORT).show();
                }
                // The listeners are registered again on each start so that they capture this tap's
                // holder; prepare and completion then update this row.
                mediaPlayer.setOnPreparedListener(mp -> onPrepared(holder,mp));
                mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(holder,mp));
            } else {
                try {
                    holder.playButton.setImageResource(R.drawable.play_button);
                    holder.playButton.setTag("paused");
                    Music originalMusic = songs.get(playingIndex);
                    originalMusic.setPlaying(false);
                    holder.indicatorView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    notifyItemChanged(playingIndex);
                    handler.removeCallbacksAndMessages(null);
                    // Also drops a preparation still under way, so the song doesn't start later.
                    mediaPlayer.reset();
                    // Only playingIndex is cleared; previousIndex and the row flags keep their
                    // values until the next tap or a rebuild in updatePlayingIndices.
                    playingIndex = -1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPrepared(SongViewHolder holder, MediaPlayer mp) {
        try {
            if (mp != null) {
                // The seek bar range is set to the track length in milliseconds, the same unit
                // that getCurrentPosition and seekTo use.
                holder.seekBar.setMax(mp.getDuration());
                mp.start();
                // Starts the progress loop for this row on the shared handler; the loop runs until
                // the handler's callbacks are cleared.
                handler.post(new ProgressUpdater(this,mp,holder));
            } else {
                holder.playButton.setImageResource(R.drawable.pausebutton);
            }
            holder.playButton.setTag("playing");
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the row's icon and flag when the track ends and stops the progress loop. The seek bar
     * is hidden, since the stopped player can't seek.
     */
    private void onPlaybackCompleted(SongViewHolder holder, MediaPlayer mediaPlayer) {
        try {
            // playingIndex is still the finished row here, because pausing is the only path that
            // resets it to -1; moves and deletes recompute it from the flags.
            Music music = songs.get(playingIndex);
            music.setPlaying(false);
            holder.playButton.setImageResource(R.drawable.play_button);
            holder.playButton.setTag("paused");
            // The `mediaPlayer` parameter shadows the field; it is the player that raised the
            // completion.
            mediaPlayer.stop();
            holder.indicatorView.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onDragTouch(SongViewHolder holder, View v, MotionEvent event) {
        // Drag starts on finger-down on the handle, so the user need not long-press the row.
        if (event.getAction() == MotionEvent.ACTION_DOWN) dragStarter.onStartDrag(holder);
        return false;
    }

    private void onDeleteClicked(SongViewHolder holder, Music music, View view) {
        try {
            int removedIndex = holder.getAdapterPosition();
            // Deletion uses the holder's live position, so it stays correct after earlier moves or
            // removals.
            songs.remove(removedIndex);
            notifyItemRemoved(removedIndex);
            // Rows after the removed one are rebound so their views pick up the shifted positions.
            notifyItemRangeChanged(removedIndex, songs.size());
            if (removeListener != null) {
                // `playingIndex` passed here is the value from before the removal; it is
                // recomputed right after the call.
                removeListener.onSongRemoved(music, removedIndex, playingIndex);
            }
            // If the playing row was deleted, no remaining row has the flags, so both indices fall
            // back to -1.
            updatePlayingIndices();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemCleared(SongViewHolder myViewHolder) {
        // colorBackground is a theme attribute, so its colour value is resolved first.
        TypedValue background = new TypedValue();
        myViewHolder.rootView.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // Restores the theme background after the drag highlight from onItemSelected.
        myViewHolder.rootView.setBackgroundColor(background.data);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Swapping neighbours one step at a time moves a single item and shifts the rows in
        // between. Moving 1 to 3 in [A,B,C,D] swaps 1–2, then 2–3, giving [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(songs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(songs, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // Positions changed, so both indices are rebuilt from the Music flags that travelled with
        // the items.
        updatePlayingIndices();
    }

    @Override
    public void onItemSelected(SongViewHolder myViewHolder) {
        // Darkens the row being dragged; onItemCleared undoes it.
        myViewHolder.rootView.setBackgroundColor(myViewHolder.dragHandleView.getContext().getResources().getColor(R.color.transparent_black_color));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public interface OnSongRemovedListener {
        /**
         * `selectedIndex` is the playing position before the removal was applied, or -1.
         */
        void onSongRemoved(Music music, int position, int selectedIndex);
    }

    /**
     * A non-static inner class, so its seek-bar listener reaches the adapter's shared handler and
     * player directly.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {

        private final TextView songNameView;
        private final TextView sizeView;
        private final TextView durationView;
        private final ImageView albumArtView;

        private final MusicIndicator indicatorView;
        private final FrameLayout playCardView;
        private final ImageView playButton;
        private final ImageView deleteButton;
        private final ImageView dragHandleView;
        private final View rootView;
        private final View shadeView;
        private final ConstraintLayout rootLayout;

        /**
         * Package-visible so that code outside this holder can update the progress.
         */
        final AppCompatSeekBar seekBar;

        SongViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            songNameView = itemView.findViewById(R.id.song_name_text_view);
            durationView = itemView.findViewById(R.id.song_duration_text_view);
            sizeView = itemView.findViewById(R.id.song_size_text_view);
            albumArtView = itemView.findViewById(R.id.album_art_image_view);
            shadeView = itemView.findViewById(R.id.shade_image_view);
            indicatorView = itemView.findViewById(R.id.music_indicator);
            playCardView = itemView.findViewById(R.id.play_card_view);
            playButton = itemView.findViewById(R.id.play_image_view);
            deleteButton = itemView.findViewById(R.id.delete_image_view);
            dragHandleView = itemView.findViewById(R.id.drag_drop_image_view);
            seekBar = itemView.findViewById(R.id.music_seek_bar);
            rootLayout = itemView.findViewById(R.id.music_root_layout);
            // Progress changes are ignored while dragging; the player seeks only when the drag
            // ends.
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the progress loop so that it doesn't pull the thumb back while the
                    // user drags.
                    handler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacksAndMessages(null);
                    int progress = seekBar.getProgress();
                    // The thumb position is in milliseconds, matching the max set in onPrepared.
                    mediaPlayer.seekTo(progress);
                    // Restarts progress updates after the seek with a loop that reposts itself
                    // every 100 ms, until the handler is cleared.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                int mCurrentPosition = mediaPlayer.getCurrentPosition();
                                SongViewHolder.this.seekBar.setProgress(mCurrentPosition);
                                handler.postDelayed(this, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }
}
