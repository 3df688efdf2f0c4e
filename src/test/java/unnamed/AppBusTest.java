/*
 * Checks that AppBus hands an event posted from a background thread to its subscriber on the main
 * looper thread, not on the posting thread. The test registers itself, posts a DimFinishedEvent
 * from a new thread, and sees nothing delivered until the Robolectric main looper is idled.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBusTest {

    /**
     * Stays null until onEvent runs, so it tells both whether and where the event was delivered.
     */
    private Thread deliveredOn;

    @Subscribe
    public void onEvent(DimFinishedEvent event) {
        deliveredOn = Thread.currentThread();
    }

    @Test
    public void backgroundPostReachesSubscriberOnMainThread() throws Exception {
        AppBus.INSTANCE.register(this);
        try {
            Thread poster = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppBus.INSTANCE.post(new DimFinishedEvent());
                }
            });
            poster.start();
            // Waits at most 2 s for the poster; the post has returned by the time the assertion
            // below runs.
            poster.join(2000);
            // Nothing may have run yet, because delivery is queued for the main looper instead of
            // happening on the poster thread.
            assertNull(deliveredOn);

            // Runs the tasks queued on the paused main looper, which performs the delivery.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(Looper.getMainLooper().getThread(), deliveredOn);
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving this object
            // subscribed to the shared bus.
            AppBus.INSTANCE.unregister(this);
        }
    }
}
