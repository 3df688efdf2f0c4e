/*
 * Returns true for any call within 500 ms of the last accepted call; calls at 1000, 1300 and 1600
 * ms give false, true, false.
 */
package unnamed;

public class ClickThrottle {
    private static long lastCallTime = 0;
    public static synchronized boolean isThrottled() {
        long nowCallTime = System.currentTimeMillis();
        if (nowCallTime - lastCallTime < 500) {
            return true;
        }else{
            lastCallTime = nowCallTime;
            return false;
        }
    }
}
