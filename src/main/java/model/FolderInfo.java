package model;

import com.ralrodor.video.audio.converter.model.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder (media store bucket) of the loaded songs: its name, count, the first song's art and
 * the songs themselves.
 */
public class FolderInfo {
    public String name;
    public int songCount;
    public String albumArt;
    public List<Music> songs = new ArrayList<>();
}
