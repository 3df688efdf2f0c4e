package unnamed;

/**
 * Posted after the dim settings were saved.
 */
public class SaveDimSettingEvent {
}
