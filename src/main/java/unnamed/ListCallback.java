package unnamed;

import java.util.List;

/**
 * The firmware update screen, as RssiPresenter drives it.
 */
public interface ListCallback {
    void onRetryState(int retryState);
    void onWeakBolts(List<BoltDeviceState2> states);
    void onRssiGood();
}
