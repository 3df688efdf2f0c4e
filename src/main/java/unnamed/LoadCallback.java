package unnamed;

/**
 * Here updateTitles returns an int, unlike the void version in ImageCallback.
 */
public interface LoadCallback {
    void initDrawer();
    void setupTitles();
    int updateTitles();
}
