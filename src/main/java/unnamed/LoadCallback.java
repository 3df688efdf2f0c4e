package unnamed;

/**
 * The start screen, as the version check drives it.
 */
public interface LoadCallback {
    void showIntro();
    void showHome();
    int getCurrentVersionCode();
}
