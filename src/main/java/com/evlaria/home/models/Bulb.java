/*
 * A bulb as stored in the local table and as exchanged in JSON. `@DatabaseField` marks the columns
 * and `@Expose`/`@SerializedName` mark the JSON fields, and the two sets differ. `roomId` and
 * `belongStatus` exist only in JSON, while `room`, `status` and the firmware fields exist only in
 * the table. A placeholder "action bulb" is just a `Bulb` whose serial number equals
 * `ACTION_BULB`.
 */
package com.evlaria.home.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;
import unnamed.DatabaseManager;
import unnamed.StringUtils;

@DatabaseTable(tableName = "bulbs")
public class Bulb extends BaseModel {
    public static final String ACTION_BULB = "action_bulb";
    public static final String ROOM_ID_FIELD_NAME = "room_id";
    /**
     * Neither a column nor a JSON field, so it is lost on save and load.
     */
    private boolean isNew = false;
    /**
     * Unique column, so two rows with the same serial number cannot both be stored; in JSON it
     * appears as `"uuid"`.
     */
    @DatabaseField(unique = true)
    @Expose
    @SerializedName(value = "uuid")
    private String serialNumber;
    @DatabaseField
    @Expose
    @SerializedName(value = "name")
    private String name;
    @DatabaseField
    private int status;
    @DatabaseField
    private String fwVersion;
    @DatabaseField
    private String fwName;
    /**
     * JSON-only room reference; it is not linked to the `room` column below.
     */
    @Expose
    @SerializedName(value = "room_id")
    private String roomId;

    /**
     * Stored as the `room_id` foreign key; `foreignAutoRefresh` loads the `Room` object whenever a
     * bulb is read.
     */
    @DatabaseField(columnName = ROOM_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Room room;
    /**
     * JSON `"status"` fills this field, not the `status` column above.
     */
    @Expose
    @SerializedName(value = "status")
    private int belongStatus;
    @DatabaseField
    private boolean reset;
    @DatabaseField
    private String macAddress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFwName() {
        return fwName;
    }

    public void setFwName(String fwName) {
        this.fwName = fwName;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getBelongStatus() {
        return belongStatus;
    }

    public void setBelongStatus(int belongStatus) {
        this.belongStatus = belongStatus;
    }

    public boolean isActionBulb() {
        // `equals` is called on the constant, so a null serial number gives false rather than
        // throwing.
        return ACTION_BULB.equals(serialNumber);
    }

    public static Bulb createActionBulb() {
        Bulb actionBulb = new Bulb();
        actionBulb.setSerialNumber(ACTION_BULB);
        return actionBulb;
    }

    /**
     * Writes only when `localId` from `BaseModel` is non-blank; for a bulb without one this does
     * nothing, so it never inserts a new row.
     */
    public void saveIfPersisted() {
        if (StringUtils.isNotBlank(localId)) {
            DatabaseManager.getInstance().save(this);
        }
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
