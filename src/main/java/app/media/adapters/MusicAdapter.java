/*
 * Lists Music entries as rows with title, size, duration and art, and previews one track at a time
 * through a single MediaPlayer. A play tap runs onPlayClicked, which points the player at the
 * track's MediaStore URI and prepares it asynchronously. The prepared callback runs startPlayback,
 * which starts the player and posts a ProgressUpdater to the main-thread handler, and completion
 * runs onPlaybackCompleted. The playing row is tracked by playingPosition, by each Music's playing
 * flag and by the play icon's tag, and binding redraws rows from playingPosition. Share, ringtone
 * and delete taps stop playback before calling the MusicActionListener.
 */
package app.media.adapters;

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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.indicator.MusicIndicator;
import com.ralrodor.video.audio.converter.model.Music;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.utils.TimeFormatter;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    private final List<Music> musicList;
    private MusicActionListener listener;
    /**
     * One player serves every row, so starting a new row stops and resets it rather than creating
     * another.
     */
    private MediaPlayer player;
    /**
     * Adapter index of the row now playing, or -1 when none is. previousPosition holds the value
     * this had before the last play tap, so that row can be cleared.
     */
    private int playingPosition = -1;
    private int previousPosition = -1;
    private final Context context;
    /**
     * Main-looper handler shared by ProgressUpdater and the seek bar's own loop.
     * removeCallbacksAndMessages(null) on it stops every pending progress update at once,
     * whichever row posted it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public MusicAdapter(Context context, List<Music> musicList) {
        super();
        this.context = context;
        this.musicList = musicList;
        // Created up front so the first play tap has a player to configure.
        player = new MediaPlayer();
    }

    /**
     * Runs from the prepared callback. The seek bar maximum becomes the duration in milliseconds,
     * so positions from getCurrentPosition fit it directly: a 180000 ms track fills the bar at
     * 180000. The first ProgressUpdater post starts its 100 ms repost loop. An
     * IllegalStateException from the player is printed and leaves the tag unchanged.
     */
    private void startPlayback(final MusicViewHolder musicViewHolder, final MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null) {
                musicViewHolder.seekBar.setMax(mediaPlayer.getDuration());
                mediaPlayer.start();
                handler.post(new ProgressUpdater(this, mediaPlayer, musicViewHolder));
            } else {
                musicViewHolder.playImageView.setImageResource(R.drawable.pausebutton);
            }
            musicViewHolder.playImageView.setTag("playing");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a track plays to its end. The flag is cleared at playingPosition before that index
     * is reset to -1. notifyItemChanged queues a rebind of the row, which then draws the idle look
     * because playingPosition no longer matches it.
     */
    private void onPlaybackCompleted(final MusicViewHolder musicViewHolder, final MediaPlayer mediaPlayer) {
        try {
            musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
            musicViewHolder.playImageView.setTag("paused");
            mediaPlayer.stop();
            musicList.get(playingPosition).setPlaying( false);
            musicViewHolder.indicatorView.setVisibility(View.GONE);
            // Ends the progress loop so it stops reading the stopped player.
            handler.removeCallbacksAndMessages(null);
            notifyItemChanged(playingPosition);
            playingPosition = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles playback for the tapped row, using the icon tag to choose: "paused" starts this row
     * and "playing" stops it. Example: a tap on row 2 while row 0 plays sets previousPosition 0
     * and playingPosition 2, stops and resets the player, and takes the start branch. That branch
     * clears row 0's flag and rebinds row 0 to its idle look.
     */
    private void onPlayClicked(int position, final MusicViewHolder musicViewHolder, Music music, View view) {
        try {
            previousPosition = playingPosition;
            playingPosition = position;
            // Stopping and resetting here, before either branch, is what halts the other row's
            // audio when a different row is tapped.
            if (player != null && player.isPlaying()) {
                player.stop();
                player.reset();
            }
            if (musicViewHolder.playImageView.getTag().equals("paused")) {
                // Start branch: the row shows the playing look before the track is prepared, so
                // the icon changes at once.
                musicViewHolder.playImageView.setImageResource(R.drawable.pausebutton);
                musicViewHolder.playImageView.setTag("playing");
                musicList.get(position).setPlaying( true);
                musicViewHolder.indicatorView.setVisibility(View.VISIBLE);
                musicViewHolder.seekBar.setVisibility(View.VISIBLE);
                musicViewHolder.rootLayout.setBackgroundColor(musicViewHolder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));

                if (previousPosition != playingPosition && previousPosition > -1) {
                    musicList.get(previousPosition).setPlaying( false);
                    notifyItemChanged(previousPosition);
                }
                // The track is read through its MediaStore row id rather than a file path.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id);
                try {
                    // AudioAttributes exist from Lollipop on, so older versions take the legacy
                    // stream type instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    } else {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } catch (NullPointerException e) {
                    // If the player is null here, a new one replaces it and gets the legacy stream
                    // type.
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    e.printStackTrace();
                }
                try {
                    // reset returns the player to its idle state, which setDataSource requires.
                    // prepareAsync returns at once, and the prepared listener below starts
                    // playback later.
                    player.reset();
                    player.setDataSource(musicViewHolder.playImageView.getContext(), uri);
                    player.prepareAsync();
                } catch (IOException e) {
                    // An unreadable source puts the row back to its idle look, clears the flag and
                    // playingPosition, and shows a toast.
                    musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
                    musicViewHolder.playImageView.setTag("paused");
                    musicViewHolder.indicatorView.setVisibility(View.GONE);
                    musicViewHolder.seekBar.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                    musicViewHolder.rootLayout.setBackgroundColor(musicViewHolder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    musicList.get(playingPosition).setPlaying( false);
                    playingPosition = -1;
                    Toast.makeText(context, context.getString(R.string.this_audio_file_corrupted), Toast.LENGTH_SHORT).show();
                }
                // Each tap registers both listeners again with this holder, so the callbacks drive
                // the row that was tapped last.
                player.setOnPreparedListener(mediaPlayer -> startPlayback(musicViewHolder, mediaPlayer));
                player.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(musicViewHolder, mediaPlayer));
            } else {
                // Stop branch: the tapped row is already playing and the player was stopped above
                // if it was running. Only the row's look, the flag and playingPosition are reset
                // here.
                try {
                    musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
                    musicViewHolder.playImageView.setTag("paused");
                    musicViewHolder.indicatorView.setVisibility(View.GONE);
                    musicViewHolder.seekBar.setVisibility(View.GONE);
                    musicViewHolder.rootLayout.setBackgroundColor(musicViewHolder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
                    // The queued rebind runs after this handler returns, when playingPosition is
                    // already -1, so the row redraws idle.
                    notifyItemChanged(playingPosition);
                    handler.removeCallbacksAndMessages(null);
                    musicList.get(playingPosition).setPlaying( false);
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
     * Stops audio and clears the playing state of both remembered rows before handing the item to
     * onShare. The tapped row's icon is also reset directly in case it was the playing one.
     */
    private void onShareClicked(MusicViewHolder musicViewHolder, Music music, int position, View view) {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            // Guards against a stale index after the list has shrunk, for both remembered rows.
            if (playingPosition > -1 && musicList.size() > playingPosition) {
                musicList.get(playingPosition).setPlaying( false);
                notifyItemChanged(playingPosition);
            }
            if (previousPosition > -1 && musicList.size() > previousPosition) {
                musicList.get(previousPosition).setPlaying( false);
                notifyItemChanged(previousPosition);
            }
            playingPosition = -1;
            if (musicViewHolder.playImageView.getTag().equals("playing")) {
                musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
                musicViewHolder.playImageView.setTag("paused");
            }
            if (listener != null) {
                listener.onShare(music, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same stop-and-clear steps as sharing, but this also ends the progress loop and clears only
     * the current row before calling onSetRingtone.
     */
    private void onRingtoneClicked(MusicViewHolder musicViewHolder, Music music, int position, View view) {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            stopProgressUpdates();
            if (playingPosition > -1 && musicList.size() > playingPosition) {
                musicList.get(playingPosition).setPlaying( false);
            }
            notifyItemChanged(playingPosition);
            playingPosition = -1;
            if (musicViewHolder.playImageView.getTag().equals("playing")) {
                musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
                musicViewHolder.playImageView.setTag("paused");
            }
            if (listener != null) {
                listener.onSetRingtone(music, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the ringtone handler, then calls onDelete. Only an IllegalStateException is
     * caught here, so other exceptions reach the caller.
     */
    private void onDeleteClicked(MusicViewHolder musicViewHolder, Music music, int position, View view) {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            stopProgressUpdates();
            if (playingPosition > -1 && musicList.size() > playingPosition) {
                musicList.get(playingPosition).setPlaying( false);
            }
            notifyItemChanged(playingPosition);
            playingPosition = -1;
            if (musicViewHolder.playImageView.getTag().equals("playing")) {
                musicViewHolder.playImageView.setImageResource(R.drawable.play_button);
                musicViewHolder.playImageView.setTag("paused");
            }
            if (listener != null) {
                listener.onDelete(music, position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no row is playing.
     */
    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Returns the single shared player, which may be the replacement created in onPlayClicked.
     */
    public MediaPlayer getMediaPlayer() {
        return player;
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        try {
            // The index from getAdapterPosition() is read once and captured by the click lambdas
            // below, instead of using the bind parameter.
            int adapterPosition = holder.getAdapterPosition();
            Music music = musicList.get(holder.getAdapterPosition());
            holder.songNameView.setText(music.title);
            holder.sizeView.setText(music.size);
            // TimeFormatter turns the stored duration into display text, and the "%s" format
            // passes it through unchanged.
            holder.durationView.setText(String.format(Locale.getDefault(), "%s", TimeFormatter.formatDuration(music.duration)));
            // The shade over the art is shown only when real art loads; on failure the placeholder
            // stays without it. Both methods return false, so Glide still sets the image itself.
            Glide.with(holder.songNameView.getContext()).load(music.albumArt).listener(new RequestListener<String, GlideDrawable>() {

                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    holder.shadeView.setVisibility(View.GONE);
                    return false;
                }

                public boolean onResourceReady(GlideDrawable drawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    holder.shadeView.setVisibility(View.VISIBLE);
                    return false;
                }
            }).placeholder(R.drawable.music_icon_bg).into(holder.albumArtView);
            // The row's look is rebuilt from playingPosition on every bind, and both branches set
            // every state view, so a recycled holder keeps no other row's playing state. A
            // matching row also gets a pause content description for accessibility.
            if (playingPosition == holder.getAdapterPosition()) {
                holder.playImageView.setImageResource(R.drawable.pausebutton);
                holder.playCardView.setContentDescription(context.getString(R.string.pause_song));
                holder.playImageView.setTag("playing");
                holder.indicatorView.setVisibility(View.VISIBLE);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_music_selected_color));
            } else {
                holder.playImageView.setImageResource(R.drawable.play_button);
                holder.playCardView.setContentDescription(context.getString(R.string.play_song));
                holder.playImageView.setTag("paused");
                holder.indicatorView.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);
                holder.rootLayout.setBackgroundColor(holder.rootLayout.getContext().getResources().getColor(R.color.default_white_color));
            }
            // Listeners are replaced on every bind so each tap reports this bind's Music and
            // index.
            holder.playCardView.setOnClickListener(view -> onPlayClicked(adapterPosition, holder, music, view));
            holder.shareFrame.setOnClickListener(view -> onShareClicked(holder, music, adapterPosition, view));
            holder.ringtoneFrame.setOnClickListener(view -> onRingtoneClicked(holder, music, adapterPosition, view));
            holder.deleteFrame.setOnClickListener(view -> onDeleteClicked(holder, music, adapterPosition, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.creations_item_layout, parent, false));
    }

    /**
     * Clears every pending post on the shared handler, which ends any progress loop.
     */
    public void stopProgressUpdates() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setMusicActionListener(MusicActionListener musicActionListener) {
        listener = musicActionListener;
    }

    /**
     * A row whose holder from findViewHolderForAdapterPosition shows "playing" is stopped through a
     * click, which runs the stop branch of onPlayClicked. Otherwise only the flag is cleared and the
     * player is left alone.
     */
    public void stopItemPlayback(RecyclerView recyclerView, int position) {
        if (musicList.get(position).isPlaying()) {
            MusicViewHolder holder = (MusicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.playImageView.getTag().equals("playing")) {
                holder.playCardView.performClick();
            }
            musicList.get(position).setPlaying( false);
        }
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    public interface MusicActionListener {
        void onDelete(Music music, int position);

        void onSetRingtone(Music music, int position);

        void onShare(Music music, int position);
    }

    /**
     * An inner class rather than a static one, so the seek bar listener can reach the adapter's
     * handler and player.
     */
    public class MusicViewHolder extends RecyclerView.ViewHolder {
        /**
         * Package-visible so ProgressUpdater can read it.
         */
        final AppCompatSeekBar seekBar;
        private final TextView songNameView;
        private final TextView durationView;
        private final TextView sizeView;
        private final ImageView albumArtView;
        private final ImageView playImageView;
        private final View shadeView;
        private final MusicIndicator indicatorView;
        private final FrameLayout playCardView;
        private final FrameLayout ringtoneFrame;
        private final FrameLayout deleteFrame;
        private final FrameLayout shareFrame;
        private final ConstraintLayout rootLayout;

        public MusicViewHolder(View view) {
            super(view);
            songNameView = (TextView) view.findViewById(R.id.song_name_text_view);
            durationView = (TextView) view.findViewById(R.id.song_duration_text_view);
            sizeView = (TextView) view.findViewById(R.id.song_size_text_view);
            albumArtView = (ImageView) view.findViewById(R.id.album_art_image_view);
            shadeView = view.findViewById(R.id.shade_image_view);
            indicatorView = (MusicIndicator) view.findViewById(R.id.music_indicator);
            playCardView = (FrameLayout) view.findViewById(R.id.play_card_view);
            playImageView = (ImageView) view.findViewById(R.id.play_image_view);
            ringtoneFrame = (FrameLayout) view.findViewById(R.id.ringtone_frame_layout);
            deleteFrame = (FrameLayout) view.findViewById(R.id.delete_frame_layout);
            shareFrame = (FrameLayout) view.findViewById(R.id.share_frame_layout);
            seekBar = (AppCompatSeekBar) view.findViewById(R.id.music_seek_bar);
            rootLayout = (ConstraintLayout) view.findViewById(R.id.music_root_layout);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                // Pausing updates while the thumb is dragged keeps the progress loop from pulling
                // it back to the playing position.
                public void onStartTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacksAndMessages(null);
                }

                // On release the player seeks to the bar's value, which is in milliseconds because
                // the maximum is the duration: dropping at 90000 on a 180000 ms track jumps to the
                // middle. A new 100 ms loop then resumes updates for this bar.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handler.removeCallbacksAndMessages(null);
                    int progress = seekBar.getProgress();
                    player.seekTo(progress);
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                int currentPosition = player.getCurrentPosition();
                                MusicViewHolder.this.seekBar.setProgress(currentPosition);
                                handler.postDelayed(this, 100L);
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
