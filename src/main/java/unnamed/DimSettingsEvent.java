package unnamed;

/**
 * Stored dim settings: the duration's list index and the dim style.
 */
public class DimSettingsEvent {
    private int durationIndex;
    private int dimStyle;

    public DimSettingsEvent(int durationIndex, int dimStyle) {
        this.durationIndex = durationIndex;
        this.dimStyle = dimStyle;
    }

    public int getDurationIndex() {
        return durationIndex;
    }

    public int getDimStyle() {
        return dimStyle;
    }
}
