/*
 * Carries a BoltDeviceState2 request, its BoltDevice, a success flag and the BoltStatus returned
 * with it, all read through getters.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.BoltStatus;

public class DeviceStatusUpdate {
    private BoltDeviceState2 request;
    private BoltDevice device;
    private boolean success;
    private BoltStatus status;

    /**
     * isSuccess is unboxed into the primitive field, so a null argument throws
     * NullPointerException; status may be null.
     */
    public DeviceStatusUpdate(BoltDeviceState2 request, BoltDevice device, Boolean isSuccess, BoltStatus status) {
        this.request = request;
        this.success = isSuccess;
        this.device = device;
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public BoltDevice getDevice() {
        return device;
    }

    public BoltStatus getStatus() {
        return status;
    }

    public BoltDeviceState2 getRequest() {
        return request;
    }

}
