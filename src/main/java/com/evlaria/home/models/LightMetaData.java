/*
 * Serializable bundle of light parameters (RGB, brightness, temperature, color steps, start stop,
 * direction) with public fields and a readable `toString`.
 */
package com.evlaria.home.models;

import com.evlaria.bolt.struct.external.RGB;

import java.io.Serializable;

public class LightMetaData implements Serializable {

    public RGB rgb;
    public byte brightness;
    public short temperature;
    public int[][] colorSteps;
    public int startColorBusStop;
    public int direction;

    @Override
    public String toString() {
        // Needs `rgb` to be non-null; `colorSteps` is printed with the array's own `toString`,
        // which shows its identity rather than its values.
        return String.format("rgb:%d|%d|%d, brightness:%d, temperature:%d, colorSteps:%s, startBusStop:%d, direction:%d",
                (short) rgb.getR(), (short) rgb.getG(), (short) rgb.getB(),
                brightness, temperature, colorSteps == null ? "" : colorSteps.toString(), startColorBusStop, direction);
    }
}
