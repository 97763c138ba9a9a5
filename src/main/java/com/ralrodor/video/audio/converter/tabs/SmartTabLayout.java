/*
 * Puts a row of tab labels inside a horizontal scroll view and keeps it in step with a ViewPager.
 * setViewPager rebuilds the tabs from the adapter's page titles and listens for page changes. Each
 * page change goes through selectTab. selectTab records selectedPosition, marks and bolds the
 * chosen tab, scrolls it toward the centre, and triggers a redraw. dispatchDraw then reads
 * selectedPosition to paint the underline beneath that tab. setDistributeEvenly may be called
 * before or after setViewPager, because it also re-lays-out tabs that already exist.
 */
package com.ralrodor.video.audio.converter.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrodor.video.audio.converter.R;

import utils.DensityUtils;

/**
 * Tab strip over a ViewPager: one tab per page title, the current page's tab selected and
 * underlined, and a tap on a tab selects its page.
 */
public class SmartTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int selectedColor;
    private final int normalColor;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    /**
     * Index of the underlined tab. -1 means none: getChildAt returns null for an out-of-range
     * index, so dispatchDraw draws nothing.
     */
    private int selectedPosition = -1;

    /**
     * Every page change reaches selectTab through this listener, whether it comes from a swipe, a
     * tab tap or a direct setCurrentItem.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        selectedColor = ContextCompat.getColor(context, R.color.subthemecolor);
        normalColor = ContextCompat.getColor(context, R.color.gray);
        indicatorPaint.setColor(selectedColor);
        indicatorHeight = DensityUtils.dpToPx(getContext(), 3);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // The strip wraps its content, so it can grow wider than this view and be scrolled. Its
        // full height lets the tabs match the strip's height.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the previous pager so it no longer drives this strip.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        tabStrip.removeAllViews();
        selectedPosition = -1;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        // A missing adapter gives an empty strip. selectTab still runs and finds no tab to mark or
        // underline.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = createTab(adapter.getPageTitle(i));
            // A tap only changes the pager's page; the tab's selected look follows through
            // pageListener.
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabStrip.addView(tab, tabLayoutParams());
        }
        selectTab(pager.getCurrentItem());
    }

    /**
     * True gives every tab an equal share of the width; applies to tabs already built as well.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        // fillViewport stretches the strip to at least this view's width, so weighted tabs have
        // width to share.
        setFillViewport(distributeEvenly);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setLayoutParams(tabLayoutParams());
        }
        requestLayout();
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        // Width 0 with weight 1 splits the strip's width equally, e.g. four tabs in 400 px get 100
        // px each.
        return distributeEvenly
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setAllCaps(true);
        tab.setMaxLines(2);
        int horizontalPadding = DensityUtils.dpToPx(getContext(), 16);
        int verticalPadding = DensityUtils.dpToPx(getContext(), 4);
        tab.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // The selected state comes first because the first matching state set wins, and the empty
        // set matches every state.
        tab.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selectedColor, normalColor}));
        return tab;
    }

    private void selectTab(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        final View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Posted so that the tab has been laid out and has a width. The target x centres the
            // tab: left 300, width 100, view width 400 gives 300 - 150 = 150.
            post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = tabStrip.getChildAt(selectedPosition);
        if (tab != null) {
            // tab.getLeft() is relative to the strip, so the strip's own left is added. The
            // underline sits in the scrolled content and moves with it.
            int left = tabStrip.getLeft() + tab.getLeft();
            canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
        }
    }
}
