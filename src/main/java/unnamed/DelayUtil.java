/*
 * Holds a public, mutable static default delay value of 20000.
 */
package unnamed;

public class DelayUtil {

    public static int defaultDelay = 20000;

    public static void setDelay(int delay) {
    }
}
