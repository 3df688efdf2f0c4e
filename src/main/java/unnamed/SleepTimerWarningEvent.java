package unnamed;

/**
 * Posted by the sleep timer when a running sunrise is in the way.
 */
public class SleepTimerWarningEvent {
}
