/*
 * Pairs a BoltDevice with an int index fixed at construction; the constructor takes the device
 * first.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class IndexedBoltDevice {
    private int index;
    private BoltDevice device;

    public IndexedBoltDevice(BoltDevice device, int index) {
        this.device = device;
        this.index = index ;
    }

    public int getIndex() {
        return index;
    }

    public BoltDevice getDevice() {
        return device;
    }
}
