package unnamed;

/**
 * Posted after a bulb was removed from the account and the database.
 */
public class BulbRemoveFinishedEvent {
}
