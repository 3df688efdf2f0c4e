package unnamed;

import android.util.Log;

public class LogTagUtil {
    private static final int PREFIX_LENGTH = "evlaria_home".length();

    /**
     * Builds a TAG for use in Log calls that is guaranteed to be no more than
     * 23 characters long.
     */
    public static String buildTag(String baseTag) {
        // The prefix takes 11 of the 23 characters. Longer names are cut to 11 characters, so a
        // 15-character name gives a 22-character tag.
        String tag = baseTag.length() > (23 - PREFIX_LENGTH) ?
            ("evlaria_home" + baseTag.substring(0, 23 - PREFIX_LENGTH - 1)) :
            ("evlaria_home" + baseTag);
        return tag;
    }

    public static String buildClassTag(Class clazz) {
        return buildTag(clazz.getSimpleName());
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }
}
