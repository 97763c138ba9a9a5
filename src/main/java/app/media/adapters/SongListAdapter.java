/*
 * Lists Music items in a RecyclerView and lets each row preview its song through one MediaPlayer
 * that the whole adapter shares. A tap on a row's play card goes to onItemPlayClick, which resets
 * the shared player and loads the song's MediaStore Uri with prepareAsync. Once the player is
 * prepared, startPlayback starts it and copies the position into the row's seek bar every 100 ms
 * on the main thread. Three kinds of row state must agree: the Music playing flag, the play image
 * tag ("playing" or "paused"), and playingPosition with playingId. setSongs swaps the list while
 * audio keeps going and re-attaches progress, completion and cut/info handling to the row still
 * playing. Cut and info taps stop playback and pass a song to the SongSelectListener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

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

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    /**
     * Runs the self-reposting progress Runnables. Every stop path clears it with
     * removeCallbacksAndMessages(null), which drops every pending update at once, whichever row
     * posted it.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only for the delayed re-attach in setSongs. It is cleared before each post, so repeated
     * setSongs calls leave at most one pending Runnable.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * The adapter's own list. The constructor and setSongs add the caller's elements to it, so the
     * Music objects are shared and a setPlaying call on them is seen through both lists.
     */
    private final List<Music> songs = new ArrayList();
    /**
     * May be null; every cut and info path checks it before calling.
     */
    SongSelectListener selectListener;
    /**
     * The one scroll listener that setSongs may register; a later setSongs removes it and installs
     * a new one.
     */
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Set true once the scroll listener has re-attached playback, so later scroll state changes do
     * not run setupPlayback again; reset to false before a new listener is installed.
     */
    boolean autoPlayPending;
    /**
     * Adapter position of the selected row, or -1 for none. onCompletion leaves it unchanged, so a
     * finished song's row keeps the selected colour when it is bound again.
     */
    int playingPosition = -1;
    /**
     * Created in the constructor and replaced only in the NullPointerException fallback of
     * onItemPlayClick; getMediaPlayer exposes the current instance.
     */
    MediaPlayer mediaPlayer;
    /**
     * Music id whose playback actually started. It is set in startPlayback, not at tap time, and
     * cleared to -1 on pause or completion; setSongs matches it to find the same song in a new
     * list.
     */
    long playingId = -1;
    /**
     * Row that was selected before the latest play tap, kept so its playing flag can be cleared.
     */
    private int previousPosition = -1;
    private final Context context;

    /**
     * The player starts idle with no data source; nothing is loaded until a row is played.
     */
    public SongListAdapter(Context context, List<Music> list) {
        this.context = context;
        songs.addAll(list);
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Returns -1 when no row is selected.
     */
    public int getPlayingPosition() {
        return playingPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(com.ralrodor.video.audio.converter.R.layout.all_songs_edit_item_layout, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        try {
            Music song = songs.get(holder.getAdapterPosition());

            holder.songNameText.setText(song.title);
            holder.sizeText.setText(song.size);
            holder.durationText.setText(String.format(Locale.getDefault(), "%s", TimeFormatter.formatDuration(song.duration)));
            // Shows the placeholder while the art loads. The shade appears only when art is loaded
            // and is hidden on failure. Returning false from both callbacks lets Glide go on with
            // its default handling of the target.
            Glide.with(holder.songNameText.getContext())
                    .load(song.albumArt)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.shadeView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .placeholder(com.ralrodor.video.audio.converter.R.drawable.music_icon_bg)
                    .into(holder.albumArt);


            // The tag set here is what onItemPlayClick reads to choose between starting and
            // pausing, so it must always match the song's playing flag.
            if (song.isPlaying()) {
                holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.pausebutton);
                holder.playCard.setContentDescription(context.getString(com.ralrodor.video.audio.converter.R.string.pause_song));
                holder.playImage.setTag("playing");

                holder.indicator.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);

                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_music_selected_color));
            } else {
                holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.play_button);
                holder.playCard.setContentDescription(context.getString(com.ralrodor.video.audio.converter.R.string.play_song));
                holder.playImage.setTag("paused");

                holder.indicator.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);

                // A row that is not playing can still be selected. For example, after a song
                // completes, playingPosition still points at that row, so the row keeps the
                // selected colour.
                if (playingPosition == holder.getAdapterPosition()) {
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_music_selected_color));
                } else {
                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_white_color));
                }
            }

            // Listeners are set again on every bind because a recycled holder still carries the
            // previous song's listeners; these lambdas capture this bind's song.
            holder.playCard.setOnClickListener(view -> onItemPlayClick(holder, song, view));
            holder.cutFrame.setOnClickListener(view -> onCutClick(song, view));
            holder.infoLayout.setOnClickListener(view -> onInfoClick(song, view));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decides between play and pause from the row's image tag rather than from the player.
     * previousPosition is saved before playingPosition is overwritten.
     */
    private void onItemPlayClick(SongViewHolder holder, Music song, View view) {
        try {
            previousPosition = playingPosition;
            playingPosition = holder.getAdapterPosition();
            // Stop and reset happen here only if audio is playing. A player that is preparing or
            // stopped is reset further down, in either branch.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            Object tag = holder.playImage.getTag();
            // Example: song at row 2 is playing and the user taps row 5. previousPosition becomes
            // 2 and playingPosition 5; row 2's flag is cleared and that row is rebound with the
            // play icon. Tapping the playing row itself finds the tag "playing" and takes the
            // pause branch instead.
            if (tag.equals("paused")) {
                holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.pausebutton);
                holder.playImage.setTag("playing");
                songs.get(playingPosition).setPlaying(true);
                holder.indicator.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);

                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_music_selected_color));

                // The check is skipped when the same row is played again, for example after its
                // song completed, because previousPosition then equals playingPosition.
                if (previousPosition != playingPosition && previousPosition > -1) {
                    songs.get(previousPosition).setPlaying(false);
                    notifyItemChanged(previousPosition);
                }

                // Builds the row's content Uri by appending song.id to the external audio
                // collection Uri.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);

                try {
                    // AudioAttributes needs API 21; older devices use the legacy stream type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } catch (NullPointerException nullPointerException) {
                    // On a NullPointerException a fresh player replaces the shared one and is
                    // given the music stream type.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    nullPointerException.printStackTrace();
                }

                try {
                    // reset returns the player to the idle state that setDataSource requires.
                    // prepareAsync returns at once, and playback begins only in the prepared
                    // listener set below.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(holder.playImage.getContext(), contentUri);
                    mediaPlayer.prepareAsync();
                } catch (IOException exception) {
                    holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.play_button);
                    holder.playImage.setTag("paused");
                    holder.indicator.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    progressHandler.removeCallbacksAndMessages(null);

                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_white_color));

                    songs.get(playingPosition).setPlaying(false);
                    Toast.makeText(context, context.getString(com.ralrodor.video.audio.converter.R.string.this_audio_file_corrupted), Toast.LENGTH_SHORT).show();
                }

                // Both listeners are set again on each play so that they capture this row's holder
                // and song.
                mediaPlayer.setOnPreparedListener(player -> startPlayback(song, holder, player));
                mediaPlayer.setOnCompletionListener(player -> onCompletion(holder, player));
            } else {
                try {
                    // Mirrors the paused state that onBindViewHolder draws for a row that is not
                    // playing.
                    holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.play_button);
                    holder.playImage.setTag("paused");
                    holder.indicator.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);

                    holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(com.ralrodor.video.audio.converter.R.color.default_white_color));

                    // Pause path: stop the refresh loop, reset the player (dropping a preparation
                    // still under way) and clear playingId so setSongs does not re-attach this
                    // song, then deselect the row.
                    progressHandler.removeCallbacksAndMessages(null);
                    mediaPlayer.reset();
                    songs.get(playingPosition).setPlaying(false);
                    playingId = -1;
                    notifyItemChanged(playingPosition);
                    playingPosition = -1;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Called from the prepared listener. The seek bar's max is set to the duration in
     * milliseconds, so progress and seekTo share units. For example, with a duration of 180000,
     * the bar is a quarter full at 45 s. The Runnable reposts itself every 100 ms until
     * progressHandler is cleared.
     */
    private void startPlayback(Music song, SongViewHolder holder, MediaPlayer player) {
        try {
            if (player != null) {
                playingId = song.id;
                holder.seekBar.setMax(player.getDuration());
                player.start();
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int currentPosition = player.getCurrentPosition();
                            holder.seekBar.setProgress(currentPosition);
                            progressHandler.postDelayed(this, 100);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            } else {
                // If no player is passed, the row only gets the pause icon and nothing starts.
                holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.pausebutton);
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs when a song reaches its end. It clears playingId and the flag and restores the play
     * icon, but keeps playingPosition. stop leaves the player stopped; the next play tap resets it
     * before calling setDataSource.
     */
    private void onCompletion(SongViewHolder holder, MediaPlayer player) {
        try {
            playingId = -1;
            songs.get(playingPosition).setPlaying(false);
            holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.play_button);
            holder.playImage.setTag("paused");
            holder.playCard.setContentDescription(context.getString(com.ralrodor.video.audio.converter.R.string.play_song));
            player.stop();
            holder.indicator.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);
            progressHandler.removeCallbacksAndMessages(null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops audio, clears the flag on the selected row and rebinds it, then reports the tapped
     * song. The bounds check guards a playingPosition that lies beyond the current list.
     */
    private void onCutClick(Music song, View view) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (playingPosition > -1 && songs.size() > playingPosition) {
                songs.get(playingPosition).setPlaying(false);
                notifyItemChanged(playingPosition);
            }
            if (selectListener != null) {
                selectListener.onSongSelected(song);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the same steps as onCutClick and ends in the same onSongSelected callback.
     */
    private void onInfoClick(Music song, View view) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (playingPosition > -1 && songs.size() > playingPosition) {
                songs.get(playingPosition).setPlaying(false);
                notifyItemChanged(playingPosition);
            }
            if (selectListener != null) {
                selectListener.onSongSelected(song);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops only the seek bar polling; the player keeps playing until another path stops it.
     */
    public void stopProgressUpdates() {
        progressHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSongs(List<Music> newSongs, RecyclerView view) {
        try {
            songs.clear();
            songs.addAll(newSongs);
            // notifyDataSetChanged only schedules a rebind for the next layout pass, so the rows
            // are drawn with the position values set below.
            notifyDataSetChanged();
            playingPosition = -1;
            previousPosition = -1;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                for (int index = 0; index < newSongs.size(); index++) {
                    if (newSongs.get(index).isPlaying()) {
                        if (newSongs.get(index).id == playingId) {
                            playingPosition = index;
                        } else {
                            newSongs.get(index).setPlaying(false);
                            notifyItemChanged(index);
                        }
                    }
                }
            }

            // Re-attach progress updates and click handling to the row of the song still playing,
            // waiting for it to be scrolled into view if it is not laid out yet.
            if (playingPosition > -1) {
                // The 100 ms delay gives the RecyclerView time to lay out rows after
                // notifyDataSetChanged, so findViewHolderForAdapterPosition can find the playing
                // row.
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SongViewHolder holder = (SongViewHolder) view.findViewHolderForAdapterPosition(playingPosition);
                            if (holder != null) {
                                setupPlayback(holder);
                            } else {
                                autoPlayPending = false;
                                if (scrollListener != null) {
                                    view.removeOnScrollListener(scrollListener);
                                    scrollListener = null;
                                }
                                // Called on each scroll state change, such as dragging, settling
                                // or idle. The first time the playing row has a holder, this
                                // listener re-attaches playback once. It stays registered until
                                // the next setSongs replaces it.
                                scrollListener = new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if (!autoPlayPending) {
                                            SongViewHolder scrolledHolder = (SongViewHolder) recyclerView.findViewHolderForAdapterPosition(playingPosition);
                                            if (scrolledHolder != null) {
                                                // The flag is read from newSongs, so a song that was
                                                // paused or completed in the meantime is not
                                                // re-attached.
                                                if (newSongs.get(playingPosition).playing) {
                                                    autoPlayPending = true;
                                                    setupPlayback(scrolledHolder);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        super.onScrolled(recyclerView, dx, dy);
                                    }
                                };

                                view.addOnScrollListener(scrollListener);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Points the shared player's progress, completion and cut/info handling at
                    // this holder. The handlers read playingPosition in newSongs when they run,
                    // not a song captured at bind time.
                    private void setupPlayback(SongViewHolder holder) {
                        try {
                            AppCompatSeekBar bar = holder.seekBar;
                            // The max comes from the shared player, because this holder was bound
                            // without going through startPlayback.
                            bar.setMax(mediaPlayer.getDuration());
                            // Clears any earlier loop so that only one Runnable moves a seek bar.
                            progressHandler.removeCallbacksAndMessages(null);
                            progressHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int currentPosition = mediaPlayer.getCurrentPosition();
                                        bar.setProgress(currentPosition);
                                        progressHandler.postDelayed(this, 100);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });

                            mediaPlayer.setOnCompletionListener(player -> onSongCompleted(newSongs, holder, player));
                            holder.cutFrame.setOnClickListener(clickedView -> onCutClick(newSongs, clickedView));
                            holder.infoLayout.setOnClickListener(clickedView -> onInfoClick(newSongs, clickedView));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    // Does what onCompletion does, but clears the flag in newSongs at the current
                    // playingPosition.
                    private void onSongCompleted(List<Music> newSongs, SongViewHolder holder, MediaPlayer player) {
                        try {
                            playingId = -1;
                            newSongs.get(playingPosition).setPlaying(false);
                            holder.playImage.setImageResource(com.ralrodor.video.audio.converter.R.drawable.play_button);
                            holder.playImage.setTag("paused");
                            holder.playCard.setContentDescription(context.getString(com.ralrodor.video.audio.converter.R.string.play_song));
                            player.stop();
                            holder.indicator.setVisibility(View.GONE);
                            holder.seekBar.setVisibility(View.GONE);
                            progressHandler.removeCallbacksAndMessages(null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Stops audio and clears and rebinds the selected row. That rebind runs
                    // onBindViewHolder, which puts back the ordinary per-song cut and info
                    // listeners on this holder.
                    private void onCutClick(List<Music> newSongs, View clickedView) {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            newSongs.get(playingPosition).setPlaying(false);
                            notifyItemChanged(playingPosition);
                            if (selectListener != null) {
                                selectListener.onSongSelected(newSongs.get(playingPosition));
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Same steps as the cut handler above; the listener receives the song at
                    // playingPosition.
                    private void onInfoClick(List<Music> newSongs, View clickedView) {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            newSongs.get(playingPosition).setPlaying(false);
                            notifyItemChanged(playingPosition);
                            if (selectListener != null) {
                                selectListener.onSongSelected(newSongs.get(playingPosition));
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setSelectListener(SongSelectListener listener) {
        selectListener = listener;
    }

    /**
     * If the row is on screen and tagged "playing", performClick runs onItemPlayClick's pause
     * branch, which resets the player and clears playingId and playingPosition. If the row has no
     * holder, only the flag is cleared and the player is left as it is. position must be below the
     * list size; no catch here, so an out-of-range index throws to the caller.
     */
    public void stopPlaybackAt(RecyclerView view, int position) {
        if (position > -1 && songs.get(position).isPlaying()) {
            SongViewHolder holder = (SongViewHolder) view.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                Object tag = holder.playImage.getTag();
                if (tag.equals("playing")) {
                    holder.playCard.performClick();
                }
            }
            songs.get(position).setPlaying(false);
        }
    }

    /**
     * Receives the Music chosen by a cut or info tap.
     */
    public interface SongSelectListener {
        void onSongSelected(Music song);
    }

    /**
     * Looks up its views once. The seek bar listener is wired here, once per holder, not on each
     * bind.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        final ImageView playImage;
        private final TextView songNameText;
        private final TextView durationText;
        private final TextView sizeText;
        private final ImageView albumArt;
        private final View shadeView;
        private final FrameLayout playCard;
        MusicIndicator indicator;
        final FrameLayout cutFrame;
        final LinearLayoutCompat infoLayout;
        final AppCompatSeekBar seekBar;
        private final ConstraintLayout rootLayout;

        public SongViewHolder(View itemView) {
            super(itemView);
            songNameText = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.song_name_text_view);
            durationText = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.song_duration_text_view);
            sizeText = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.song_size_text_view);
            albumArt = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.album_art_image_view);

            shadeView = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.shade_image_view);
            indicator = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.music_indicator);

            playCard = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.play_card_view);
            playImage = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.play_image_view);

            cutFrame = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.cut_frame_layout);
            infoLayout = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.linear_layout_compat);
            seekBar = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.music_seek_bar);

            rootLayout = itemView.findViewById(com.ralrodor.video.audio.converter.R.id.music_root_layout);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pauses polling during a drag, so the loop does not pull the thumb back to
                    // the playing position.
                    progressHandler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is in milliseconds because max was set to the duration. For
                    // example, releasing at 60000 calls seekTo(60000), which is one minute in.
                    // Polling then restarts and updates this holder's bar from the shared player,
                    // whatever song it holds.
                    try {
                        progressHandler.removeCallbacksAndMessages(null);

                        int progress = seekBar.getProgress();
                        mediaPlayer.seekTo(progress);
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    int currentPosition = mediaPlayer.getCurrentPosition();
                                    SongViewHolder.this.seekBar.setProgress(currentPosition);

                                    progressHandler.postDelayed(this, 100);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }

                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }

    }
}
