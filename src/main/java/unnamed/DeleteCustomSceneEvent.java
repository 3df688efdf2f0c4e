package unnamed;

/**
 * Posted after a custom scene was deleted.
 */
public class DeleteCustomSceneEvent {
}
