package unnamed;

/**
 * Single-method interface; implementers supply only initDrawer.
 */
public interface Refreshable {
    void initDrawer();
}
