package unnamed;

/**
 * A view holder that shows when it is being dragged.
 */
public interface Reorderable {
    void onDragStart();

    void onDragEnd();
}
