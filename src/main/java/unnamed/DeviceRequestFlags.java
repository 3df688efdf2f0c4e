/*
 * Records a request's result for a BoltDevice together with forced and retry flags. forced has no
 * getter, so only success, device, request and retry can be read back.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class DeviceRequestFlags {
    private BoltDeviceState2 request;
    private BoltDevice device;
    private boolean success;
    private boolean forced;
    private boolean retry;

    /**
     * success is a Boolean unboxed on assignment, so null throws NullPointerException; forced and
     * retry are primitives.
     */
    public DeviceRequestFlags(BoltDeviceState2 request, BoltDevice device, Boolean success, boolean forced, boolean retry) {
        this.request = request;
        this.success = success;
        this.device = device;
        this.forced = forced;
        this.retry = retry;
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

    public boolean isRetry() {
        return retry;
    }
}
