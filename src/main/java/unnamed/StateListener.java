/*
 * Three-step callback: loading started, loading finished, or an error.
 */
package unnamed;

public interface StateListener {
    void onLoading();
    void onLoaded();
    void onError();
}
