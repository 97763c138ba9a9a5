package app.res;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Single-method callback receiving the dismissed view holder.
 */
public interface DismissCallback {
    void onDismissed(RecyclerView.ViewHolder viewHolder);
}
