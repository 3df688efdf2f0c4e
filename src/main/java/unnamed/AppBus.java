package unnamed;

import com.squareup.otto.Bus;

public class AppBus extends Bus {
    /**
     * The one shared bus; publishers and subscribers must use this instance to reach each other.
     */
    public static final AppBus INSTANCE = new AppBus();
}
