package unnamed;

/**
 * Posted when a scan session ends with at least one bolt connected.
 */
public class BoltFoundEvent {
}
