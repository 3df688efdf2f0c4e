/*
 * Checks the "tutorial_last_color" flag in the "shared_ref" preferences and posts
 * TutorialCheckingEvent while it is unset. Once markShown sets it, run posts nothing.
 */
package unnamed;

import com.squareup.otto.Bus;

public class TutorialColorUseCase extends AsyncUseCase implements TutorialCompleter {

    private PreferencesManager prefs;
    private final Bus bus;

    public TutorialColorUseCase(Bus bus, PreferencesManager prefs) {
        this.bus = bus;
        this.prefs = prefs;
    }

    public boolean needsTutorial() {
        // A flag never written reads as false, so the tutorial counts as due.
        return !prefs.getBooleanIn("shared_ref", "tutorial_last_color", false);
    }

    @Override
    public void markShown() {
        prefs.putBooleanIn("shared_ref", "tutorial_last_color", true);
    }

    @Override
    public void run() {
        if (needsTutorial()) {
            bus.post(new TutorialCheckingEvent());
        }
    }
}
