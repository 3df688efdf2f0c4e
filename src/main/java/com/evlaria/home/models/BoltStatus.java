/*
 * Holds one light's saved state: brightness, color mode, color temperature, RGB color and action
 * type. `colorMode` and `rgbColor` are not database columns, so `storeColorState` must flatten
 * them into `modelType` and `r`/`g`/`b` before a save. `applyModelType` must rebuild them after a
 * load. Skipping either step leaves the object fields null or the columns stale.
 */
package com.evlaria.home.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;

import java.io.Serializable;

import unnamed.BaseModel;

@DatabaseTable(tableName = "bolt_status")
public class BoltStatus extends BaseModel implements Serializable {
    @DatabaseField
    private String serialNumber;
    @DatabaseField
    private byte brightness;
    /**
     * Persisted copy of `colorMode.getValue()`, written by `storeColorState` and read back by
     * `applyModelType`.
     */
    @DatabaseField
    private byte modelType;
    @DatabaseField
    private short colorTemperature;
    /**
     * `r`, `g` and `b` mirror the components of `rgbColor` and are only filled by
     * `storeColorState`.
     */
    @DatabaseField
    private short r;
    @DatabaseField
    private short g;
    @DatabaseField
    private short b;

    @DatabaseField
    private int actionType;

    /**
     * Not annotated, so these two are not stored; after a row is loaded they stay null until
     * `applyModelType` runs.
     */
    private BoltColorMode colorMode;
    private RGB rgbColor;

    public BoltStatus() {
    }

    public BoltStatus(String sn, byte brightness, BoltColorMode colorMode, short colorTemperature, RGB rgbColor, int actionType) {
        this.serialNumber = sn;
        this.brightness = brightness;
        this.colorMode = colorMode;
        this.colorTemperature = colorTemperature;
        this.rgbColor = rgbColor;
        this.actionType = actionType;
    }

    /**
     * Same as the constructor above but leaves `actionType` at 0.
     */
    public BoltStatus(String sn, byte brightness, BoltColorMode colorMode, short colorTemperature, RGB rgbColor) {
        this.serialNumber = sn;
        this.brightness = brightness;
        this.colorMode = colorMode;
        this.colorTemperature = colorTemperature;
        this.rgbColor = rgbColor;
    }

    public byte getBrightness() {
        return brightness;
    }

    public void setBrightness(byte brightness) {
        this.brightness = brightness;
    }

    public BoltColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(BoltColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public short getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(short colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    public RGB getRgbColor() {
        return rgbColor;
    }

    public void setRgbColor(RGB rgbColor) {
        this.rgbColor = rgbColor;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public byte getModelType() {
        return modelType;
    }

    public void setModelType(byte modelType) {
        this.modelType = modelType;
    }

    public short getR() {
        return r;
    }

    public void setR(short r) {
        this.r = r;
    }

    public short getG() {
        return g;
    }

    public void setG(short g) {
        this.g = g;
    }

    public short getB() {
        return b;
    }

    public void setB(short b) {
        this.b = b;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Calls `colorMode.name()`, so this throws if `colorMode` is still null, e.g. on a loaded
        // row before `applyModelType`.
        b.append(String.format("%d,%s,%d,%s", brightness, colorMode.name(), colorTemperature, serialNumber));
        return b.toString();
    }

    /**
     * Rebuilds `rgbColor` from the stored components even when the mode is temperature. Any
     * `modelType` other than RGB's value falls back to `TEMPERATURE`.
     */
    public void applyModelType() {
        rgbColor = new RGB(r, g, b);
        if (modelType == BoltColorMode.RGB.getValue()) {
            colorMode = BoltColorMode.RGB;
        } else {
            colorMode = BoltColorMode.TEMPERATURE;
        }

    }

    /**
     * Keeps the previous `r`/`g`/`b` when `rgbColor` is null, but `colorMode` must be set or the
     * last line throws.
     */
    public void storeColorState() {
        if (rgbColor != null) {
            r = rgbColor.getR();
            g = rgbColor.getG();
            b = rgbColor.getB();
        }
        modelType = colorMode.getValue();
    }
}
