/*
 * Holds two String-keyed maps, one of BoltDevice and one of BoltDeviceState2, both stored by
 * reference; only the request map has a getter.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.Map;

public class DeviceRequestMaps {
    private Map<String, BoltDevice> devices;
    private Map<String, BoltDeviceState2> requests;

    public DeviceRequestMaps(Map<String, BoltDevice> devices, Map<String, BoltDeviceState2> requests) {
        this.devices = devices;
        this.requests = requests;
    }

    public Map<String, BoltDeviceState2> getRequests() {
        return requests;
    }
}
