/*
 * Bundles a BoltDeviceState2 request, the BoltDevice it concerns, a success flag and a byte
 * payload. The array reference is stored and returned as is, so the caller and readers share one
 * array.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

public class DeviceDataResponse {
    private BoltDeviceState2 request;
    private BoltDevice device;
    private boolean success;
    private byte[] data;

    /**
     * A null success argument throws NullPointerException when it is unboxed.
     */
    public DeviceDataResponse(BoltDeviceState2 request, BoltDevice device, Boolean success, byte[] data) {
        this.request = request;
        this.success = success;
        this.device = device;
        this.data = data;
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

    public byte[] getData() {
        return data;
    }

}
