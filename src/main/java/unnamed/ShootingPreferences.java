/*
 * Reads and writes two on/off flags for shooting, notification state and instruction state, in the
 * "shared_ref" preference group. Both read as true until a value has been written.
 */
package unnamed;

import com.squareup.otto.Bus;

public class ShootingPreferences extends AsyncUseCase {

    private final Bus bus;
    private PreferencesManager prefs;

    public ShootingPreferences(Bus bus, PreferencesManager prefs) {
        this.bus = bus;
        this.prefs = prefs;
    }

    private boolean readFlag(String key) {
        return prefs.getBooleanIn("shared_ref", key, true);
    }

    private void writeFlag(String key, boolean value) {
        prefs.putBooleanIn("shared_ref", key, value);
    }

    public boolean isShootingNotificationOn() {
        return readFlag("shooting_notification_state");
    }

    public void setShootingNotificationOn(boolean shootingNotificationOn) {
        writeFlag("shooting_notification_state", shootingNotificationOn);
    }

    public boolean isShootingInstructionOn() {
        PreferencesManager prefsManager = this.prefs;
        return readFlag("shooting_instruction_state");
    }

    public void setShootingInstructionOn(boolean shootingInstructionOn) {
        writeFlag("shooting_instruction_state", shootingInstructionOn);
    }
}
