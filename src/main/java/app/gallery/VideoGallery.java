/*
 * Builds a video picker inside a given layout from the device's MediaStore. The constructor
 * queries all external videos, groups them into one album per bucket ID and shows the albums in a
 * vertical RecyclerView. Loading the albums selects the first one and fills the GridView with that
 * bucket's videos, newest first by date taken. Tapping an album clears the other selection flags,
 * rebinds the list and reloads the grid; tapping a video opens VideoActivity with its URI, name
 * and duration. The grid's URI, name and duration lists are parallel and are replaced together on
 * every load, and the context passed in must be a GalleryActivity.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.VideoActivity;
import com.ralrodor.video.audio.converter.custom_galry_multiple.GalleryActivity;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;

import java.util.ArrayList;
import java.util.HashSet;

public class VideoGallery {
    private LinearLayout container;
    private GalleryActivity activity;
    private GridView videoGrid;
    /**
     * Content URIs of the shown album's videos. Index i matches videoNames and videoDurations at
     * i, because loadVideos fills all three in one loop.
     */
    private ArrayList<Uri> videoUris;

    private VideoGridAdapter videoAdapter;

    private RecyclerView albumList;
    private AlbumAdapter albumAdapter;
    private ArrayList<Album> albums;
    private TextView emptyText;
    private RelativeLayout mainLayout;

    /**
     * Set at the start of loadAlbums; album clicks are ignored until then.
     */
    private boolean loaded;
    private ArrayList<String> videoNames;
    private ArrayList<Long> videoDurations;

    /**
     * All setup runs inside one try. A failure, such as a context that is not a GalleryActivity
     * throwing ClassCastException, stops setup after printing the stack trace. loadAlbums must run
     * before the AlbumAdapter is built, because it creates the albums list the adapter keeps.
     */
    public VideoGallery(Context context, LinearLayout videoLayout) {
        try {
            container = videoLayout;
            activity = (GalleryActivity) context;
            albumList = videoLayout.findViewById(R.id.listViewImage);
            emptyText = container.findViewById(R.id.textview_no_gallery_image);
            mainLayout = container.findViewById(R.id.main);
            videoGrid = container.findViewById(R.id.gridGallery);
            loadAlbums();
            albumAdapter = new AlbumAdapter(container.getContext(), albums);
            albumList.setLayoutManager(new LinearLayoutManagerWrapper(container.getContext().getApplicationContext(), RecyclerView.VERTICAL, false));
            albumList.setAdapter(albumAdapter);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Marks the first album, the bucket of the newest video, as selected before any adapter binds
     * it, so the first bind already shows the highlight. It then loads that album's videos.
     */
    private void selectFirstAlbum() {
        if (albumList != null) {
            // With no albums, loadVideos(null) shows the empty text.
            if (!albums.isEmpty()) {
                albums.get(0).setSelected(true);
            }
            loadVideos(albums.isEmpty() ? null : albums.get(0).bucketId);
        }
        // The listener is installed only here, so when loadAlbums gets a null ContentResolver and
        // skips this call, grid taps do nothing.
        videoGrid.setOnItemClickListener(new VideoItemClickListener());
    }

    /**
     * Queries every external video sorted by DATE_TAKEN descending. A failed query or row is
     * caught and printed, which keeps the albums added so far. selectFirstAlbum still runs after
     * that.
     */
    private void loadAlbums() {
        loaded = true;
        albums = new ArrayList<>();
        ContentResolver contentResolver = container.getContext().getContentResolver();
        if (contentResolver != null) {
            try (Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.DATE_ADDED
                    }, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
                // One album per bucket
                HashSet<String> albumSet = new HashSet<>();

                // Example: rows for videos 9 and 7 in bucket A, then video 5 in bucket B, give two
                // albums. A gets its thumbnail from video 9 and B from video 5, because only the
                // first, newest row of each bucket is kept.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Album album = new Album();
                    cursor.moveToPosition(i);

                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                    String bucketName = cursor.getString(bucketNameColumn);
                    album.setName(bucketName);
                    // getColumnIndexOrThrow throws if _ID is missing, whereas the getColumnIndex
                    // calls above return -1.
                    int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    album.setThumbnail(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId));
                    album.bucketId = cursor.getString(bucketIdColumn);

                    // Albums are keyed by bucket ID: two folders with the same name stay two
                    // albums.
                    if (albumSet.add(album.bucketId)) {
                        albums.add(album);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectFirstAlbum();
        }
    }

    /**
     * Rebuilds the grid for one bucket. A null bucketId yields a null cursor, which
     * try-with-resources accepts without closing, so the lists stay empty and the empty text is
     * shown.
     */
    private void loadVideos(String bucketId) {
        try (Cursor cursor = (bucketId != null)
                ? container.getContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION
                },
                MediaStore.Video.Media.BUCKET_ID + "=?",
                new String[]{bucketId},
                MediaStore.Video.Media.DATE_TAKEN + " DESC")
                : null) {
            // Fresh lists on each call. All three must grow together so that one index picks the
            // same video in each.
            videoUris = new ArrayList<>();
            videoNames = new ArrayList<>();
            videoDurations = new ArrayList<>();
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    videoUris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId));
                    videoNames.add(cursor.getString(nameColumn));
                    videoDurations.add(cursor.getLong(durationColumn));
                }
            }
            // The grid is shown first and then hidden again behind the empty text when nothing was
            // found, for example for an empty bucket or a null bucketId.
            emptyText.setVisibility(View.GONE);
            videoGrid.setVisibility(View.VISIBLE);
            // A new adapter per load also starts with an empty checked state.
            videoAdapter = new VideoGridAdapter(container.getContext(), videoUris);
            videoGrid.setAdapter(videoAdapter);
            if (videoUris == null || videoUris.size() <= 0) {
                emptyText.setVisibility(View.VISIBLE);
                videoGrid.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index must lie within albums; an out-of-range index throws, and onFolderClicked catches it.
     * notifyDataSetChanged rebinds every row so each background matches its flag.
     */
    private void selectAlbum(int index) {
        if (albums != null && albums.size() > 0) {
            for (int i = 0; i < albums.size(); i++) {
                albums.get(i).setSelected(false);
            }
            albums.get(index).setSelected(true);
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One bucket: its display name, the URI of its newest video used as thumbnail, the bucket ID
     * used to query its videos, and whether it is highlighted.
     */
    private static class Album {
        private String name;
        private Uri thumbnail;
        private String bucketId;

        private boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setThumbnail(Uri thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Holds the same list object as the gallery's albums field, passed from the constructor, so
     * flags changed by selectAlbum appear on rebind.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        Context context;
        LayoutInflater inflater;
        ArrayList<Album> albums;

        public AlbumAdapter(Context context, ArrayList<Album> albums) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.albums = albums;
        }

        /**
         * position is the one captured at bind time. It indexes the outer albums list, which is
         * the same list this adapter holds.
         */
        private void onFolderClicked(int position, View view) {
            try {
                if (loaded) {
                    selectAlbum(position);
                    loadVideos(VideoGallery.this.albums.get(position).bucketId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class AlbumViewHolder extends RecyclerView.ViewHolder {
            private final ImageView thumbnailView;
            private final TextView nameView;
            private final LinearLayout containerView;

            public AlbumViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.imageView1);
                nameView = view.findViewById(R.id.albumName);
                containerView = view.findViewById(R.id.folder_back);
            }
        }

        /**
         * Selected rows get the my_bg1 background and the others are transparent. The click
         * listener is replaced on each bind, so a recycled row reports its new position.
         */
        @Override
        public void onBindViewHolder(AlbumViewHolder holder, @SuppressLint("RecyclerView") int position) {
            try {
                if (albums.get(position).isSelected()) {
                    holder.containerView.setBackgroundResource(R.drawable.my_bg1);
                } else {
                    holder.containerView.setBackgroundColor(Color.TRANSPARENT);

                }
                Glide.with(context)
                        .load(albums.get(position).thumbnail)
                        .thumbnail(0.5f)
                        .into(holder.thumbnailView);

                holder.nameView.setText(albums.get(position).name);
                holder.containerView.setOnClickListener(view -> {
                    onFolderClicked(position, view);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_collage_row_album_item, parent, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    /**
     * Backs the video grid. The count and images come from the gallery's current videoUris field,
     * while getSelectedUris walks the list handed to this adapter; loadVideos passes that same
     * object.
     */
    private class VideoGridAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        SparseBooleanArray checkedState;
        ArrayList<Uri> videoUris;

        CompoundButton.OnCheckedChangeListener checkListener = new CheckChangeListener();

        VideoGridAdapter(Context context, ArrayList<Uri> videoUris) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            checkedState = new SparseBooleanArray();
            this.videoUris = videoUris;
        }

        /**
         * Returns, in grid order, the URIs whose position is marked true in checkedState;
         * positions never set read as false.
         */
        ArrayList<Uri> getSelectedUris() {
            ArrayList<Uri> selectedUris = new ArrayList<>();
            for (int i = 0; i < videoUris.size(); i++) {
                if (checkedState.get(i)) {
                    selectedUris.add(videoUris.get(i));
                }
            }
            return selectedUris;
        }

        @Override
        public int getCount() {
            return VideoGallery.this.videoUris.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.grid_collage_row_multiphoto_item, null);
            }
            try {
                // Two square cells per row
                int viewWidth = mainLayout.getMeasuredWidth();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth / 2, viewWidth / 2);

                CardView cardView = view.findViewById(R.id.grid_relative);
                cardView.setLayoutParams(layoutParams);

                Glide.with(context)
                        .load(VideoGallery.this.videoUris.get(i))
                        .thumbnail(0.5f)
                        .placeholder(R.drawable.exit_loading)
                        .into((ImageView) view.findViewById(R.id.imageView1));


            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                // When i is past the end of the list, the first video's image is shown instead, if
                // there is one.
                if (VideoGallery.this.videoUris.size() > 0) {
                    Glide.with(context)
                            .load(VideoGallery.this.videoUris.get(0))
                            .thumbnail(0.5f)
                            .placeholder(R.drawable.exit_loading)
                            .into((ImageView) view.findViewById(R.id.imageView1));
                }
            }
            return view;
        }

        /**
         * Stores a check box change under the position kept in its tag. The tag must be a non-null
         * Integer, or the cast or the unboxing throws.
         */
        class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkedState.put((Integer) compoundButton.getTag(), isChecked);
                videoAdapter.getSelectedUris().size();
            }
        }
    }


    /**
     * Opens VideoActivity with the extras path (the content URI), song_name and duration in
     * milliseconds. All three are read at the same index, and any failure is caught and printed.
     */
    class VideoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
            try {
                Intent intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("path", videoUris.get(i));
                intent.putExtra("song_name", videoNames.get(i));
                intent.putExtra("duration", videoDurations.get(i));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the GalleryActivity reference; VideoItemClickListener is the only code here that uses
     * it after construction.
     */
    public void onDetach() {
        activity = null;
    }
}
