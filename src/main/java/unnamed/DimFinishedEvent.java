package unnamed;

/**
 * Posted when the sleep timer has counted down.
 */
public class DimFinishedEvent {
}
