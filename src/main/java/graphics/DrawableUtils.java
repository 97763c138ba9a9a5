package graphics;

import android.graphics.drawable.Drawable;

/**
 * Drawable helpers.
 */
public class DrawableUtils {

    /**
     * Tints the given drawable itself (mutated first, so the shared state of other users of the
     * same resource keeps its colour).
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }
}
