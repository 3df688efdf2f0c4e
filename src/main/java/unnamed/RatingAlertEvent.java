package unnamed;

/**
 * Posted when the rate-app prompt is due.
 */
public class RatingAlertEvent {
}
