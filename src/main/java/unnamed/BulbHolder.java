/*
 * Wraps one Bulb, set at construction and read through getBulb.
 */
package unnamed;

import com.evlaria.home.models.Bulb;

public class BulbHolder {
    private Bulb bulb;

    public BulbHolder(Bulb bulb) {
        this.bulb = bulb;
    }

    public Bulb getBulb() {
        return bulb;
    }
}
