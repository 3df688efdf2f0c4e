package unnamed;

/**
 * Told which scene card lost the selection and which one has it; -1 when none had it before.
 */
public interface SceneSelectionListener {
    void onSelectedSceneChanged(int previous, int current);
}
