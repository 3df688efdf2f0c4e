package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * Asked by a scene card (long press) to start dragging it.
 */
public interface DragListener {
    void onDragRequested(RecyclerView.ViewHolder holder);
}
