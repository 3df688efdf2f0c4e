package unnamed;

/**
 * Posted when the signal strength of every listed bolt was read.
 */
public class RssiRefreshFinishedEvent {
}
