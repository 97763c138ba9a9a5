/*
 * Maps milliseconds to x positions on a track inset from the padding, draws the track, the
 * selected span, two round thumbs and a time label above each, and turns touches into thumb moves.
 * The scale length is the static maxRange, shared by every instance, so it must be set before
 * values map to positions; at zero or below every value maps to the track's left end. A touch down
 * picks the nearer thumb, then each move and the lift go through moveThumb, which clamps, stores,
 * redraws and calls the listener only on a real change.
 */
package com.ralrodor.video.audio.converter.Seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import com.ralrodor.video.audio.converter.R;

import java.util.Locale;

/**
 * Two-thumb slider over 0..maxRange milliseconds that draws the time above each thumb. Dragging a
 * thumb reports its new value through the listener.
 */
public class RangeSliderWithNumber extends View {

    /**
     * Length of the scale in milliseconds (the whole video).
     */
    public static int maxRange;

    /**
     * Which thumb the gesture moves; set on ACTION_DOWN and reset on up or cancel, so moveThumb
     * does nothing outside a gesture.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_START = 1;
    private static final int THUMB_END = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed from the screen density at construction: a 10 dp thumb radius and a 6 dp gap under the
     * labels.
     */
    private final float thumbRadius;
    private final float labelGap;

    private int startValue = 0;
    /**
     * -1 until the end thumb is first moved: it then sits at the end of the scale.
     */
    private int endValue = -1;
    /**
     * Stop point kept for the caller; it does not change the scale.
     */
    private int max;
    private int dragging = THUMB_NONE;
    private RangeSliderListener rangeSliderListener;

    public interface RangeSliderListener {
        void onStartChanged(int progress);

        void onEndChanged(int progress);
    }

    public RangeSliderWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        labelGap = 6 * density;
        trackPaint.setColor(ContextCompat.getColor(context, R.color.gray));
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.subthemecolor));
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.subthemecolor));
        textPaint.setColor(ContextCompat.getColor(context, R.color.project_default_black_color));
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRangeSliderListener(RangeSliderListener listener) {
        rangeSliderListener = listener;
    }

    public int getMax() {
        return max;
    }

    /**
     * Only stores the stop point; the thumbs, the scale and the listener are left alone.
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * The end value as drawn and as the start thumb's upper limit: maxRange while endValue is
     * still -1.
     */
    private int shownEnd() {
        return endValue < 0 ? maxRange : endValue;
    }

    private float inset() {
        // The larger of the thumb radius and half a widest-case label, so a thumb or label
        // centered on a track end is not clipped.
        return Math.max(thumbRadius, textPaint.measureText("00:00:00") / 2);
    }

    private float trackLeft() {
        return getPaddingLeft() + inset();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - inset();
    }

    /**
     * Example: maxRange 60000, track from x=30 to x=330, value 15000 gives fraction 0.25 and x =
     * 30 + 300 * 0.25 = 105; values above maxRange stop at the right end.
     */
    private float valueToX(int value) {
        if (maxRange <= 0) {
            return trackLeft();
        }
        float fraction = Math.min(value, maxRange) / (float) maxRange;
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    private float endX() {
        return endValue < 0 ? trackRight() : valueToX(endValue);
    }

    /**
     * Inverse of valueToX: x=105 on the same track gives 15000; touches beyond either end clamp to
     * 0 or maxRange, and a track with no width gives 0.
     */
    private int xToValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0 || maxRange <= 0) {
            return 0;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return Math.round(fraction * maxRange);
    }

    /**
     * Labels read mm:ss below an hour and h:mm:ss from one hour: 65000 gives 01:05, 3725000 gives
     * 1:02:05; leftover milliseconds are dropped.
     */
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Wanted height stacks one label line, the gap and the thumb diameter between the
        // paddings; resolveSize then fits it to the parent's spec.
        int height = (int) Math.ceil(getPaddingTop() + (fm.descent - fm.ascent) + labelGap + 2 * thumbRadius + getPaddingBottom());
        // Eight insets leave a track about six insets long between the two end margins.
        int width = (int) Math.ceil(getPaddingLeft() + 8 * inset() + getPaddingRight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Thumb centers sit one radius below the label row, so the thumb tops meet the gap under
        // the text.
        float trackY = getPaddingTop() + (fm.descent - fm.ascent) + labelGap + thumbRadius;
        float startX = valueToX(startValue);
        float endX = endX();
        canvas.drawLine(trackLeft(), trackY, trackRight(), trackY, trackPaint);
        canvas.drawLine(startX, trackY, endX, trackY, rangePaint);
        canvas.drawCircle(startX, trackY, thumbRadius, thumbPaint);
        canvas.drawCircle(endX, trackY, thumbRadius, thumbPaint);

        String startText = formatTime(startValue);
        String endText = formatTime(shownEnd());
        float startHalf = textPaint.measureText(startText) / 2;
        float endHalf = textPaint.measureText(endText) / 2;
        float startLabelX = startX;
        float endLabelX = endX;
        // Labels of close thumbs are pushed apart around their midpoint so they don't overlap.
        if (startX + startHalf + labelGap > endX - endHalf) {
            // Example: startX 100, endX 130, both half-widths 20, gap 6: 100 + 20 + 6 > 110, so
            // mid is 115 and the labels go to 92 and 138, exactly one gap apart.
            float mid = (startX + endX) / 2;
            startLabelX = mid - labelGap / 2 - startHalf;
            endLabelX = mid + labelGap / 2 + endHalf;
        }
        float baseline = getPaddingTop() - fm.ascent;
        canvas.drawText(startText, startLabelX, baseline, textPaint);
        canvas.drawText(endText, endLabelX, baseline, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float startDistance = Math.abs(x - valueToX(startValue));
                float endDistance = Math.abs(x - endX());
                if (startDistance < endDistance) {
                    dragging = THUMB_START;
                } else if (endDistance < startDistance) {
                    dragging = THUMB_END;
                } else {
                    // Thumbs on the same spot: a touch left of them takes the start thumb.
                    dragging = x < valueToX(startValue) ? THUMB_START : THUMB_END;
                }
                // Keeps a scrolling parent from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                dragging = THUMB_NONE;
                setPressed(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = THUMB_NONE;
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Only delegates to View; it is called once per completed drag, on lift.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Moves the dragged thumb to x, keeping start <= end, and reports a changed value.
     */
    private void moveThumb(float x) {
        int value = xToValue(x);
        if (dragging == THUMB_START) {
            // The start may reach but never pass the end, and the listener gets the clamped value.
            value = Math.min(value, shownEnd());
            if (value != startValue) {
                startValue = value;
                invalidate();
                if (rangeSliderListener != null) {
                    rangeSliderListener.onStartChanged(value);
                }
            }
        } else if (dragging == THUMB_END) {
            // The end never drops below the start; the first end move always reports, since
            // endValue was -1.
            value = Math.max(value, startValue);
            if (value != endValue) {
                endValue = value;
                invalidate();
                if (rangeSliderListener != null) {
                    rangeSliderListener.onEndChanged(value);
                }
            }
        }
    }
}
