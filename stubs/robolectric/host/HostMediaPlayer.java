/*
 * Host stand-in (Robolectric's MediaPlayer knows no media until told): before a data source is set,
 * its real length is read from the file with ffprobe, so playback, positions and completion follow
 * the real file; a missing or unreadable file fails with an IOException as on a device.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    private static void know(DataSource source, File file) {
        if (getMediaInfo(source) != null) return;
        MediaProbe probe = MediaProbe.of(file);
        if (probe == null) {
            addException(source, new IOException("Cannot open " + file));
        } else {
            addMediaInfo(source, new MediaInfo((int) probe.durationMs, 0));
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        know(DataSource.toDataSource(path), HostFiles.of(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        know(DataSource.toDataSource(context, uri, headers), HostFiles.of(context, uri));
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        know(DataSource.toDataSource(context, uri, headers), HostFiles.of(context, uri));
        super.setDataSource(context, uri, headers, cookies);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        know(DataSource.toDataSource(context, uri), HostFiles.of(context, uri));
        super.setDataSource(context, uri);
    }
}
