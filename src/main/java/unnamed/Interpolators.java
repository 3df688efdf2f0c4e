package unnamed;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * The interpolator of the reveal and conceal animations.
 */
public class Interpolators {

    public static Interpolator getInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
