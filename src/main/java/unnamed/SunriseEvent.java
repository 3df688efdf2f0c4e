/*
 * Carries a sunrise together with an int index, both set once in the constructor and exposed
 * unchanged.
 */
package unnamed;

import com.evlaria.home.models.Sunrise;

public class SunriseEvent {

    private Sunrise sunrise;
    private int index;

    public SunriseEvent(Sunrise sunrise, int index) {
        this.sunrise = sunrise;
        this.index = index;
    }

    public Sunrise getSunrise() {
        return sunrise;
    }

    public int getIndex() {
        return index;
    }
}
