package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class AppBus extends Bus {
    /**
     * The one shared bus; publishers and subscribers must use this instance to reach each other.
     */
    public static final AppBus INSTANCE = new AppBus();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Use cases and tasks post from background threads; their events are handed to the main
     * looper so subscribers always run on the main thread.
     */
    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppBus.super.post(event);
                }
            });
        }
    }
}
