/*
 * Schedules a sunrise from light metadata on a background thread and, on request, stops a sunrise
 * that is already running. Stopping logs the same event name to two analytics managers and posts
 * SunriseInterruptedEvent on the bus.
 */
package unnamed;

import com.evlaria.home.models.LightMetaData;
import com.squareup.otto.Bus;

public class LightUpdateHandler extends AsyncUseCase {

    private Bus bus;

    public LightUpdateHandler(Bus bus) {
        this.bus = bus;
    }

    /**
     * Null metadata does nothing. The interrupted-sunrise check runs after scheduling, inside the
     * same background runnable.
     */
    public void applyLight(final LightMetaData lightMetaData, final boolean handleInterrupted,
                           final SceneHelper sceneHelper, final SunriseManager sunriseManager) {
        if (lightMetaData != null) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    sceneHelper.scheduleSunrise(lightMetaData);
                    if (handleInterrupted) {
                        handleInterruptedSunrise(sunriseManager);
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless a sunrise is running. Called directly, it runs on the caller's thread.
     */
    public void handleInterruptedSunrise(SunriseManager sunriseManager) {
        if (sunriseManager.isSunriseRunning()) {
            sunriseManager.stopSunrise();
            FlurryEventManager.getInstance().logEvent("m_home_event_interrupted_sunrise");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_interrupted_sunrise");
            bus.post(new SunriseInterruptedEvent());
        }
    }
}
