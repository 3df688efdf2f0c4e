package unnamed;

/**
 * Separate calls for changing progress and for the value when seeking stops.
 */
public interface SeekCallback {
    void onSeekChanged(int progress);
    void onSeekStop(int progress);
    void onDimSettingsSaved();
}
