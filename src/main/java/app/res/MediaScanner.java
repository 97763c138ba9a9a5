/*
 * Asks the system media scanner to index one file. The constructor connects at once, the connected
 * callback starts the scan, and the completion callback closes the connection, so each instance
 * handles exactly one file.
 */
package app.res;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private final String filePath;

    public MediaScanner(Context context, String filePath) {
        this.filePath = filePath;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects once this file's scan completes; the instance is not reused afterwards.
        connection.disconnect();
    }
}
