package unnamed;

/**
 * The sleep timer settings screen, as DimSettingsController drives it.
 */
public interface SeekCallback {
    void onDimStyleLoaded(int style);
    void onDurationIndexLoaded(int index);
    void onDimSettingsSaved();
}
