/*
 * Bus event carrying one boolean flag, read through getFlag.
 */
package unnamed;

public class BulbMissingEvent {
    private final boolean flag;

    public BulbMissingEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
