// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.LogCallback (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * Receives each line ffmpeg writes to stderr, on the session's worker thread.
 */
@FunctionalInterface
public interface LogCallback {
    void apply(Log log);
}
