/*
 * Holds at most one partial wake lock, which keeps the CPU running while the screen may be off.
 * acquireWakeLock creates and acquires a lock only when none is stored. releaseWakeLock releases a
 * held lock and drops the reference, so the next acquire creates a new one. The lock has no
 * timeout.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.evlaria.home.core.HomeApplication;

public class WakeLockManager
{
    private static WakeLockManager instance;

    private PowerManager.WakeLock wakeLock;

    private WakeLockManager() {}

    public static synchronized WakeLockManager getInstance()
    {
        if (instance == null)
        {
            instance = new WakeLockManager();
        }

        return instance;
    }

    public void acquireWakeLock()
    {
        if (wakeLock == null)
        {
            String tag = this.getClass().getCanonicalName();

            Log.d("sunrise", "Acquiring wake lock");

            PowerManager powerManager = (PowerManager) HomeApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

            // Each lock object is acquired exactly once, so the single release in releaseWakeLock
            // balances it.
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock()
    {
        if ((wakeLock != null) && wakeLock.isHeld())
        {
            wakeLock.release();

            wakeLock = null;
        }
    }

}
