package unnamed;

/**
 * The selected scene moved from one list position to another; previous is -1 when none was selected.
 */
public class SceneSelectedEvent {
    private int previous;
    private int current;

    public SceneSelectedEvent(int previous, int current) {
        this.previous = previous;
        this.current = current;
    }

    public int getPrevious() {
        return previous;
    }

    public int getCurrent() {
        return current;
    }
}
