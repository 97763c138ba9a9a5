/*
 * Both constructors pass straight to LinearLayoutManager; supportsPredictiveItemAnimations
 * returning false makes RecyclerView skip its predictive pre-layout pass when items change.
 */
package com.ralrodor.video.audio.converter.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** A LinearLayoutManager without predictive item animations. */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
