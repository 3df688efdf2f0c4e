/*
 * Returns the current wall-clock time in whole seconds, dropping the milliseconds.
 */
package unnamed;

import java.util.Calendar;

public class TimeUtil {
    public static long currentTimeSeconds() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }
}
