// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Statistics (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * One progress report: how far into the output ffmpeg has got.
 */
public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /**
     * Output position reached, in milliseconds (an int, as in the FFmpegKit versions before 6).
     */
    public int getTime() {
        return time;
    }
}
