package unnamed;

/**
 * Posted when the tap-into-a-scene tutorial is due.
 */
public class TutorialCheckResultEvent {
}
