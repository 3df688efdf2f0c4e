/*
 * Handles drag events that carry a BulbView as local state, in one of two modes fixed at
 * construction. In grid mode a drop onto another GridView removes the bulb from the source
 * adapter's list, adds it to the target adapter's list and posts a RoomMove on AppBus. In scroll
 * mode the ScrollView scrolls by a fixed step while the drag is in the top or bottom band of the
 * screen. Drags with no local state are declined.
 */
package unnamed;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.ui.widgets.BulbView;

import java.util.Iterator;

public class BulbDragListener implements View.OnDragListener {

    /**
     * Mode values for the constructor; any other value makes onDrag return false for every event.
     */
    public static int DRAG_MODE_GRID = 101;
    public static int DRAG_MODE_SCROLL = 201;

    /**
     * Pixels scrolled for each ACTION_DRAG_LOCATION event that falls in a top or bottom band.
     */
    private static int SCROLL_STEP = 60;
    private int mode;
    private int topEdge;
    private int bottomEdge;

    public BulbDragListener(final int mode) {
        this.mode = mode;
        if (mode == DRAG_MODE_SCROLL) {
            // Edges are only computed in scroll mode, and the division happens before multiplying
            // by 5; a screen height of 1920 gives topEdge 320 and bottomEdge 1600.
            topEdge = ScreenMetrics.screenHeight / 6;
            bottomEdge = ScreenMetrics.screenHeight / 6 * 5;
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        boolean result = false;
        // Null local state means no bulb is being dragged, so the event is declined with false.
        BulbView bulbView = (BulbView)event.getLocalState();
        if (bulbView != null) {
            if (mode == DRAG_MODE_GRID) {
                result = onBulbDropped(bulbView, view, event);
            } else if (mode == DRAG_MODE_SCROLL) {
                result = autoScroll(view, event);
            }
        }
        return result;
    }

    /**
     * Returns true for every action, so the ScrollView keeps receiving the rest of the drag's
     * events.
     */
    private boolean autoScroll(View view, DragEvent event) {
        boolean result = false;
        ScrollView scrollView = (ScrollView)view;
        if (scrollView != null) {
            switch(event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_ENDED:
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    // A y below topEdge scrolls up and one above bottomEdge scrolls down; between
                    // the edges nothing moves.
                    if (event.getY() < topEdge) {
                        scrollView.scrollBy(0, -SCROLL_STEP);
                    } else if (event.getY() > bottomEdge) {
                        scrollView.scrollBy(0, SCROLL_STEP);
                    }
                    result = true;
                    break;

                default:
                    result = true;
                    break;
            }
        }
        return result;
    }


    /**
     * Returns true for every action except ACTION_DRAG_LOCATION.
     */
    private boolean onBulbDropped(BulbView bulbView, View view, DragEvent event) {

        switch(event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                return false;

            case DragEvent.ACTION_DRAG_EXITED:
                break;

            case DragEvent.ACTION_DROP: {
                final Bulb data = bulbView.getData();
                // The source adapter is found through the dragged view's parent, so that parent
                // must be a GridView backed by a BulbAdapter.
                final BulbAdapter sourceAdapter = (BulbAdapter) ((GridView)bulbView.getParent()).getAdapter();
                final BulbAdapter targetAdapter = (BulbAdapter) ((GridView) view).getAdapter();

                // A drop back onto the grid the bulb came from changes nothing.
                if (sourceAdapter.equals(targetAdapter)) {
                    return true;
                }

                // remove bulb from source room
                Iterator<Bulb> it = sourceAdapter.getBulbs().iterator();
                while (it.hasNext()) {
                    Bulb visiting = it.next();
                    // Bulbs match by serial number; entries with a null serial are skipped, and
                    // only the first match is removed.
                    if ( visiting.getSerialNumber() != null && visiting.getSerialNumber().equals(data.getSerialNumber()) ) {
                        it.remove();
                        sourceAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                // The contains check stops the bulb from being listed twice in the target.
                if (!targetAdapter.getBulbs().contains(data)) {
                    // without a room, insert before the last item
                    if (targetAdapter.getRoom() == null) {
                        // With 3 bulbs the index is 2, so the bulb lands before the last item; on
                        // an empty list the index is -1 and add throws IndexOutOfBoundsException.
                        int index = targetAdapter.getBulbs().size()-1;
                        targetAdapter.getBulbs().add(index, data);
                    } else {
                        targetAdapter.getBulbs().add(data);
                    }
                    targetAdapter.notifyDataSetChanged();
                }
                // The last argument tells whether the source room is now empty; the event is
                // posted even when the target already held the bulb.
                AppBus.INSTANCE.post(new RoomMove(sourceAdapter.getRoom(), targetAdapter.getRoom(), data, sourceAdapter.getBulbs().size() == 0));
                break;
            }

            case DragEvent.ACTION_DRAG_ENDED:
                // The dragged view is made visible again when the drag ends, wherever it was
                // dropped.
                bulbView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        return true;
    }
}
