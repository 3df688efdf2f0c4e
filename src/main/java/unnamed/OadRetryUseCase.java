/*
 * Cycles a retry level stored under "oad_retry_times" in the "shared_ref" preferences and posts it
 * as a RetryStateEvent. resetRetryCount sets the stored count back to 0.
 */
package unnamed;

import com.squareup.otto.Bus;

public class OadRetryUseCase extends AsyncUseCase implements AsyncTask2 {

    private final Bus bus;

    public OadRetryUseCase(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void run() {
        int retry = 1;
        int count = PreferencesManager.getInstance().getIntIn("shared_ref", "oad_retry_times", 0);
        // Stored 0 or 1 gives level 1, 2 gives 2 and 3 gives 3; runs starting from 0 post 1, 1, 2,
        // 3, 1 and so on. Any other stored value posts 1 and is written back unchanged.
        switch (count) {
            case 0:
            case 1:
                retry = 1;
                count++;
                break;
            case 2:
                retry = 2;
                count++;
                break;
            case 3:
                // the third retry starts the count over
                retry = 3;
                count = 0;
                break;
        }
        PreferencesManager.getInstance().putIntIn("shared_ref", "oad_retry_times", count);
        this.bus.post(new RetryStateEvent(retry));
    }

    public void resetRetryCount() {
        PreferencesManager.getInstance().putIntIn("shared_ref", "oad_retry_times", 0);
    }
}
