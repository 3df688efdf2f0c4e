/*
 * Pairs a Bulb with whether it is selected; both values are set at construction and exposed
 * through getters.
 */
package unnamed;

import com.evlaria.home.models.Bulb;

public class BulbSelection {
    private Bulb bulb;
    private boolean selected;

    public BulbSelection(Bulb bulb, boolean isSelected) {
        this.bulb = bulb;
        this.selected = isSelected;
    }

    public Bulb getBulb() {
        return bulb;
    }
    public boolean isSelected() {
        return selected;
    }
}
