package unnamed;

/**
 * Carries the sleep timer's remaining time, formatted.
 */
public class DimTimeChangedEvent {
    private String duration;

    public DimTimeChangedEvent(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }
}
