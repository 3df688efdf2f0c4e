package unnamed;

/**
 * A screen that shows the connected bolts: it hears which bolts are ready and can be asked to
 * connect them again.
 */
public interface BoltsView extends BoltDeviceUpdateListener {
    void reconnectBolts();
}
