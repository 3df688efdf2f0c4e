// Stand-in for the crash-reporting kit (Crashlytics, not served): keys are kept in memory, no report is sent.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ReportingKit {

    private static final Map<String, String> keys = new HashMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
