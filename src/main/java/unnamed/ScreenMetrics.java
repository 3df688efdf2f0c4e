/*
 * Static screen width, height and density; SceneTransitions reads screenHeight, and each field is
 * 0 until assigned.
 */
package unnamed;

public abstract class ScreenMetrics {
    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;
}
