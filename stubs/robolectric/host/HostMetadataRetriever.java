/*
 * Host stand-in (Robolectric's MediaMetadataRetriever knows no media until told): when a data source
 * is set, its length, tracks and frame size (and a blank frame of that size) are read from the real file with ffprobe.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever extends ShadowMediaMetadataRetriever {

    private static void know(DataSource source, File file) {
        MediaProbe probe = MediaProbe.of(file);
        if (probe == null) {
            addException(source, new IllegalArgumentException("Cannot open " + file));
            return;
        }
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(probe.durationMs));
        if (probe.hasAudio) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (probe.hasVideo) {
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(probe.width));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(probe.height));
            // A frame of the video's size (getFrameAtTime() asks for the one at time 1); a new one each
            // time, since callers recycle it.
            addFrame(source, 1L, Bitmap.createBitmap(probe.width, probe.height, Bitmap.Config.ARGB_8888));
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        know(DataSource.toDataSource(path), HostFiles.of(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) {
        know(DataSource.toDataSource(path, headers), HostFiles.of(path));
        super.setDataSource(path, headers);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        know(DataSource.toDataSource(context, uri), HostFiles.of(context, uri));
        super.setDataSource(context, uri);
    }
}
