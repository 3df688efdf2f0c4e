/*
 * Acknowledges a BoltDeviceState2 request for a BoltDevice with a success flag, all read through
 * getters.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class DeviceRequestAck {
    private BoltDeviceState2 request;
    private BoltDevice device;
    private boolean success;

    /**
     * A null success argument throws NullPointerException when it is unboxed.
     */
    public DeviceRequestAck(BoltDeviceState2 request, BoltDevice device, Boolean success) {
        this.request = request;
        this.success = success;
        this.device = device;
    }

    public boolean isSuccess() {
        return success;
    }

    public BoltDevice getDevice() {
        return device;
    }

    public BoltDeviceState2 getRequest() {
        return request;
    }

}
