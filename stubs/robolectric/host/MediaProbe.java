/*
 * Host stand-in (Robolectric): what a device's media framework knows about a file (length, tracks,
 * size), read from the real file with Debian's ffprobe.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class MediaProbe {
    public long durationMs;
    public boolean hasAudio;
    public boolean hasVideo;
    public int width;
    public int height;

    /** Returns null when the file is missing or is no media ffprobe can read. */
    public static MediaProbe of(File file) {
        if (file == null || !file.isFile()) return null;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type,width,height", "-of", "default=noprint_wrappers=1",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            MediaProbe probe = new MediaProbe();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] kv = line.split("=", 2);
                    if (kv.length < 2) continue;
                    switch (kv[0]) {
                        case "codec_type":
                            probe.hasAudio |= kv[1].equals("audio");
                            probe.hasVideo |= kv[1].equals("video");
                            break;
                        case "width": if (kv[1].matches("\\d+")) probe.width = Integer.parseInt(kv[1]); break;
                        case "height": if (kv[1].matches("\\d+")) probe.height = Integer.parseInt(kv[1]); break;
                        case "duration":
                            if (kv[1].matches("[0-9.]+")) probe.durationMs = Math.round(Double.parseDouble(kv[1]) * 1000);
                            break;
                        default:
                    }
                }
            }
            return p.waitFor() == 0 && (probe.hasAudio || probe.hasVideo) ? probe : null;
        } catch (Exception e) {
            return null;
        }
    }
}
