package unnamed;

import android.content.Context;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Subscribe;

/**
 * Checks, after the home screen asked the bolts to reconnect, whether any of the user's bulbs got
 * connected, and reports the outcome as a CheckConnectionFinishEvent. When none is connected yet
 * the outcome waits for the end of the running connect session.
 */
public class ConnectionMonitor {

    private static ConnectionMonitor pending;

    public static void check(Context context) {
        if (isConnected() || CollectionUtils.isEmpty(DatabaseManager.getInstance().getBulbs())) {
            AppBus.INSTANCE.post(new CheckConnectionFinishEvent(false));
        } else if (pending == null) {
            pending = new ConnectionMonitor();
            AppBus.INSTANCE.register(pending);
        }
    }

    private static boolean isConnected() {
        BoltDevice[] devices = BoltCommunicator.getInstance().getConnectedDevices();
        return devices != null && devices.length > 0;
    }

    @Subscribe
    public void handleSessionFinished(DeviceRequestMaps event) {
        AppBus.INSTANCE.unregister(this);
        pending = null;
        AppBus.INSTANCE.post(new CheckConnectionFinishEvent(!isConnected()));
    }
}
