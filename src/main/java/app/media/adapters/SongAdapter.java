/*
 * Shows Music items in a RecyclerView and plays one at a time through a single shared MediaPlayer.
 * A tap on a row's play control goes to togglePlayback. It uses the icon's "playing"/"paused" tag
 * to decide between stopping and loading the track's MediaStore URI with prepareAsync.
 * startPlayback then starts the track and a 100 ms seek-bar loop on mainHandler, and
 * completePlayback or a second tap ends it. onBindViewHolder redraws recycled rows from
 * playingPosition and each Music.playing flag. updateSongs swaps the list and schedules
 * DeferredPlayback on progressHandler to re-attach the seek bar.
 */
package app.media.adapters;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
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

import com.google.android.material.checkbox.MaterialCheckBox;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.indicator.MusicIndicator;
import com.ralrodor.video.audio.converter.model.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.utils.TimeFormatter;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    private final Context context;
    private final List<Music> songs = new ArrayList<>();
    private SelectionListener selectionListener;
    /**
     * Index of the row last tapped to play; -1 means none. togglePlayback sets it, and a stop,
     * updateSongs or a tap on the playing row clears it.
     */
    int playingPosition = -1;
    /**
     * Value of playingPosition before the latest tap, so that row's playing flag can be cleared
     * when another row starts.
     */
    private int previousPosition = -1;
    /**
     * One player shared by every row. It is reset between tracks and is replaced only when
     * attribute setup throws a NullPointerException.
     */
    MediaPlayer mediaPlayer;
    /**
     * Hosts every seek-bar progress loop. removeCallbacksAndMessages(null) here cancels all of
     * them at once, which is how every stop path ends progress updates.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from mainHandler, so updateSongs can cancel a pending DeferredPlayback without
     * ending the running progress loop, and the reverse.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Media id of the track that actually started; only startPlayback sets it. updateSongs matches
     * against it to find the track's new index.
     */
    long playingSongId = -1;
    /**
     * Set once ScrollListener has bound the playing row, so further scroll events skip rebinding.
     */
    boolean scrollPending;
    /**
     * The listener DeferredPlayback last registered, kept so it can be removed before a new one is
     * added.
     */
    RecyclerView.OnScrollListener scrollListener;

    public interface SelectionListener {
        void onSelectionChanged(int position, boolean isChecked, Music music);
    }

    /**
     * Copies the item references into the adapter's own list. Later changes to the caller's list
     * are not seen, but the Music objects are shared, so flag changes show through both.
     */
    public SongAdapter(Context context, List<Music> songs) {
        this.context = context;
        this.songs.addAll(songs);
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_songs, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        try {
            Music song = songs.get(holder.getAdapterPosition());

            holder.songNameView.setText(song.title);
            holder.sizeView.setText(song.size);
            holder.durationView.setText(String.format(Locale.getDefault(), "%s", TimeFormatter.formatDuration(song.duration)));
            holder.selectionCheckBox.setChecked(song.selected);

            // The shade overlay is shown only when album art actually loads, and hidden when the
            // load fails. Returning false lets Glide go on setting the image itself.
            Glide.with(holder.songNameView.getContext())
                    .load(song.albumArt)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .placeholder(R.drawable.music_icon_bg)
                    .into(holder.albumArtView);

            // Holders are recycled, so the whole row look is rebuilt from Music.playing. The tag
            // string set here is what togglePlayback reads on the next tap.
            if (song.playing) {
                holder.playImageView.setImageResource(R.drawable.pausebutton);
                holder.playCardView.setContentDescription(context.getString(R.string.pause_song));
                holder.playImageView.setTag("playing");
                holder.musicIndicator.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
            }
            else {
                holder.playImageView.setImageResource(R.drawable.play_button);
                holder.playCardView.setContentDescription(context.getString(R.string.play_song));
                holder.playImageView.setTag("paused");
                holder.musicIndicator.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);
                // A row that is current but no longer playing, for example after its track
                // completed, keeps the highlight color.
                if (playingPosition == holder.getAdapterPosition()) {
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
                } else {
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                }
            }

            // Listeners are set again on every bind so they capture this row's holder and song.
            holder.playCardView.setOnClickListener((View v) -> togglePlayback(holder, song, v));
            holder.selectionLayout.setOnClickListener((View v) -> toggleSelection(holder, song, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action comes from the icon tag, not the player state. Example: row 2 is playing and row
     * 5 (tag "paused") is tapped. previousPosition becomes 2 and playingPosition 5, and the player
     * is stopped and reset. Row 5 is flagged playing, row 2 is unflagged and rebound, and row 5's
     * track is prepared. Tapping row 5 again (tag "playing") stops it and sets playingPosition to
     * -1.
     */
    private void togglePlayback(final SongViewHolder holder, final Music music, final View v) {
        try {
            previousPosition = playingPosition;
            playingPosition = holder.getAdapterPosition();
            // Stopping first means two tracks never overlap. The isPlaying guard limits stop to a
            // player that is actually playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            if (holder.playImageView.getTag().equals("paused")) {
                holder.playImageView.setImageResource(R.drawable.pausebutton);
                holder.playImageView.setTag("playing");
                songs.get(playingPosition).setPlaying(true);
                holder.musicIndicator.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
                // Skipped when the same row is tapped again or no row was playing before (-1).
                if (previousPosition != playingPosition && previousPosition > -1) {
                    // Reset the previously playing item.
                    songs.get(previousPosition).setPlaying(false);
                    notifyItemChanged(previousPosition);
                }

                // Music.id is used as a row id in the external audio table of MediaStore.
                Uri myUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id);
                try {
                    // Set the Audio Attributes for the player.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder().setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    }
                    else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } catch (NullPointerException e) {
                    mediaPlayer = new MediaPlayer();
                    // Set the Audio Attributes for the player.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder().setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    }
                    else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    e.printStackTrace();
                }
                try {
                    // reset puts the player in its idle state, which setDataSource needs.
                    // prepareAsync returns at once, and startPlayback runs later from the prepared
                    // listener.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(holder.playImageView.getContext(), myUri);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // If the source cannot be opened, the row returns to its paused look and its
                    // flag is cleared. playingPosition stays on this row.
                    holder.playImageView.setImageResource(R.drawable.play_button);
                    holder.playImageView.setTag("paused");
                    holder.musicIndicator.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    mainHandler.removeCallbacksAndMessages(null);
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    songs.get(playingPosition).setPlaying(false);
                    Toast.makeText(context, context.getString(R.string.this_audio_file_corrupted), Toast.LENGTH_SHORT).show();
                }

                // Both listeners capture this holder. After a list update, DeferredPlayback
                // replaces the completion listener with one bound to the holder it finds.
                mediaPlayer.setOnPreparedListener((MediaPlayer mp) -> startPlayback(music, holder, mp));

                mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> completePlayback(holder, mp));
            }
            else {
                try {
                    holder.playImageView.setImageResource(R.drawable.play_button);
                    holder.playImageView.setTag("paused");
                    holder.musicIndicator.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    // Stopping clears the flag, the id and all progress loops, and resets the
                    // player, which also drops a preparation still under way. After that,
                    // playingPosition becomes -1, so no row is current.
                    songs.get(playingPosition).setPlaying(false);
                    playingSongId = -1;
                    notifyItemChanged(playingPosition);
                    mainHandler.removeCallbacksAndMessages(null);
                    mediaPlayer.reset();
                    playingPosition = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the prepared listener. The seek bar's max is the duration in milliseconds, so
     * getCurrentPosition values map straight onto its progress.
     */
    private void startPlayback(Music music, SongViewHolder holder, MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null) {
                playingSongId = music.id;
                holder.seekBar.setMax(mediaPlayer.getDuration());
                mediaPlayer.start();
                // Starts the self-reposting MediaProgressUpdater for this holder.
                mainHandler.post(new MediaProgressUpdater(this, mediaPlayer, holder));
            }
            else {
                holder.playImageView.setImageResource(R.drawable.pausebutton);
            }
            holder.playImageView.setTag("playing");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a track ends. Flags, tag and icon go back to paused, and stop plus reset return
     * the player to idle for the next track. playingPosition is left unchanged, so a rebind still
     * highlights this row.
     */
    private void completePlayback(SongViewHolder holder, MediaPlayer mp) {
        try {
            playingSongId = -1;
            songs.get(playingPosition).setPlaying(false);
            holder.playImageView.setImageResource(R.drawable.play_button);
            holder.playImageView.setTag("paused");
            mp.stop();
            mp.reset();
            holder.musicIndicator.setVisibility(View.GONE);
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The listener receives the checked state from before the toggle.
    private void toggleSelection(final SongViewHolder holder, final Music music, final View v) {
        try {
            // Both the checkbox and Music.selected are flipped, so onBindViewHolder restores the
            // same state when the holder is recycled.
            if (holder.selectionCheckBox.isChecked()) {
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(holder.getAdapterPosition(), true, music);
                }
                holder.selectionCheckBox.setChecked(false);
                music.selected = false;
            }
            else {
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(holder.getAdapterPosition(), false, music);
                }
                holder.selectionCheckBox.setChecked(true);
                music.selected = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Caches the row's views. The seek-bar listener is attached once per holder here rather than
     * on every bind.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        private final TextView songNameView;
        private final TextView durationView;
        private final TextView sizeView;
        private final ImageView albumArtView;
        private final View shadeView;
        final MusicIndicator musicIndicator;
        private final FrameLayout playCardView;
        final ImageView playImageView;
        private final ConstraintLayout selectionLayout;
        private final MaterialCheckBox selectionCheckBox;
        final AppCompatSeekBar seekBar;
        private final ConstraintLayout rootLayout;

        public SongViewHolder(View itemView) {
            super(itemView);
            songNameView = itemView.findViewById(R.id.song_name_text_view);
            durationView = itemView.findViewById(R.id.song_duration_text_view);
            sizeView = itemView.findViewById(R.id.song_size_text_view);
            albumArtView = itemView.findViewById(R.id.album_art_image_view);
            shadeView = itemView.findViewById(R.id.shade_image_view);
            musicIndicator = itemView.findViewById(R.id.music_indicator);
            playCardView = itemView.findViewById(R.id.play_card_view);
            playImageView = itemView.findViewById(R.id.play_image_view);
            selectionLayout = itemView.findViewById(R.id.song_selection_layout);
            selectionCheckBox = itemView.findViewById(R.id.checkbox);
            seekBar = itemView.findViewById(R.id.music_seek_bar);
            rootLayout = itemView.findViewById(R.id.music_root_layout);

            // While the thumb is dragged, the progress loop is cancelled so it cannot move the
            // thumb. On release the player seeks to the thumb position in milliseconds and a new
            // loop is posted.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pause the progress updater when the user starts interacting with the seek bar
                    mainHandler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Stop any pending progress updates
                    mainHandler.removeCallbacksAndMessages(null);

                    // Get the new progress from the SeekBar
                    int progress = seekBar.getProgress();

                    // Seek the media player to the new position
                    mediaPlayer.seekTo(progress);

                    // This loop reads the adapter's current player field on every tick and writes
                    // into the touched seek bar.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                seekBar.setProgress(currentPosition);
                                mainHandler.postDelayed(this, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears only the playing flag and redraws the row. The size check guards against an index
     * that falls outside a list replaced by updateSongs.
     */
    public void stopPlaying() {
        // Remove the highlight from the Item whose music is playing.
        if (playingPosition > -1 && songs.size() > playingPosition) {
            songs.get(playingPosition).setPlaying(false);
            notifyItemChanged(playingPosition);
        }
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Cancels everything pending on mainHandler, which ends any progress loop.
     */
    public void releasePlayer() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Finds the new index of the track still playing. Example: playingSongId is 42. The new list
     * has id 42 flagged playing at index 0 and id 7 also flagged. playingPosition becomes 0, and
     * id 7's flag is cleared. If nothing matches, playingPosition stays -1 and no deferred binding
     * is scheduled.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateSongs(List<Music> updatedSongs, RecyclerView recyclerView) {
        songs.clear();
        songs.addAll(updatedSongs);
        notifyDataSetChanged();
        // notifyDataSetChanged rebinds on a later layout pass, so the positions set below are what
        // those binds see.
        playingPosition = -1;
        previousPosition = -1;

        // Check if the media player is currently playing
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Iterate through the updated songs to find the playing song
            for (int i = 0; i < updatedSongs.size(); i++) {
                if (updatedSongs.get(i).isPlaying()) {
                    // Check if the current song in updatedSongs is the same as the playing song
                    if (updatedSongs.get(i).id == playingSongId) {
                        // Set the playingPosition to the new position of the playing song
                        playingPosition = i;
                    }
                    else {
                        // Clear the playing flag of songs that don't match the ongoing one
                        updatedSongs.get(i).setPlaying(false);
                        notifyItemChanged(i);
                    }
                }
            }
        }

        // Continue if a song is currently playing
        if (playingPosition > -1) {
            // Re-attach progress updates to the playing item after a short delay.
            progressHandler.removeCallbacksAndMessages(null);
            // The 100 ms delay gives the RecyclerView time to lay out the new rows before
            // DeferredPlayback looks up the holder. Clearing first leaves a single pending
            // DeferredPlayback after repeated updates.
            progressHandler.postDelayed(new DeferredPlayback(this, recyclerView, updatedSongs), 100);
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * When the row is on screen and shows "playing", a simulated tap runs togglePlayback's stop
     * branch. In every case the flag at this position is cleared afterwards.
     */
    public void pausePlaybackAt(RecyclerView recyclerView, int position) {
        if (position > -1 && songs.get(position).isPlaying()) {
            SongViewHolder holder = (SongViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

            if (holder != null && holder.playImageView.getTag().equals("playing")) {
                holder.playCardView.performClick();
            }
            songs.get(position).setPlaying(false);
        }
    }
}
