/*
 * Task that can also report its toggle state directly through isToggled.
 */
package unnamed;

public interface ToggleStateProvider extends AsyncTask2 {
    boolean isToggled();
}
