package unnamed;

import java.util.List;

/**
 * Told the adapter's list after items were moved, added or removed.
 */
public interface ScenesListener<T> {
    void onScenesChanged(List<T> items);
}
