package unnamed;

/**
 * Posted when the last-colour tutorial is due.
 */
public class TutorialCheckingEvent {
}
