/*
 * Wraps one boolean set at construction; the class has no accessor.
 */
package unnamed;

public class FlagHolder {
    private boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
