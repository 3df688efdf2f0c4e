package unnamed;

/**
 * Posted when the sleep timer cannot start because no bolt of the room is connected.
 */
public class NoBoltsConnectedEvent {
}
