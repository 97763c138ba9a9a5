package comparators;

import com.ralrodor.video.audio.converter.model.Music;

import java.util.Comparator;

/**
 * Orders songs by date (1), name (2) or duration (3). Its own order is the descending one: newest,
 * Z to A, longest first. Callers reverse the sorted list for ascending.
 */
public class MusicComparator implements Comparator<Music> {
    private final int mode;

    public MusicComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Music a, Music b) {
        switch (mode) {
            case 1:
                return Long.compare(b.dateModified, a.dateModified);
            case 2:
                String first = a.title == null ? "" : a.title;
                String second = b.title == null ? "" : b.title;
                return second.compareToIgnoreCase(first);
            case 3:
                return Long.compare(b.duration, a.duration);
            default:
                return 0;
        }
    }
}
