package app.res;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Single-method callback receiving the view holder whose drag should start.
 */
public interface DismissCallback {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
