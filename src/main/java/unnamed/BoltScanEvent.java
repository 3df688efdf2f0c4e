package unnamed;

/**
 * Posted when a bolt scan starts, or when a start is asked for while one is already running.
 */
public class BoltScanEvent {
}
