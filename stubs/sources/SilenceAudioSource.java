// Stand-in for the audio merger library's sources.SilenceAudioSource: a silent gap, produced by
// Debian's ffmpeg binary (lavfi anullsrc) when the merger runs.
package sources;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Silence of a given length in microseconds (5_000_000L is 5 s).
 */
public class SilenceAudioSource extends AudioSource {
    private final long durationUs;

    public SilenceAudioSource(long durationUs) {
        this.durationUs = Math.max(0L, durationUs);
    }

    @Override
    public List<String> toFfmpegInput(File workDir) {
        return Arrays.asList("-f", "lavfi", "-t", String.format(Locale.US, "%.6f", durationUs / 1_000_000.0),
                "-i", "anullsrc=r=44100:cl=stereo");
    }

    @Override
    public long getDurationMs() {
        return durationUs / 1000L;
    }
}
