/*
 * A SpeedController with a finer step of 0.05, a 500 ms minimum gap between checks, and a slowdown
 * that only lowers the ceiling toward the current speed.
 */
package com.evlaria.bolt.utilities.speedcontroller;

public final class FastSpeedController extends SpeedController
{
    public FastSpeedController(float baseInterval, int lastPackageCount)
    {
        super(0.05f, 500, baseInterval, lastPackageCount);
    }

    @Override
    protected final void decreaseSpeed()
    {
        ceiling = Math.max(currentSpeed, ceiling - step);
    }
}
