/*
 * Pairs a device with a success flag; both are set once in the constructor, and neither has a
 * getter.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class DeviceWithFlag
{
    private BoltDevice device;

    private boolean success;

    public DeviceWithFlag(BoltDevice device, boolean success)
    {
        this.device = device;

        this.success = success;
    }
}
