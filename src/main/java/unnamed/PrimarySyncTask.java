/*
 * Holds one lazily created FirmwareSyncTask whose lookup asks the server for the leo firmware;
 * every caller shares its running flag, handler and firmware.
 */
package unnamed;

/**
 * Firmware sync for the "leo" bulbs (see FirmwareSyncTask).
 */
public class PrimarySyncTask extends FirmwareSyncTask {
    private static PrimarySyncTask instance;

    public static synchronized PrimarySyncTask getInstance() {
        if (instance == null) {
            instance = new PrimarySyncTask();
        }
        return instance;
    }

    @Override
    protected void lookup(Callback<FirmwareRequest> callback) {
        ApiRequests.SyncRequests.getFirmwareLeo(callback);
    }
}
