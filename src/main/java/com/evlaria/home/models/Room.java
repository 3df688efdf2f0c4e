/*
 * A room as stored locally and as sent in JSON. It links to its bulbs through a foreign collection
 * and to a scene through the `theme_id` column. `setName` and `setSceneId` record edits in
 * `changedValues` under their JSON keys, so a caller can send only what changed. `getStanderBulbs`
 * copies the foreign collection once into a plain list and caches it.
 */
package com.evlaria.home.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BaseModel;

@DatabaseTable(tableName = "rooms")
public class Room extends BaseModel {
    public static final String THEME_ID_FIELD_NAME = "theme_id";
    /**
     * Public label constant; nothing in this class reads it.
     */
    public static final String ALL_BULBS = "ALL BULBS";

    @DatabaseField
    @Expose
    @SerializedName(value = "name")
    private String name;

    @ForeignCollectionField
    private ForeignCollection<Bulb> bulbs;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true, columnName = THEME_ID_FIELD_NAME)
    private Scene scene;

    @Expose
    @SerializedName(value = "scene_id")
    private String sceneId;

    /**
     * Cached plain copy of `bulbs`, built on first use by `getStanderBulbs` or set directly.
     */
    private List<Bulb> standerBulbs;

    /**
     * Changed fields keyed by JSON name; entries are only added here, never removed, until the map
     * is replaced.
     */
    private Map<String, Object> changedValues = new HashMap<>();

    @Expose
    @SerializedName(value = "bulb_uuid_list")
    private List<String> bulbUUIDList;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Throws on a null name; an unchanged name is not recorded.
        if (!name.equals(this.name)) {
            changedValues.put("name", name);
        }
        this.name = name;
    }

    public ForeignCollection<Bulb> getBulbs() {
        return bulbs;
    }

    public void setBulbs(ForeignCollection<Bulb> bulbs) {
        this.bulbs = bulbs;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        // A null or unchanged id is assigned but not recorded as a change.
        if (sceneId != null && !sceneId.equals(this.sceneId)) {
            changedValues.put("scene_id", sceneId);
        }
        this.sceneId = sceneId;
    }

    public Map<String, Object> getChangedValues() {
        return changedValues;
    }

    public void setChangedValues(Map<String, Object> changedValues) {
        this.changedValues = changedValues;
    }

    public List<Bulb> getStanderBulbs() {
        try {
            // An absent collection yields a new empty list that is not cached, so a later-set
            // collection is still read.
            if (bulbs == null) {
                return new ArrayList<>();
            }
            // Copies only once; bulbs added to the collection afterwards are not seen unless
            // `setStanderBulbs(null)` clears the cache.
            if (standerBulbs == null) {
                standerBulbs = new ArrayList<>();
                for (Bulb item : bulbs) {
                    standerBulbs.add(item);
                }
            }
        } catch (IllegalStateException e) {
            // If iteration throws `IllegalStateException`, any partial copy is dropped and an
            // empty list is cached, so later calls also return empty.
            standerBulbs = new ArrayList<>();
        }
        return standerBulbs;
    }

    public void setStanderBulbs(List<Bulb> standerBulbs) {
        this.standerBulbs = standerBulbs;
    }

    public List<String> getBulbUUIDList() {
        return bulbUUIDList;
    }

    public void setBulbUUIDList(List<String> bulbUUIDList) {
        this.bulbUUIDList = bulbUUIDList;
    }
}
