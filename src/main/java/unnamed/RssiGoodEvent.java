package unnamed;

/**
 * Posted when no connected bolt has a weak signal.
 */
public class RssiGoodEvent {
}
