package unnamed;

import java.util.List;

/**
 * onItemCount reports a count apart from the loaded state list.
 */
public interface ListCallback {
    void onItemCount(int count);
    void onItemsLoaded(List<BoltDeviceState2> states);
    void onRssiGood();
}
