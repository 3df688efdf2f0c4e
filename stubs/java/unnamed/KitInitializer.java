// Stand-in for the crash-reporting kit's initializer (Fabric.with, not served): starts no reporter.
package unnamed;

import android.content.Context;

public final class KitInitializer {

    private KitInitializer() {
    }

    public static void init(Context context, Object... kits) {
    }
}
