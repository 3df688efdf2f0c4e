/*
 * Reads the per-device "toggle_last_color" preference and posts it as a FlagHolder. isToggled can
 * also be called directly for the same answer.
 */
package unnamed;

import com.squareup.otto.Bus;

public class LastColorToggleUseCase extends AsyncUseCase implements ToggleStateProvider {
    private final String tag = getClass().getSimpleName();
    private final Bus bus;
    private PreferencesManager prefs;
    private String deviceId;

    public LastColorToggleUseCase(Bus bus, PreferencesManager prefs, String deviceId) {
        this.bus = bus;
        this.prefs = prefs;
        this.deviceId = deviceId;
    }

    @Override
    public boolean isToggled() {
        // Defaults to false both when the device id is empty and when the preference was never
        // written.
        boolean toggled = false;
        if (!StringUtils.isEmpty(deviceId)) {
            toggled = prefs.getBooleanIn(deviceId, "toggle_last_color", false);
        }
        return toggled;
    }

    @Override
    public void run() {
        boolean toggled = isToggled();
        bus.post(new FlagHolder(toggled));
    }
}
