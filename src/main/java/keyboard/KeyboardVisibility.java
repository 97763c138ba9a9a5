package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/** Reports the soft keyboard being shown or hidden, judged from the activity's visible frame. */
public class KeyboardVisibility {

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public static void setListener(Activity activity, KeyboardVisibilityListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect frame = new Rect();
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(frame);
                int screenHeight = root.getRootView().getHeight();
                if (screenHeight == 0) {
                    return;
                }
                int hiddenHeight = screenHeight - frame.bottom;
                // A keyboard takes well over 15 % of the screen; status and navigation bars do not.
                boolean visible = hiddenHeight > screenHeight * 0.15;
                if (visible != wasVisible) {
                    wasVisible = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }
}
