package unnamed;

/**
 * Posted when the bolt scan stops.
 */
public class ScanFinishedEvent {
}
