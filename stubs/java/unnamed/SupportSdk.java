// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package unnamed;

import android.app.Application;

public class SupportSdk {
    public static void install(Application application, String apiKey, String domain, String appId) {
    }
}
