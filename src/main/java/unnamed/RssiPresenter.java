/*
 * Drives signal-strength and firmware checks for Bolt devices over the app bus and routes results
 * to three optional listeners set after construction. startRssiMonitor and stopRssiMonitor wrap
 * bus registration, so the handlers fire only between them. Each start method launches a use case
 * whose result event returns through a handler, which skips silently when its listener is null.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Subscribe;

public class RssiPresenter extends BusSubscriber {

    private ListCallback view;
    private Refreshable failureView;
    private WeakDeviceFilterUseCase rssiReader;
    private RssiDetectUseCase deviceRssiReader;
    private BoltDeviceListener2 incompatibleView;

    public RssiPresenter() {

    }

    public void startRssiMonitor() {
        register();
    }

    public void stopRssiMonitor() {
        unregister();
    }

    public void setView(ListCallback view) {
        this.view = view;
    }

    public void startRssiRefresh() {
        // Replaces the previous reader on each call, including the restart from finishRssiRefresh.
        rssiReader = new WeakDeviceFilterUseCase(AppBus.INSTANCE);
        rssiReader.execute();
    }

    public void startDeviceRssi(BoltDevice device) {
        deviceRssiReader = new RssiDetectUseCase(AppBus.INSTANCE, device);
        deviceRssiReader.execute();
    }

    public void readDevicesRssi(BoltDevice[] devices) {
        // This reader has no single device and is not kept in deviceRssiReader.
        new RssiDetectUseCase(AppBus.INSTANCE, null).startRefreshing(devices);
    }

    /**
     * Passes the weak-signal devices to the view.
     *
     * @param event object containing the weak RSSI devices
     */
    @Subscribe
    public void handleRssiWeakEvent(WeakDeviceListEvent event) {
        if (view != null) {
            view.onWeakBolts(event.getDevices());
        }
    }

    /**
     * Informs the view that the signal is good.
     */
    @Subscribe
    public void handleRssiGoodEvent(RssiGoodEvent payload) {
        if (view != null) {
            view.onRssiGood();
        }
    }

    @Subscribe
    public void readRssiFailedEvent(RssiFailedEvent payload) {
        // Failures go to failureView, not view, so setFailureView must be called to see them.
        if (failureView != null) {
            failureView.onRssiReadFailed();
        }
    }

    @Subscribe
    public void finishRssiRefresh(RssiRefreshFinishedEvent payload) {
        // Each finished refresh starts another scan, so scanning repeats while this presenter
        // stays registered.
        startRssiRefresh();
    }

    public void stopDeviceRssi() {
        // Requires startDeviceRssi to have run first; stops only the reader it stored last.
        deviceRssiReader.stop();
    }


    public void startBulbRetry() {
        new OadRetryUseCase(AppBus.INSTANCE).execute();
    }

    /**
     * Passes the retry state to the view.
     *
     * @param event contains the retry state
     */
    @Subscribe
    public void handleRetryNotifyEvent(RetryStateEvent event) {
        if (view != null) {
            view.onRetryState(event.getState());
        }
    }

    public void stopBulbRetry() {
        OadRetryUseCase task = new OadRetryUseCase(AppBus.INSTANCE);
        // The reset goes through a fresh use case, not the one startBulbRetry created.
        task.resetRetryCount();
    }

    public void setIncompatibleView(BoltDeviceListener2 view) {
        this.incompatibleView = view;
    }

    public void setFailureView(Refreshable failureView) {
        this.failureView = failureView;
    }

    /**
     * Checks the devices' firmware for light show support.
     */
    public void startLightShowCheck() {
        DeviceVersionFilterUseCase task = new DeviceVersionFilterUseCase(AppBus.INSTANCE);
        task.execute();
    }

    /**
     * Passes the incompatible devices to the view.
     *
     * @param deviceListEvent
     */
    @Subscribe
    public void handleLightShowFwIncompatibleEvent(BoltDeviceListEvent deviceListEvent) {
        if (incompatibleView != null) {
            incompatibleView.onDevicesFound(deviceListEvent.getDevices());
        }
    }
}
