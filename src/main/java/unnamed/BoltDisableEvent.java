/*
 * Stores a BoltDevice and an enabled flag, with no getters declared here.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class BoltDisableEvent {
    private BoltDevice device;
    private boolean enabled;

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public BoltDisableEvent(BoltDevice boltDevice, Boolean isEnabled) {
        this.enabled = isEnabled;
        this.device = boltDevice;
    }
}
