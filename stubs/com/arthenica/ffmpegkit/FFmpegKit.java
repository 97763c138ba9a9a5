// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegKit (ffmpeg-kit Android library): runs the
// host's ffmpeg binary (Debian's /usr/bin/ffmpeg) with the same arguments instead of the bundled one.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts ffmpeg runs on worker threads.
 */
public class FFmpegKit {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private FFmpegKit() {
    }

    /**
     * Runs {@code ffmpeg <arguments>} on a worker thread. Each stderr line goes to the log
     * callback, each progress line ("time=") to the statistics callback, and the complete
     * callback gets the session when ffmpeg has exited. A null argument makes the run fail
     * (return code 1) without starting ffmpeg; the complete callback is still called.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession();
        Thread worker = new Thread(() -> {
            int exitValue = run(session, arguments, logCallback, statisticsCallback);
            session.finish(exitValue);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        }, "ffmpegkit-session");
        worker.setDaemon(true);
        worker.start();
        return session;
    }

    private static int run(FFmpegSession session, String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (String argument : arguments) {
            if (argument == null) {
                log(session, logCallback, "Invalid argument: null");
                return 1;
            }
            command.add(argument);
        }
        if (session.isCancelled()) {
            return ReturnCode.CANCEL;
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!session.attach(process)) {
                process.waitFor();
                return ReturnCode.CANCEL;
            }
            // ffmpeg ends progress lines with '\r' and other lines with '\n'.
            try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = err.read()) != -1) {
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            onLine(session, line.toString(), logCallback, statisticsCallback);
                            line.setLength(0);
                        }
                    } else {
                        line.append((char) c);
                    }
                }
                if (line.length() > 0) {
                    onLine(session, line.toString(), logCallback, statisticsCallback);
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            log(session, logCallback, String.valueOf(e));
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    private static void onLine(FFmpegSession session, String line, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        log(session, logCallback, line);
        Matcher matcher = TIME.matcher(line);
        if (matcher.find()) {
            long ms = (Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60) * 1000
                    + Math.round(Double.parseDouble(matcher.group(3)) * 1000);
            Statistics statistics = new Statistics((int) ms);
            session.getStatistics().add(statistics);
            if (statisticsCallback != null) {
                statisticsCallback.apply(statistics);
            }
        }
    }

    private static void log(FFmpegSession session, LogCallback logCallback, String message) {
        Log log = new Log(message);
        session.getLogs().add(log);
        if (logCallback != null) {
            logCallback.apply(log);
        }
    }
}
