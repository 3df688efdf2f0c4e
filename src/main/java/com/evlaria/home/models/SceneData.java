/*
 * Plain data holder that Gson fills from one scene entry, matching each field to the key named in
 * its annotation; the getters hand the parsed values out unchanged.
 */
package com.evlaria.home.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One built-in scene as read from res/raw/scene_data: brightness -1 means unset, temperature -1
 * means none, colors are {r, g, b} rows.
 */
public class SceneData {
    @Expose
    @SerializedName("name")
    private String name;

    /**
     * A key absent from the JSON keeps -1, since Gson builds the object through the implicit
     * no-argument constructor, which runs this initializer; temperature below works the same way.
     */
    @Expose
    @SerializedName("brightness")
    private int brightness = -1;

    @Expose
    @SerializedName("temperature")
    private int temperature = -1;

    @Expose
    @SerializedName("light_show")
    private boolean lightShow;

    @Expose
    @SerializedName("colors")
    private int[][] colors;

    @Expose
    @SerializedName("tutorial")
    private String tutorial;

    public String getName() {
        return name;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getTemperature() {
        return temperature;
    }

    public boolean isLightShow() {
        return lightShow;
    }

    public int[][] getColors() {
        return colors;
    }

    public String getTutorial() {
        return tutorial;
    }
}
