/*
 * Draws three bars across the padded width, each 60% of its third and centered in it, with heights
 * taken from a shared frame counter. A Runnable advances the frame every 120 ms and redraws,
 * re-posting itself only while the view is shown; attaching and visibility changes restart it, and
 * detaching removes it.
 */
package com.ralrodor.video.audio.converter.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralrodor.video.audio.converter.R;

/**
 * A small "now playing" sign: three bars that rise and fall while the view is shown.
 */
public class MusicIndicator extends View {
    private static final int BARS = 3;
    private static final long FRAME_MS = 120;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frame;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            frame++;
            invalidate();
            if (isShown()) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public MusicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.subthemecolor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when the padding leaves no room.
        if (width <= 0 || height <= 0) {
            return;
        }
        float slot = width / (float) BARS;
        float barWidth = slot * 0.6f;
        int bottom = getPaddingTop() + height;
        for (int i = 0; i < BARS; i++) {
            // Each bar steps through its own phase of a triangle wave between 30% and 100%.
            int step = (frame + i * 3) % 8;
            // Example at frame 5: bar 0 has step 5, so 8 - 5 = 3 and level 0.825; bar 1 has step 0
            // and level 0.3; bar 2 has step 3 and level 0.825.
            float level = 0.3f + 0.7f * (step < 4 ? step : 8 - step) / 4f;
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2f;
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        restart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void restart() {
        // Removing first leaves at most one pending tick, so repeated attach or visibility calls
        // never speed up the animation.
        removeCallbacks(tick);
        if (isShown()) {
            postDelayed(tick, FRAME_MS);
        }
    }
}
