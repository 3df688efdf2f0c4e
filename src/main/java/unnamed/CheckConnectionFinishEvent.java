package unnamed;

/**
 * Result of one connection check; failed when no bolt could be reached.
 */
public class CheckConnectionFinishEvent {
    private boolean failed;

    public CheckConnectionFinishEvent(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }
}
