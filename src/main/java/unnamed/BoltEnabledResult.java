/*
 * Holds a BoltDevice together with whether it is enabled, both exposed through getters.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class BoltEnabledResult {
    private BoltDevice device;
    private boolean enabled;

    /**
     * The Boolean is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public BoltEnabledResult(BoltDevice boltDevice, Boolean isEnabled) {
        this.enabled = isEnabled;
        this.device = boltDevice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BoltDevice getDevice() {
        return device;
    }

}
