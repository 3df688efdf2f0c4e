/*
 * Decides whether the create-room tutorial should appear and records that it was shown, using one
 * preference flag. When run finds the flag unset, it posts CreateTutorialCheckResultEvent.
 */
package unnamed;

import com.squareup.otto.Bus;

public class CreateRoomTutorialUseCase extends AsyncUseCase implements TutorialCompleter {
    private final Bus bus;
    private PreferencesManager sharedPreferences;

    public CreateRoomTutorialUseCase(Bus bus, PreferencesManager sharedPreferences) {
        this.bus = bus;
        this.sharedPreferences = sharedPreferences;
    }

    public boolean shouldShowCreateRoomTutorial() {
        // The false default means the tutorial shows until markShown stores true.
        return !sharedPreferences.getBooleanIn("shared_ref", "tutorial_create_room", false);
    }

    @Override
    public void run() {
        if (shouldShowCreateRoomTutorial()) {
            bus.post(new CreateTutorialCheckResultEvent());
        }
    }

    @Override
    public void markShown() {
        sharedPreferences.putBooleanIn("shared_ref", "tutorial_create_room", true);
    }
}
