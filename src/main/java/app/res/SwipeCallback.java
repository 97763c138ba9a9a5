/*
 * Adapts ItemTouchHelper to vertical drag-reordering of song rows and forwards drag start, moves
 * and drag end to a SwipeListener. Long-press drag and swiping are both turned off, so a drag
 * begins only when ItemTouchHelper.startDrag is called.
 */
package app.res;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.media.adapters.SelectedSongsAdapter;

public class SwipeCallback extends ItemTouchHelper.Callback {
    private final SwipeListener listener;
    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }
    /**
     * Reports a drag start only for a SongViewHolder and a non-idle state. On the return to idle
     * the holder passed is null, and clearView reports the end instead.
     */
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectedSongsAdapter.SongViewHolder) {
            SelectedSongsAdapter.SongViewHolder songViewHolder = (SelectedSongsAdapter.SongViewHolder) viewHolder;
            listener.onItemSelected(songViewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, then onItemCleared fires for a SongViewHolder.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SelectedSongsAdapter.SongViewHolder) {
            SelectedSongsAdapter.SongViewHolder songViewHolder = (SelectedSongsAdapter.SongViewHolder) viewHolder;
            listener.onItemCleared(songViewHolder);
        }
    }

    /**
     * Passes UP|DOWN as the first argument to makeMovementFlags and 0 as the second.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // 启用垂直拖拽功能
        return makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0
        );
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                     @NonNull RecyclerView.ViewHolder target) {
        // Positions come from getAdapterPosition() on each holder. Every move is accepted, so the listener gets
        // each from/to pair.
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Every call reports one step of the drag, so a row dragged from 0 to 3 usually reports
        // 0→1, 1→2 and 2→3. The listener must update the data to match.
        listener.onItemMoved(from, to);
        return true;
    }

    /**
     * Never reached, because swipe is disabled and the swipe flags are 0.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // 这里我们不需要处理滑动
    }

    /**
     * Returning false means a long press alone does not start a drag.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        // 禁止长按拖拽
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // 禁止滑动
        return false;
    }
    /**
     * Receives drag start, each position change, and drag end for song rows.
     */
    public interface SwipeListener {
        void onItemCleared(SelectedSongsAdapter.SongViewHolder songViewHolder);

        void onItemMoved(int from, int to);

        void onItemSelected(SelectedSongsAdapter.SongViewHolder songHolder);
    }
}
