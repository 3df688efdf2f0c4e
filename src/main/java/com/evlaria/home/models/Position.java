/*
 * Stored color point of a scene: a `scene_id` foreign key, an rgb array and a relative position
 * saved as serialized values, plus the bulb serial number. `Scene` converts between this and the
 * JSON `Color`.
 */
package com.evlaria.home.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;

@DatabaseTable(tableName = "positions")
public class Position extends BaseModel {
    @DatabaseField(columnName = SCENE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Scene scene;
    /**
     * Holds `[r, g, b]` with each component 0–255; null when the source color was 0.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] rgb;
    /**
     * Holds `[x, y]` ratios; `Scene.toColor` reads both indexes, so it needs at least two entries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private float[] relativePos;
    @DatabaseField
    private String bulbSerialNumber;

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public int[] getRgb() {
        return rgb;
    }

    public void setRgb(int[] rgb) {
        this.rgb = rgb;
    }

    public float[] getRelativePos() {
        return relativePos;
    }

    public void setRelativePos(float[] relativePos) {
        this.relativePos = relativePos;
    }

    public String getBulbSerialNumber() {
        return bulbSerialNumber;
    }

    public void setBulbSerialNumber(String bulbSerialNumber) {
        this.bulbSerialNumber = bulbSerialNumber;
    }

    /**
     * Referenced by the column annotation on `scene`; being a compile-time constant, its position
     * in the class does not matter.
     */
    public static final String SCENE_ID_FIELD_NAME = "scene_id";

}
