package unnamed;

/**
 * Reconnects the bolts when Bluetooth is switched on while its screen is started.
 */
public class BluetoothPresenter {
    private BoltsView view;
    private boolean started = false;

    public BluetoothPresenter(BoltsView view) {
        this.view = view;
    }

    public void start() {
        started = true;
    }

    public void destroy() {
        started = false;
    }

    public void onBluetoothEnabled() {
        if (started) {
            view.reconnectBolts();
        }
    }
}
