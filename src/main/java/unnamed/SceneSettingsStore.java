package unnamed;

/**
 * Reads and writes the reorder tutorial state through a new SceneOrderManager on each call. This
 * class keeps no state of its own.
 */
public class SceneSettingsStore {
    /**
     * Check if it's the first time user has seen reorder tutorial
     *
     * @return true or false
     */
    public boolean isFlagEnabled() {
        return new SceneOrderManager(AppBus.INSTANCE, PreferencesManager.getInstance()).getReorderTutorialState();
    }

    /**
     * Set the reorder tutorial state in shared preferences.
     *
     * @param state
     */
    public void setFlagEnabled(boolean state) {
        new SceneOrderManager(AppBus.INSTANCE, PreferencesManager.getInstance()).setReorderTutorialState(state);
    }

}
