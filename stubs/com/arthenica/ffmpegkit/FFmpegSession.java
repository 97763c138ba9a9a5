// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One run of the ffmpeg binary started by {@link FFmpegKit}. The log and statistics lists are
 * live: the worker appends to them while the run goes on.
 */
public class FFmpegSession {
    private final List<Log> logs = Collections.synchronizedList(new ArrayList<>());
    private final List<Statistics> statistics = Collections.synchronizedList(new ArrayList<>());
    private Process process;
    private boolean cancelled;
    private boolean finished;
    private ReturnCode returnCode;

    FFmpegSession() {
    }

    /**
     * Null while the run goes on.
     */
    public synchronized ReturnCode getReturnCode() {
        return returnCode;
    }

    public List<Log> getLogs() {
        return logs;
    }

    public List<Statistics> getStatistics() {
        return statistics;
    }

    /**
     * Stops a running ffmpeg; the session then completes with return code 255. Does nothing once
     * the session has finished.
     */
    public synchronized void cancel() {
        if (finished || cancelled) {
            return;
        }
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Records the started process; false when the session was cancelled before it started (the
     * process is then killed at once).
     */
    synchronized boolean attach(Process started) {
        process = started;
        if (cancelled) {
            started.destroy();
            return false;
        }
        return true;
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized void finish(int exitValue) {
        finished = true;
        process = null;
        returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitValue);
    }
}
