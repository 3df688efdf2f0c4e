package unnamed;

/**
 * Posted when a running sunrise was stopped by a light change.
 */
public class SunriseInterruptedEvent {
}
