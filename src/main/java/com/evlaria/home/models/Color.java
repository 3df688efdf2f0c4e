/*
 * JSON form of one color point in a scene: a packed color int, x/y position ratios and the bulb's
 * uuid. `Scene.toPosition` and `Scene.toColor` convert it to and from the stored `Position`.
 */
package com.evlaria.home.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Color implements Serializable {
    /**
     * Packed as `0xRRGGBB`; `Scene.toPosition` treats 0 as "no color" and leaves the position's
     * rgb null.
     */
    @SerializedName(value = "color")
    @Expose
    private int color;
    @SerializedName(value = "x_ratio")
    @Expose
    private float xPositionRatio;
    @SerializedName(value = "y_ratio")
    @Expose
    private float yPositionRatio;
    @SerializedName(value = "bulb_uuid")
    @Expose
    private String bulbId;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getxPositionRatio() {
        return xPositionRatio;
    }

    public void setxPositionRatio(float xPositionRatio) {
        this.xPositionRatio = xPositionRatio;
    }

    public float getyPositionRatio() {
        return yPositionRatio;
    }

    public void setyPositionRatio(float yPositionRatio) {
        this.yPositionRatio = yPositionRatio;
    }

    public String getBulbId() {
        return bulbId;
    }

    public void setBulbId(String bulbId) {
        this.bulbId = bulbId;
    }
}
