package unnamed;

/**
 * An adapter whose items can be moved and dismissed by an ItemTouchHelper.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
