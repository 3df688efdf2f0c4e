/*
 * Runs three independent once-per-second tick loops on the main thread's Handler and forwards each
 * tick to one TickListener. The clock and duration loops post their next run before calling the
 * listener and stop themselves once the listener is null. The clockRunning and rssiRunning flags
 * stop a second start from posting a duplicate loop. The duration loop has no flag, so
 * startDuration removes any pending run before posting a new one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerController {
    /**
     * Bound to the main looper, so every tick and listener callback runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected AtomicBoolean clockRunning = new AtomicBoolean(false);
    protected AtomicBoolean rssiRunning = new AtomicBoolean(false);
    protected TickListener listener;
    /**
     * Passes the current time in milliseconds as the tick value.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // Re-posted before the tick, so a stop called from inside the tick removes it.
                handler.postDelayed(clockTicker, 1000);
                listener.onClockTick(Calendar.getInstance().getTimeInMillis());
            } else {
                // Clearing clockRunning here lets startClock restart the loop after a listener is
                // set again.
                handler.removeCallbacks(clockTicker);
                clockRunning.set(false);
            }
        }
    };
    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // Re-posted before the tick, so a stop called from inside the tick removes it.
                handler.postDelayed(durationTicker, 1000);
                listener.onDurationTick(Calendar.getInstance().getTimeInMillis());
            } else {
                // Removing the callbacks is enough here because no running flag guards this loop.
                handler.removeCallbacks(durationTicker);
            }
        }
    };
    private final Runnable rssiTicker = new Runnable() {
        @Override
        public void run() {
            // Checks rssiRunning and posts after the tick, so stopRssi takes effect even when
            // called inside onRssiTick. With no listener the loop ends but rssiRunning stays true,
            // so startRssi will not restart it until stopRssi is called.
            if (listener != null && rssiRunning.get()) {
                listener.onRssiTick(TimeUtils.now());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Repeated calls while the clock runs do nothing, so only one clock loop is ever posted.
     */
    public void startClock() {
        if (!clockRunning.get()) {
            clockRunning.set(true);
            handler.post(clockTicker);
        }
    }

    /**
     * Restarting cancels the pending run first, so repeated calls keep a single duration loop and
     * its first tick comes at once.
     */
    public void startDuration() {
        handler.removeCallbacks(durationTicker);
        handler.post(durationTicker);
    }

    public void startRssi() {
        if (!rssiRunning.get()) {
            rssiRunning.set(true);
            handler.post(rssiTicker);
        }
    }

    public void stopClock() {
        handler.removeCallbacks(clockTicker);
        clockRunning.set(false);
    }

    public void stopDuration() {
        handler.removeCallbacks(durationTicker);
    }

    /**
     * Clears the flag as well, so a run already executing does not post again.
     */
    public void stopRssi() {
        handler.removeCallbacks(rssiTicker);
        rssiRunning.set(false);
    }

    /**
     * Setting null makes the running clock and duration loops stop at their next tick.
     */
    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public interface TickListener {
        void onClockTick(long ticks);
        void onDurationTick(long ticks);
        void onRssiTick(long ticks);
    }
}
