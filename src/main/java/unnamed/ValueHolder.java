package unnamed;

/**
 * Carries a single int fixed at construction, with no setter.
 */
public class ValueHolder {

    private int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
