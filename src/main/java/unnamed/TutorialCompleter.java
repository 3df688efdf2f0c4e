/*
 * Task that can also record its tutorial as shown.
 */
package unnamed;

public interface TutorialCompleter extends AsyncTask2 {
    void markShown();
}
