// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Log (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * One line of ffmpeg's log output.
 */
public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
