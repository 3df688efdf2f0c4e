/*
 * Persists one sunrise schedule as an ORMLite row in the sunrise table, linked to an optional room
 * through the room_id column. Start times, the enable, repeat and ringtone settings are plain
 * columns. The weekday selection is stored as a seven-byte array and is converted to and from a
 * SparseArray of booleans in the accessors, so callers never handle the raw bytes.
 */
package com.evlaria.home.models;

import android.util.SparseArray;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;

@DatabaseTable(tableName = "sunrise")
public class Sunrise extends BaseModel {
    public final static String ROOM_ID_FIELD_NAME = "room_id";
    public static final String SUNRISE_MIN_VERSION = "3.8.1";
    @DatabaseField
    private int startSunriseSeconds;
    @DatabaseField
    private int startAlarmSeconds;
    /**
     * Foreign key stored in the room_id column. With foreignAutoRefresh, ORMLite loads the full
     * Room whenever a Sunrise is read, and null is allowed.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, columnName = ROOM_ID_FIELD_NAME)
    private Room room;
    @DatabaseField
    private boolean enable;
    @DatabaseField
    private boolean repeat;
    @DatabaseField
    private int ringtone;
    @DatabaseField
    private boolean isRingtoneEnable;
    /**
     * One byte per weekday, 1 for selected and 0 for not. It may be null for a row that never had
     * days set.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] weekDays;


    public int getStartAlarmSeconds() {
        return startAlarmSeconds;
    }

    public void setStartAlarmSeconds(int startAlarmSeconds) {
        this.startAlarmSeconds = startAlarmSeconds;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getRingtone() {
        return ringtone;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public int getStartSunriseSeconds() {
        return startSunriseSeconds;
    }

    public void setStartSunriseSeconds(int startSunriseSeconds) {
        this.startSunriseSeconds = startSunriseSeconds;
    }

    public void setIsRingtoneEnable(boolean isRingtoneEnable) {
        this.isRingtoneEnable = isRingtoneEnable;
    }

    public boolean isRingtoneEnable() {
        return isRingtoneEnable;
    }

    @Override
    public String toString() {
        // A null room prints an empty name and a bulb count of 0 rather than failing.
        return String.format("current sunrise: sunrise-%d, alarm-%d, room name-%s, bulb number-%d, enable-%s, repeat-%s",
                startSunriseSeconds, startAlarmSeconds, (room == null ? "" : room.getName()), (room == null ? 0 : room.getStanderBulbs().size()),
                String.valueOf(enable), String.valueOf(repeat));
    }

    public SparseArray<Boolean> getWeekDays() {
        // Returns an empty array when no bytes are stored, so get(i) then yields null and callers
        // must treat null as not selected.
        SparseArray<Boolean> sparseBooleanArray = new SparseArray<>(7);
        if (weekDays != null) {
            for (int i = 0; i < weekDays.length; i++) {
                sparseBooleanArray.put(i, weekDays[i] != 0);
            }
        }
        return sparseBooleanArray;
    }

    public void setWeekDays(SparseArray<Boolean> weekDays) {
        // Always writes exactly seven bytes. Indices 0 to 6 are read, a missing or null entry
        // becomes 0, and keys outside that range are dropped. For example, {0:true, 3:false}
        // stores 1,0,0,0,0,0,0.
        byte[] days = new byte[7];
        for (int i = 0; i < 7; i++) {
            if (weekDays.get(i) != null && weekDays.get(i)) {
                days[i] = 1;
            } else {
                days[i] = 0;
            }
        }
        this.weekDays = days;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
