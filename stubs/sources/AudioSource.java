// Stand-in for the audio merger library's sources.AudioSource (the common type of the sources an
// AudioMerger concatenates). The stand-in hands every source to Debian's ffmpeg binary.
package sources;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * One piece of the merged output. The two methods below are the stand-in's own link to
 * merger.AudioMerger (the app calls neither).
 */
public abstract class AudioSource {

    /**
     * The ffmpeg input options and "-i" input for this source. Files it creates go into workDir
     * and are deleted by the merger after the run.
     */
    public abstract List<String> toFfmpegInput(File workDir) throws IOException;

    /**
     * Length in milliseconds used for progress, or 0 when unknown.
     */
    public abstract long getDurationMs();
}
