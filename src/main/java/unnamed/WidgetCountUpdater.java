/*
 * Owns one WidgetBrightnessTask, created with itself as the callback, and passes each widget call
 * straight to a single method of that task. Results come back through the two WidgetCallback
 * methods, which hand the connected-bolt count or a background-scan request to NotificationHelper
 * together with the application context.
 */
package unnamed;

import com.evlaria.home.core.HomeApplication;

/**
 * Passes itself to WidgetBrightnessTask as the callback. Counts and scan requests are forwarded to
 * NotificationHelper with the application context.
 */
public class WidgetCountUpdater extends BusSubscriber implements WidgetCallback {

    /**
     * Created once in the constructor and kept for the object's lifetime; every public call goes
     * to this same task.
     */
    private WidgetBrightnessTask widgetController;

    public WidgetCountUpdater() {
        widgetController = new WidgetBrightnessTask(this);
    }

    public void startWidget() {
        widgetController.turnOff();
    }

    public void restartWidget() {
        widgetController.turnOn();
    }

    public void resetWidget() {
        widgetController.dim();
    }

    public void stopWidget() {
        widgetController.refreshConnectedCount();
    }

    public void toggleWidget() {
        widgetController.releaseBolts();
    }

    @Override
    public void onBoltsCountUpdated(int connectedCount) {
        NotificationHelper.updateBoltsCount(connectedCount, HomeApplication.getAppContext());
    }

    @Override
    public void onBackgroundScanNeeded() {
        NotificationHelper.startBackgroundScan(HomeApplication.getAppContext());
    }
}
