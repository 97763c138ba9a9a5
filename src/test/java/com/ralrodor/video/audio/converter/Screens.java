/*
 * Test helpers that cannot be instantiated. waitFor moves Robolectric's main looper forward in 100
 * ms steps until a condition holds or real time runs out, so work posted from other threads can
 * reach the main thread. shoot idles the looper, gives an unmeasured window a fixed 720x1280
 * layout, draws the decor view over white and writes it as a lossless PNG.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: wait for work on other threads, and draw a screen to target/screens/NAME.png. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper in small steps until the condition holds (at most the given seconds). */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline uses long arithmetic, so 5 seconds becomes a real-time limit 5000 ms away.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper's clock 100 ms and runs the tasks due by then. The 10
            // ms sleep below gives other threads real time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        // One final check after the deadline lets a condition that turned true during the last
        // sleep still pass.
        return condition.getAsBoolean();
    }

    public static File shoot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has width 0, so it is measured and placed at exactly
        // 720x1280 before drawing.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill gives areas the views leave undrawn a white background instead of
        // transparency in the PNG.
        bmp.eraseColor(Color.WHITE);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        return out;
    }
}
