/*
 * Carries two device lists together as one value. The constructor keeps the caller's list
 * references without copying them, so later edits to those lists show through both getters.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public class BoltDevicePair {

    private List<BoltDevice> firstDevices;
    private List<BoltDevice> secondDevices;

    public BoltDevicePair(List<BoltDevice> firstDevices, List<BoltDevice> secondDevices) {
        this.firstDevices = firstDevices;
        this.secondDevices = secondDevices;
    }

    public List<BoltDevice> getFirstDevices() {
        return firstDevices;
    }

    public List<BoltDevice> getSecondDevices() {
        return secondDevices;
    }
}
