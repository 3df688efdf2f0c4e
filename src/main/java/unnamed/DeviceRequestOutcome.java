/*
 * Carries a BoltDeviceState2 request, its BoltDevice and whether the request succeeded.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class DeviceRequestOutcome {
    private BoltDeviceState2 request;
    private BoltDevice device;
    private boolean success;

    /**
     * isSuccess is unboxed into the primitive field, so a null argument throws
     * NullPointerException.
     */
    public DeviceRequestOutcome(BoltDeviceState2 request, BoltDevice device, Boolean isSuccess) {
        this.request = request;
        this.success = isSuccess;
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
