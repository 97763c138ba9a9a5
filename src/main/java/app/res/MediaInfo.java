/*
 * Holds one media item's title, artist, album, duration, file path and checked flag as plain
 * settable fields with no validation. Every string starts null and checked starts false.
 */
package app.res;

public class MediaInfo {
    private String title;
    private String artist;
    private String duration;
    private String album;
    /**
     * Selection state stored with the item itself. It is read and written only through isChecked
     * and setChecked.
     */
    private boolean checked;
    /**
     * Public as well as exposed through getPath and setPath, so callers can change it by either
     * route.
     */
    public String path;

    public String getPath() {
        return path;
    }


    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
