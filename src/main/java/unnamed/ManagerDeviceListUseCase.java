/*
 * Runs LightManager.turnOnDevices on a fixed device list, so the SceneHelper schedules the default
 * color for exactly those devices.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public class ManagerDeviceListUseCase extends AsyncUseCase implements SyncTask {
    private LightManager manager;
    private List<BoltDevice> devices;

    public ManagerDeviceListUseCase(LightManager manager, List<BoltDevice> devices) {
        this.manager = manager;
        this.devices = devices;
    }

    @Override
    public void run() {
        manager.turnOnDevices(devices);
    }
}
