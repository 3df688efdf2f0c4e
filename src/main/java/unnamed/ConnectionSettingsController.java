/*
 * Exposes two connection switches backed by ShootingPreferences: enabled maps to the shooting
 * notification setting and stored maps to the shooting instruction setting. Each getter and setter
 * passes straight through to the one preferences object built in the constructor.
 */
package unnamed;

public class ConnectionSettingsController extends BusSubscriber {

    private ShootingPreferences connectionSettings;

    public ConnectionSettingsController() {
        this.connectionSettings = new ShootingPreferences(AppBus.INSTANCE, PreferencesManager.getInstance());
    }


    public boolean isConnectionEnabled() {
        return connectionSettings.isShootingNotificationOn();
    }

    public void setConnectionEnabled(boolean value) {
        connectionSettings.setShootingNotificationOn(value);
    }

    public boolean isConnectionStored() {
        return connectionSettings.isShootingInstructionOn();
    }

    public void setConnectionStored(boolean value) {
        connectionSettings.setShootingInstructionOn(value);
    }
}
