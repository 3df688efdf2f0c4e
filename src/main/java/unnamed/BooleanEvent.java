/*
 * Wraps a single boolean that is set once and read through getValue.
 */
package unnamed;

public class BooleanEvent {

    private boolean value;

    public BooleanEvent(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
