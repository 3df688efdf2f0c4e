/*
 * Checks and records whether the scene tutorial has been shown, through one preference flag. Both
 * operations run on the background pool: showSceneTutorial posts TutorialCheckResultEvent while
 * the flag is unset, and markSceneTutorialShown sets it.
 */
package unnamed;

import com.squareup.otto.Bus;

public class SceneTutorialUseCase extends AsyncUseCase {
    private Bus bus;
    private PreferencesManager sharedPreferences;

    public SceneTutorialUseCase(Bus bus, PreferencesManager sharedPreferences) {
        this.bus = bus;
        this.sharedPreferences = sharedPreferences;
    }

    public void showSceneTutorial() {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // The false default makes the tutorial show until the flag has been stored
                        // once.
                        boolean shown = sharedPreferences.getBooleanIn("shared_ref", "tap_into_a_scene_tutorial", false);
                        final boolean shouldShow = !shown;
                        if (shouldShow) {
                            bus.post(new TutorialCheckResultEvent());
                        }
                    }
                }
        );
    }

    /**
     * Runs asynchronously, so a showSceneTutorial call made right after this one may still read
     * the old value.
     */
    public void markSceneTutorialShown() {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        sharedPreferences.putBooleanIn("shared_ref", "tap_into_a_scene_tutorial", true);
                    }
                }
        );
    }
}
