/*
 * Polls device signal readings on one background HandlerThread shared by all instances. run starts
 * a once-per-second read of a single device, which repeats while readRssi succeeds and posts
 * RssiFailedEvent on the first failure. startRefreshing runs five rounds over the connected
 * devices, resetting any whose read fails, then posts RssiRefreshFinishedEvent. stop cancels only
 * the single-device loop.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Bus;

public class RssiDetectUseCase extends AsyncUseCase {

    private BoltDevice[] devices;
    private BoltDevice device;
    private BoltCommunicator deviceRepo;
    private int refreshCount = 0;
    /**
     * Created and started by the first instance constructed; later instances build their handlers
     * on the same looper.
     */
    private static HandlerThread thread;
    private volatile Handler handler;
    private final Bus bus;

    public RssiDetectUseCase(Bus bus, BoltDevice device) {
        this.bus = bus;
        this.device = device;
        this.deviceRepo = BoltCommunicator.ensureInstance();
        if (thread == null) {
            thread = new HandlerThread("RssiDetecting");
            thread.start();
        }
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void run() {
        // The first read happens one second after run is called.
        handler.postDelayed(rssiRunnable, 1000l);
    }

    public void stop() {
        handler.removeCallbacks(rssiRunnable);
    }

    Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.info("RssiDetectingUsecase", "rssiDetectingRunnable: start reading rssi");
            if (deviceRepo.readRssi(device)) {
                handler.postDelayed(rssiRunnable, 1000l);
            } else {
                bus.post(new RssiFailedEvent());
            }
        }
    };

    public void startRefreshing(BoltDevice[] devices) {
        this.devices = devices;
        // Five rounds at one-second spacing, so the finished event follows roughly five seconds
        // after startRefreshing.
        refreshCount = 5;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(refreshRunnable, 1000l);
            }
        });
    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.info("RssiDetectingUsecase", "rssiRefreshingRunnable: start reading rssi");
            BoltDevice[] devices = deviceRepo.getConnectedDevices();
            // Each round fetches the connected list afresh, so devices that connect or drop
            // between rounds are included or skipped accordingly.
            for (BoltDevice device : devices) {
                // A failed read resets that device's reading instead of ending the rounds.
                if (!deviceRepo.readRssi(device)) {
                    deviceRepo.resetRssi(device);
                }
            }
            refreshCount--;
            if (refreshCount > 0) {
                handler.postDelayed(refreshRunnable, 1000l);
            } else {
                bus.post(new RssiRefreshFinishedEvent());
            }
        }
    };
}
