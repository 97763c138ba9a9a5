// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * Called once when a session ends, on the session's worker thread.
 */
@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
