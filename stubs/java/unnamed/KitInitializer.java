// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package unnamed;

import android.content.Context;

public class KitInitializer {
    public static void init(Context context, Object... kits) {
    }
}
