/*
 * Adapts a sending speed from how many packages were counted against how many were sent since the
 * previous check. checkSpeed is called repeatedly with a running package count. It raises
 * currentSpeed by step toward a ceiling when at least 80% of the sent packages were counted, and
 * otherwise calls decreaseSpeed, which first pulls the ceiling down. getPackageInterval divides
 * baseInterval by the midpoint of speed and ceiling. The factories choose a coarse or a fine
 * controller.
 */
package com.evlaria.bolt.utilities.speedcontroller;

import java.util.Date;

public class SpeedController {

    private static final String TAG = SpeedController.class.getSimpleName();

    protected volatile float maxSpeed = 6;
    protected volatile float minSpeed = 1;

    protected volatile float baseInterval;
    protected volatile int lastPackageCount;
    protected volatile float step;
    protected volatile float expectedRatio;
    protected volatile long minTimeInterval;

    protected volatile float ceiling;
    protected volatile float currentSpeed;

    protected volatile long lastCheckTime;

    public SpeedController(float step, long minTimeInterval, float baseInterval, int lastPackageCount) {
        this.step = step;
        this.baseInterval = baseInterval;
        this.lastPackageCount = lastPackageCount;

        expectedRatio = 0.8f;
        this.minTimeInterval = minTimeInterval;
        lastCheckTime = new Date().getTime();
        ceiling = maxSpeed;
        currentSpeed = minSpeed;
    }

    public final int getLastPackageCount() {
        return lastPackageCount;
    }

    /**
     * Returns false and changes nothing when called within minTimeInterval ms of the last accepted
     * check. Example: lastPackageCount 100, packageCount 170, numPackagesSent 80 gives 70 ≥ 64, so
     * the speed rises by step, capped at the ceiling.
     */
    public final boolean checkSpeed(int packageCount, int numPackagesSent) {
        long now = new Date().getTime();
        if (now - lastCheckTime < minTimeInterval) {
            return false;
        }

        int realPackages = packageCount - lastPackageCount;
        if (realPackages >= expectedRatio * numPackagesSent) {
            currentSpeed = Math.min(ceiling, currentSpeed + step);
        } else {
            decreaseSpeed();
        }
        new StringBuilder("checkSpeed() - mPackageInterval=").append(getPackageInterval()).append(" realPackages=").append(realPackages).append(" numPackagesSent=").append(numPackagesSent);
        lastCheckTime = now;
        lastPackageCount = packageCount;
        return true;
    }

    // -------- Creation ----------
    public static SpeedController create(float baseInterval, int lastPackageCount) {
        return new SpeedController(0.5f, 2000, baseInterval, lastPackageCount);
    }

    public static SpeedController createFast(float baseInterval, int lastPackageCount) {
        return new FastSpeedController(baseInterval, lastPackageCount);
    }

    public final float getPackageInterval() {
        return baseInterval / ((ceiling + currentSpeed) / 2);
    }

    /**
     * The speed drops only once the ceiling has come within 0.01 of it. Example with step 0.5:
     * speed 3 and ceiling 3 give speed 2.5 and ceiling 2.5; speed 3 and ceiling 4 leave the speed
     * and lower the ceiling to 3.5.
     */
    protected void decreaseSpeed() {
        if (Math.abs(ceiling - currentSpeed) < 0.01f) {
            currentSpeed = Math.max(minSpeed, currentSpeed - step);
        }
        ceiling = Math.max(currentSpeed, ceiling - step);
    }
}
