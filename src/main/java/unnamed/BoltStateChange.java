/*
 * Stores a BoltDevice and an enabled flag, with no getters declared here.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class BoltStateChange {
    private BoltDevice device;
    private boolean enabled;

    /**
     * Passing a null Boolean throws NullPointerException when it is unboxed into enabled.
     */
    public BoltStateChange(BoltDevice boltDevice, Boolean isEnabled) {
        this.enabled = isEnabled;
        this.device = boltDevice;
    }
}
