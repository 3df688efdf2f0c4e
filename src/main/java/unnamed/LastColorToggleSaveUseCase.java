/*
 * When run, stores a boolean under the key "toggle_last_color" in the preference group named by
 * the target id. The setters can replace the value and the target before it runs.
 */
package unnamed;

public class LastColorToggleSaveUseCase extends AsyncUseCase implements ToggleSetter {
    private final String tag = getClass().getSimpleName();
    private PreferencesManager prefs;
    private boolean value;
    private String targetId;

    public LastColorToggleSaveUseCase(PreferencesManager prefs, boolean value, String targetId) {
        this.prefs = prefs;
        this.value = value;
        this.targetId = targetId;
    }

    public void saveToggle(boolean toggled) {
        // Skips the write entirely when StringUtils.isEmpty reports the target id as empty.
        if (!StringUtils.isEmpty(targetId)) {
            prefs.putBooleanIn(targetId, "toggle_last_color", toggled);
        }
    }

    @Override
    public void setValue(boolean val) {
        this.value = val;
    }

    @Override
    public void setTargetId(String id) {
        this.targetId = id;
    }

    @Override
    public void run() {
        saveToggle(value);
    }
}
