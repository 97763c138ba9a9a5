/*
 * Queries the external audio table of the media store into Music objects, and groups the last
 * result by folder. On Android 10 and later the folder comes from the bucket display name; before
 * that the query reads the file path, filters it with LIKE and keeps the name of the file's parent
 * directory. loadMusic swaps in a new list only after it has read every row. getFolders reads only
 * that stored list, so it returns an empty list until a load has finished.
 */
package viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.Formatter;

import androidx.lifecycle.ViewModel;

import com.ralrodor.video.audio.converter.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.FolderInfo;

/**
 * Reads the device's audio from the media store: every song when folderName is "", else only the
 * songs of that folder (bucket). loadMusic queries, so call it off the main thread; getFolders
 * groups what the last load returned.
 */
public class MusicViewModel extends ViewModel {
    /**
     * The application context is kept so that the model does not hold the caller's activity alive
     * after the activity is gone.
     */
    private final Context context;
    private final String folderName;
    /**
     * This field is replaced as a whole by loadMusic and never changed in place. It is volatile so
     * that a list loaded on a worker thread is seen by getFolders on another thread. It starts
     * empty, so getFolders called before any load returns no folders.
     */
    private volatile List<Music> songs = new ArrayList<>();

    /**
     * type names the asking list (0 the device's songs or video-to-audio creations, 1 edits,
     * 2 merges); the query is the same for each, only folderName narrows it.
     */
    public MusicViewModel(Context context, String folderName, int type) {
        this.context = context.getApplicationContext();
        // A null folder becomes "", which loadMusic treats as no filter at all.
        this.folderName = folderName == null ? "" : folderName;
    }

    /**
     * Queries the media store, newest first (DATE_MODIFIED DESC), or oldest first when ascending.
     */
    public List<Music> loadMusic(boolean ascending) {
        List<Music> list = new ArrayList<>();
        // The bucket column exists only from Android 10 (Q). Older versions filter and derive the
        // folder from the DATA path instead.
        boolean byBucket = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // The last column differs by version, so it is read later as projection[7] rather than by
        // a fixed name.
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_MODIFIED,
                byBucket ? MediaStore.MediaColumns.BUCKET_DISPLAY_NAME : MediaStore.MediaColumns.DATA};
        String selection = null;
        String[] selectionArgs = null;
        if (!folderName.isEmpty()) {
            if (byBucket) {
                selection = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " = ?";
                selectionArgs = new String[]{folderName};
            } else {
                selection = MediaStore.MediaColumns.DATA + " LIKE ?";
                // The folder name must appear as a whole path segment. For example, "Music" gives
                // "%/Music/%", which matches "/storage/emulated/0/Music/a.mp3" and also files in
                // deeper subfolders of any Music directory.
                selectionArgs = new String[]{"%/" + folderName + "/%"};
            }
        }
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + (ascending ? " ASC" : " DESC");
        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes the cursor. A null cursor leaves the list empty, and that
        // empty list still replaces songs.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder)) {
            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a projected column is
                // absent, instead of returning -1.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                int folderColumn = cursor.getColumnIndexOrThrow(projection[7]);
                while (cursor.moveToNext()) {
                    Music music = new Music();
                    music.id = cursor.getLong(idColumn);
                    music.mediaId = music.id;
                    music.name = cursor.getString(nameColumn);
                    music.title = cursor.getString(titleColumn);
                    // Rows with no title fall back to the display name, so every song has some
                    // text to show.
                    if (music.title == null || music.title.isEmpty()) {
                        music.title = music.name;
                    }
                    // The size is stored only as display text (for example "3.2 MB"); the byte
                    // count itself is not kept.
                    music.size = Formatter.formatFileSize(context, cursor.getLong(sizeColumn));
                    music.duration = cursor.getLong(durationColumn);
                    // Integer division truncates, so 8 999 ms gives 8 s.
                    music.durationSeconds = music.duration / 1000;
                    music.dateModified = cursor.getLong(dateColumn);
                    // The album art URI is built from ALBUM_ID (album 12 gives ".../albumart/12")
                    // without checking that art exists.
                    music.albumArt = "content://media/external/audio/albumart/" + cursor.getLong(albumColumn);
                    String folder = cursor.getString(folderColumn);
                    // Before Q the column holds a full path: "/storage/emulated/0/Music/a.mp3"
                    // gives "Music". A path with no parent gives a null folder.
                    if (!byBucket && folder != null) {
                        File parent = new File(folder).getParentFile();
                        folder = parent == null ? null : parent.getName();
                    }
                    music.folder = folder;
                    list.add(music);
                }
            }
        }
        // The list is published only once it is complete, so readers see either the old list or
        // the new one, never a partial list.
        songs = list;
        return list;
    }

    /**
     * The folders of the last loaded songs, in the order their first song appears.
     */
    public List<FolderInfo> getFolders() {
        // LinkedHashMap keeps insertion order, so folders appear in the order of their first song
        // in the last load's sort.
        Map<String, FolderInfo> folders = new LinkedHashMap<>();
        for (Music music : songs) {
            // Songs with a null folder are grouped together under the name "".
            String name = music.folder == null ? "" : music.folder;
            FolderInfo info = folders.get(name);
            if (info == null) {
                info = new FolderInfo();
                info.name = name;
                // Each folder takes its art from the first song seen in it.
                info.albumArt = music.albumArt;
                folders.put(name, info);
            }
            info.songs.add(music);
            // The count is set again after every add, so it always equals the folder's song list
            // size.
            info.songCount = info.songs.size();
        }
        return new ArrayList<>(folders.values());
    }
}
