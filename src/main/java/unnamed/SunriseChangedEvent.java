package unnamed;

/**
 * Progress of an app-side sunrise in percent, shown as the brightness.
 */
public class SunriseChangedEvent {
    private int brightness;

    public SunriseChangedEvent(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }
}
