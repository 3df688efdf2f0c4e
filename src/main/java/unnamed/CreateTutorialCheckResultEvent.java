package unnamed;

/**
 * Posted when the create-room tutorial is due.
 */
public class CreateTutorialCheckResultEvent {
}
