package unnamed;

/**
 * Posted when reading a bolt's signal strength stopped.
 */
public class RssiFailedEvent {
}
