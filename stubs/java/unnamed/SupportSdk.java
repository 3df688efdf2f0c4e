// Stand-in for the support desk SDK (Helpshift): no desk is reached; screens asked for are recorded, not shown.
package unnamed;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;

public final class SupportSdk {

    public enum ContactUsOption {
        NEVER
    }

    /** The last screen asked for ("faq" or "conversation") and the metadata it would have sent. */
    public static String lastScreen;
    public static HashMap<String, Object> lastMetadata;

    private static MetadataCallback metadataCallback;
    private static String userId;
    private static String email;

    private SupportSdk() {
    }

    public static void install(Application application, String apiKey, String domain, String appId) {
    }

    public static void identifyUser(String id, String userEmail) {
        userId = id;
        email = userEmail;
    }

    public static void setMetadataCallback(MetadataCallback callback) {
        metadataCallback = callback;
    }

    /**
     * A conversation carries the metadata the app supplies at the moment it opens.
     */
    public static void showConversation(Activity activity, HashMap<String, Object> config) {
        lastScreen = "conversation";
        lastMetadata = metadataCallback != null ? metadataCallback.getMetadata() : null;
    }

    public static void showSupport(Activity activity, HashMap<String, Object> config) {
        lastScreen = "faq";
        lastMetadata = null;
    }
}
