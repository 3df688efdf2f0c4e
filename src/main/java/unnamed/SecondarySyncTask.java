/*
 * Lazily creates one shared instance under the class lock and gives FirmwareSyncTask the lookup
 * that asks ApiRequests for the leoA firmware through the given callback.
 */
package unnamed;

/**
 * Firmware sync for the "leoA" bulbs (see FirmwareSyncTask).
 */
public class SecondarySyncTask extends FirmwareSyncTask {
    private static SecondarySyncTask instance;

    public static synchronized SecondarySyncTask getInstance() {
        if (instance == null) {
            instance = new SecondarySyncTask();
        }
        return instance;
    }

    @Override
    protected void lookup(Callback<FirmwareRequest> callback) {
        ApiRequests.SyncRequests.getFirmwareLeoA(callback);
    }
}
