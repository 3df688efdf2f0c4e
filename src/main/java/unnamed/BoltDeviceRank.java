/*
 * Holds a BoltDevice with an index and a rank, all set by a constructor and only read through
 * getters afterward; the two-argument constructor leaves rank at 0.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class BoltDeviceRank {
    private BoltDevice device;
    private int index;
    private int rank;

    public BoltDeviceRank(final BoltDevice device, final int index) {
        this.device = device;
        this.index = index;
    }

    public BoltDeviceRank(final BoltDevice device, final int index, final int rank) {
        this(device, index);
        this.rank = rank;
    }

    public int getIndex() {
        return index;
    }

    public int getRank() {
        return rank;
    }

    public BoltDevice getDevice() {
        return device;
    }

}
