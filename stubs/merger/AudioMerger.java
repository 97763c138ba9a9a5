// Stand-in for the audio merger library's merger.AudioMerger: concatenates its sources, in the
// order they were added, into one MP3 (44.1 kHz, stereo, 256 kb/s) with Debian's ffmpeg binary.
package merger;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sources.AudioSource;

/**
 * One merge. start() checks the setup, process() runs ffmpeg on a worker thread and returns at
 * once. The listener gets progress as a fraction of the summed source lengths, then onComplete
 * exactly once per run: after success, failure or stop(). A run that does not succeed leaves no
 * output file. stop() and release() may be called any number of times, from any thread.
 */
public class AudioMerger {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    public enum Mode {
        /** The sources one after another. */
        SEQUENTIAL
    }

    public interface Listener {
        void onProgress(double fraction);

        void onComplete();
    }

    private final String outputPath;
    private final List<AudioSource> sources = new ArrayList<>();
    private Mode mode = Mode.SEQUENTIAL;
    private volatile Listener listener;
    private boolean started;
    private boolean running;
    private boolean stopped;
    private boolean released;
    private Process process;

    public AudioMerger(String outputPath) {
        this.outputPath = outputPath;
    }

    public synchronized void addSource(AudioSource source) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        sources.add(source);
    }

    public synchronized void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Checks that the merge can run: an output path, at least one source, not released or run yet.
     */
    public synchronized void start() {
        if (released) throw new IllegalStateException("released");
        if (started) throw new IllegalStateException("already started");
        if (outputPath == null || outputPath.isEmpty()) throw new IllegalStateException("no output path");
        if (sources.isEmpty()) throw new IllegalStateException("no sources");
        if (mode != Mode.SEQUENTIAL) throw new IllegalStateException("unsupported mode " + mode);
        started = true;
    }

    /**
     * Starts the merge on a worker thread and returns at once.
     */
    public synchronized void process() {
        if (!started) throw new IllegalStateException("start() not called");
        if (running || stopped || released) throw new IllegalStateException("cannot process now");
        running = true;
        List<AudioSource> runSources = new ArrayList<>(sources);
        Thread worker = new Thread(() -> run(runSources), "audio-merger");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stops a running merge (ffmpeg is killed); its onComplete still follows.
     */
    public void stop() {
        Process toKill;
        synchronized (this) {
            stopped = true;
            toKill = process;
        }
        if (toKill != null) {
            toKill.destroy();
        }
    }

    /**
     * Stops the merge if it runs and drops the sources.
     */
    public void release() {
        stop();
        synchronized (this) {
            released = true;
            sources.clear();
        }
    }

    private void run(List<AudioSource> runSources) {
        File output = new File(outputPath);
        File workDir = null;
        boolean success = false;
        try {
            workDir = Files.createTempDirectory("audio-merger").toFile();
            long totalMs = 0;
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            command.add("-hide_banner");
            command.add("-nostdin");
            command.add("-y");
            StringBuilder filter = new StringBuilder();
            StringBuilder inputs = new StringBuilder();
            for (int i = 0; i < runSources.size(); i++) {
                AudioSource source = runSources.get(i);
                command.addAll(source.toFfmpegInput(workDir));
                totalMs += source.getDurationMs();
                // Every part is brought to one format first, as the concat filter requires.
                filter.append('[').append(i).append(":a:0]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo[a")
                        .append(i).append("];");
                inputs.append("[a").append(i).append(']');
            }
            filter.append(inputs).append("concat=n=").append(runSources.size()).append(":v=0:a=1[out]");
            command.add("-filter_complex");
            command.add(filter.toString());
            command.add("-map");
            command.add("[out]");
            command.add("-ar");
            command.add("44100");
            command.add("-ac");
            command.add("2");
            command.add("-b:a");
            command.add("256k");
            command.add("-f");
            command.add("mp3");
            command.add(output.getAbsolutePath());

            Process started;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                started = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                process = started;
            }
            readProgress(started, totalMs);
            if (!started.waitFor(10, TimeUnit.SECONDS)) {
                started.destroyForcibly();
                started.waitFor();
            }
            synchronized (this) {
                process = null;
                success = !stopped && started.exitValue() == 0 && output.isFile() && output.length() > 0;
            }
            if (success) {
                notifyProgress(1.0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                process = null;
                running = false;
            }
            if (!success) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
            deleteTree(workDir);
            Listener l = listener;
            if (l != null) {
                l.onComplete();
            }
        }
    }

    /**
     * Reads ffmpeg's stderr until it closes; progress lines end with '\r', others with '\n'.
     * stop() closes the stream (Process.destroy does), which simply ends the reading.
     */
    private void readProgress(Process started, long totalMs) throws IOException {
        try (Reader err = new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = err.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    onLine(line, totalMs);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            onLine(line, totalMs);
        } catch (IOException e) {
            synchronized (this) {
                if (!stopped) {
                    throw e;
                }
            }
        }
    }

    private void onLine(CharSequence line, long totalMs) {
        Matcher matcher = TIME.matcher(line);
        if (totalMs > 0 && matcher.find()) {
            long ms = (Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60) * 1000
                    + Math.round(Double.parseDouble(matcher.group(3)) * 1000);
            notifyProgress(Math.min(1.0, ms / (double) totalMs));
        }
    }

    private void notifyProgress(double fraction) {
        Listener l = listener;
        if (l != null) {
            l.onProgress(fraction);
        }
    }

    private static void deleteTree(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
