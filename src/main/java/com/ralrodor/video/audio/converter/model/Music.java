package com.ralrodor.video.audio.converter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio row of the media store, filled by MusicViewModel. selected, previous and playing are
 * list UI state and are not parcelled.
 */
public class Music implements Parcelable {
    /** MediaStore _ID; mediaId holds the same value. */
    public long id;
    public long mediaId;
    /** Length in milliseconds. */
    public long duration;
    public long durationSeconds;
    /** DATE_MODIFIED, in seconds. */
    public long dateModified;
    public String title;
    /** File name with its extension (DISPLAY_NAME). */
    public String name;
    /** Readable size, e.g. "3.2 MB". */
    public String size;
    public String albumArt;
    /** Bucket (folder) name. */
    public String folder;
    public boolean selected;
    public boolean previous;
    public boolean playing;

    public Music() {
    }

    protected Music(Parcel in) {
        id = in.readLong();
        mediaId = in.readLong();
        duration = in.readLong();
        durationSeconds = in.readLong();
        dateModified = in.readLong();
        title = in.readString();
        name = in.readString();
        size = in.readString();
        albumArt = in.readString();
        folder = in.readString();
    }

    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(mediaId);
        dest.writeLong(duration);
        dest.writeLong(durationSeconds);
        dest.writeLong(dateModified);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(albumArt);
        dest.writeString(folder);
    }
}
