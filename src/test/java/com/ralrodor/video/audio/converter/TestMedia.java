package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test media made at run time with Debian's ffmpeg: a few seconds of tone, a small video with or without sound (silent for its first 3 s). */
public final class TestMedia {
    private TestMedia() {
    }

    private static File make(File dir, String name, String... input) throws IOException, InterruptedException {
        dir.mkdirs();
        File out = new File(dir, name);
        String[] cmd = new String[input.length + 5];
        cmd[0] = "ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-v";
        cmd[3] = "error";
        System.arraycopy(input, 0, cmd, 4, input.length);
        cmd[cmd.length - 1] = out.getPath();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    public static File tone(File dir, String name, int seconds, int hz) throws Exception {
        return make(dir, name, "-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds, "-b:a", "64k");
    }

    public static File video(File dir, String name, int seconds, boolean withSound) throws Exception {
        String d = String.valueOf(seconds);
        return withSound
                ? make(dir, name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + d, "-f", "lavfi", "-i",
                        "sine=frequency=440:duration=" + d, "-af", "volume=0:enable='lt(t,3)'", "-shortest", "-pix_fmt", "yuv420p")
                : make(dir, name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + d, "-pix_fmt", "yuv420p");
    }

    /** Runs ffmpeg or ffprobe to read a result file; its output, the test failing on a non-zero exit. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** The number the regex's first group finds in the text. */
    public static double number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Double.parseDouble(m.group(1));
    }
}
