/*
 * Callbacks for scene and sunrise selection, toggling, editing, deleting and refresh;
 * getSelectedIndex is the only method that returns a value.
 */
package unnamed;

import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;

public interface SceneCallback {
    void onSceneIndex(int i);
    void onSceneSelected(Scene scene);
    void onSunriseSelected(Sunrise sunrise);
    void onToggle(boolean isAppliedAll, int selectedColor);
    void onSceneToggle(boolean isAppliedAll, Scene scene);
    void onEdit();
    void onDelete();
    void onRefresh();
    int getSelectedIndex();
    void dismiss();
}
