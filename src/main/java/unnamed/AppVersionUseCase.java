/*
 * Compares the running version code with the one stored in preferences and posts whether a
 * database upgrade is needed. It also stores a new version code. Both methods work on the
 * background pool and share the "shared_ref"/"app_version_code" entry.
 */
package unnamed;

import com.squareup.otto.Bus;

public class AppVersionUseCase extends AsyncUseCase {
    private Bus bus;
    private PreferencesManager sharedPreferences;

    public AppVersionUseCase(Bus bus, PreferencesManager sharedPreferences) {
        this.bus = bus;
        this.sharedPreferences = sharedPreferences;
    }

    public void checkAppUpgrade(final int newVersionCode) {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // The -1 default marks a version that has never been saved.
                        int oldVersionCode = sharedPreferences.getIntIn("shared_ref", "app_version_code", -1);
                        // For example, a stored 12 and a new 13 give true, while equal values give
                        // false. A missing entry (-1) always gives true.
                        boolean needUpdateDatabase = oldVersionCode == -1 || oldVersionCode < newVersionCode;
                        bus.post(new UpgradeNeededEvent(needUpdateDatabase));
                    }
                }
        );
    }

    /**
     * Call this once the upgrade has been handled. Otherwise checkAppUpgrade keeps reporting that
     * an upgrade is needed.
     */
    public void saveVersionCode(final int newVersionCode) {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        sharedPreferences.putIntIn("shared_ref", "app_version_code", newVersionCode);
                    }
                }
        );
    }
}
