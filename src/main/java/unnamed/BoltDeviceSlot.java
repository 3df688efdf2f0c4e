/*
 * Pairs a BoltDevice with an int index; both are set once in the constructor and only read through
 * getters.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class BoltDeviceSlot {
    private BoltDevice device;
    private int index;

    public BoltDeviceSlot(final BoltDevice device, final int index) {
        this.device = device;
        this.index = index;
    }

    public BoltDevice getDevice() {
        return device;
    }

    public int getIndex() {
        return index;
    }
}
