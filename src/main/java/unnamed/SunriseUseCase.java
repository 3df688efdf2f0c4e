/*
 * Restarts the sunrise routine. It gets or creates the stored sunrise, stops any running one,
 * resets its duration and computes a step from the light-out flag and duration. It then refreshes
 * alarms and posts the sunrise and step as a SunriseEvent.
 */
package unnamed;

import android.content.Context;

import com.evlaria.home.models.Sunrise;
import com.squareup.otto.Bus;

public class SunriseUseCase extends AsyncUseCase {
    private boolean lightOut;
    private int duration;
    private SunriseManager controller;
    private SceneManager calculator;
    private Context context;
    private final Bus bus;

    private Sunrise sunrise;
    private int sunriseStep;

    public SunriseUseCase(boolean lightOut, int duration, SunriseManager controller, SceneManager calculator, Context context, Bus bus) {
        this.lightOut = lightOut;
        this.duration = duration;
        this.controller = controller;
        this.calculator = calculator;
        this.context = context;
        this.bus = bus;
    }

    @Override
    public void run() {
        sunrise = controller.getOrCreateSunrise(true);
        // Stopping and resetting run before the step is computed, so the calculation sees the
        // reset sunrise.
        controller.stopSunrise();
        controller.resetDuration(sunrise);
        sunriseStep = calculator.computeSunriseBrightness(sunrise, lightOut, duration);
        AlarmHelper.refresh(context);
        // When lightOut is set and the manager reports being outside its window, the sunrise is
        // reset after alarms were refreshed, and the event still carries this sunrise object.
        if (lightOut && SunriseManager.getInstance().isOutsideWindow()) {
            AppLogger.debug("sunrise_debug", "Light out!");
            controller.resetSunrise();
        }
        bus.post(new SunriseEvent(sunrise, sunriseStep));
    }
}
