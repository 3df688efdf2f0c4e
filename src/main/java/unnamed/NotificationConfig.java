package unnamed;

import com.squareup.otto.Bus;

/**
 * Gate for the notification widget: the widget settings' switch, which reads as on until set.
 */
public class NotificationConfig {
    private final Bus bus;

    public NotificationConfig(Bus bus) {
        this.bus = bus;
    }

    public boolean isEnabled() {
        return new WidgetSettingsTask(bus, PreferencesManager.getInstance()).isWidgetSwitchOn();
    }
}
