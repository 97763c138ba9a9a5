// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.StatisticsCallback (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * Receives each progress report of a running session, on the session's worker thread.
 */
@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
