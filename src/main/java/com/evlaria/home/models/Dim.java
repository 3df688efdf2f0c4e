package com.evlaria.home.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;

/**
 * Sleep timer settings, one row: dimStyle 0 fades gradually, any other value turns off at once;
 * duration is in seconds.
 */
@DatabaseTable(tableName = "dim")
public class Dim extends BaseModel {
    @DatabaseField
    private int dimStyle;

    @DatabaseField
    private int duration;

    public int getDimStyle() {
        return dimStyle;
    }

    public void setDimStyle(int dimStyle) {
        this.dimStyle = dimStyle;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
