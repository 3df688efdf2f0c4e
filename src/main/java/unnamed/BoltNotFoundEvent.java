package unnamed;

/**
 * Bolts could not be found; the home screen offers to restart Bluetooth.
 */
public class BoltNotFoundEvent {
}
