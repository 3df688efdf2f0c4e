package unnamed;

/**
 * Stored dim settings: getBrightness() carries the duration's list index and getDuration() the dim
 * style, the order in which DimSettingsController hands them to its view.
 */
public class DimSettingsEvent {
    private int brightness;
    private int duration;

    public DimSettingsEvent(int brightness, int duration) {
        this.brightness = brightness;
        this.duration = duration;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getDuration() {
        return duration;
    }
}
