/*
 * Shows a list of FolderInfo entries in a RecyclerView, one inflated item_folders row per entry,
 * with the folder name, its song count and album art loaded by Glide. onCreateViewHolder inflates
 * a row and FolderViewHolder looks up its five views once. onBindViewHolder fills those views for
 * an index and wires a click on the row's root layout. Clicks go to the FolderClickListener set
 * through setOnFolderClickListener, which can be set before or after rows are bound because it is
 * read only when a click happens.
 */
package app.media.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import model.FolderInfo;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    /**
     * The caller's own list, not a copy, so getItemCount and binding see later changes to it once
     * the adapter is notified.
     */
    private final List<FolderInfo> folders;
    private FolderClickListener listener;

    public FolderAdapter(List<FolderInfo> list) {
        super();
        folders = list;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int i) {
        // Any exception while binding, such as an index past the end of the list, is printed. The
        // row then keeps whatever a recycled holder showed before.
        try {
            FolderInfo folder = folders.get(i);
            holder.folderNameView.setText(folder.name);
            holder.songsCountView.setText(String.valueOf(folder.songCount));
            // Both listener methods return false, so Glide still puts the loaded art or the
            // placeholder into the view itself. The listener only toggles visibility, and the
            // placeholder shows while loading.
            Glide.with(holder.albumArtView.getContext()).load(folder.albumArt).listener(new RequestListener<String, GlideDrawable>() {

                // A failed art load reveals the music note icon over the art view. A successful
                // one shows the art view and hides a note icon left by an earlier bind of a
                // recycled holder.
                public boolean onException(Exception exception, String s, Target<GlideDrawable> target, boolean z) {
                    holder.musicNoteView.setVisibility(View.VISIBLE);
                    return false;
                }

                public boolean onResourceReady(GlideDrawable drawable, String s, Target<GlideDrawable> target, boolean z, boolean z2) {
                    holder.musicNoteView.setVisibility(View.GONE);
                    holder.albumArtView.setVisibility(View.VISIBLE);
                    return false;
                }
            }).placeholder(R.drawable.music_icon_bg).into(holder.albumArtView);
            // The click listener captures this bind's folder, so a recycled holder reports the
            // folder it was last bound to. With a null listener the click does nothing.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    if(listener != null) {
                        listener.onFolderClick(folder);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folders, parent, false));
    }

    public void setOnFolderClickListener(FolderAdapter.FolderClickListener folderClickListener) {
        listener = folderClickListener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }


    public interface FolderClickListener {
        void onFolderClick(FolderInfo folderInfo);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        private final TextView folderNameView;
        private final TextView songsCountView;
        private final ImageView albumArtView;
        private final ImageView musicNoteView;
        private final FrameLayout rootLayout;

        public FolderViewHolder(View view) {
            super(view);
            folderNameView = view.findViewById(R.id.folder_name_text_view);
            songsCountView = view.findViewById(R.id.folder_songs_count_text_view);
            albumArtView = view.findViewById(R.id.album_art_image_view);
            musicNoteView = view.findViewById(R.id.music_note_image_view);
            rootLayout = view.findViewById(R.id.folder_root_layout);
        }
    }

}
