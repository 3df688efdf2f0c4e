/*
 * Reads and writes one toggle per target through two use cases created once in the constructor.
 * The reader stays bound to the constructor's target, while applyLightShow resets the writer's
 * value and target before each execute, so one writer serves any target.
 */
package unnamed;

public class LightShowController extends BusSubscriber {

    private ToggleStateProvider lightShowStatus;
    private ToggleSetter lightShowWriter;

    /**
     * @param target
     */
    public LightShowController(String target) {
        lightShowStatus = new LastColorToggleUseCase(AppBus.INSTANCE, PreferencesManager.getInstance(), target);
        lightShowWriter = new LastColorToggleSaveUseCase(PreferencesManager.getInstance(), false, target);
    }

    public boolean isLightShowActive() {
        return lightShowStatus.isToggled();
    }

    /**
     * Set the toggle value.
     *
     * @param value
     * @param target
     */
    public void applyLightShow(boolean value, String target) {
        lightShowWriter.setValue(value);
        lightShowWriter.setTargetId(target);
        lightShowWriter.execute();
    }

}
