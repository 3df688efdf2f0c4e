/*
 * Prepares newly selected devices, optionally filtering the list through the room manager first.
 * If the list to show is non-empty, it pauses all light shows, applies the welcome scene, turns
 * the devices on, deletes them from the room manager and posts them as a SelectedDeviceList.
 * Otherwise, if the original list had devices, those devices are turned off.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Bus;

import java.util.List;

public class DeviceSetupUseCase extends AsyncUseCase implements SyncTask {

    private LightManager manager;
    private RoomManager bulbRepo;
    private List<BoltDevice> devices;
    /**
     * False by default, so run uses the given list as is unless setShouldFilter(true) is called
     * before it.
     */
    private boolean shouldFilter = false;
    private Bus bus;

    public DeviceSetupUseCase(LightManager manager, RoomManager bulbRepo, List<BoltDevice> devices, Bus bus) {
        this.manager = manager;
        this.bulbRepo = bulbRepo;
        this.devices = devices;
        this.bus = bus;
    }

    @Override
    public void run() {
        List<BoltDevice> showDevices;
        if (shouldFilter) {
            showDevices = bulbRepo.filterUnresetDevices(devices);
        } else {
            showDevices = devices;
        }
        if (CollectionUtils.isNotEmpty(showDevices)) {
            LightShowManager.getInstance().pauseAll();
            manager.applyWelcomeScene(showDevices);
            manager.turnOnDevices(showDevices);
            bulbRepo.deleteDevices(showDevices);
            SelectedDeviceList list = new SelectedDeviceList();
            list.setDevices(showDevices);
            bus.post(list);
        } else if (devices != null && !devices.isEmpty()) {
            manager.turnOffDevices(devices);
        }
    }

    public void setShouldFilter(boolean shouldFilter) {
        this.shouldFilter = shouldFilter;
    }
}
