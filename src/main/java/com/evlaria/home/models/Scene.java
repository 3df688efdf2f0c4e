/*
 * A lighting scene stored locally, with its color points in a lazy `positions` collection, and
 * sent in JSON with the same points as a `colors` list. `toPosition` and `toColor` convert between
 * the two forms by packing and unpacking 8-bit RGB. Several setters record edits in
 * `changedValues` under their JSON keys. Scenes with a nonzero `nameImageRes` count as built-in
 * and are identified by their order from `SceneManager`; the rest use `serverId`.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.BaseModel;
import unnamed.DatabaseManager;
import unnamed.SceneManager;

@DatabaseTable(tableName = "scenes")
public class Scene extends BaseModel {
    @DatabaseField
    @Expose
    @SerializedName(value = "name")
    private String name;

    @DatabaseField
    private int imageRes;

    @DatabaseField
    private int nameImageRes;

    @DatabaseField
    @Expose
    @SerializedName(value = "scene_type")
    private int type;

    /**
     * Lazily loaded and ordered by id ascending, so the positions come back in insertion order of
     * their ids.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "id", orderAscending = true)
    private ForeignCollection<Position> positions;

    @DatabaseField
    @Expose
    @SerializedName(value = "brightness")
    private int brightness;

    @DatabaseField
    @Expose
    @SerializedName(value = "background_pic_url")
    private String imageUrl;

    @DatabaseField
    @Expose
    @SerializedName(value = "tutorial")
    private String tutorial;

    /**
     * `backgroundImage`, `isPictureScene` and `colors` are JSON-only and are not stored in the
     * scenes table.
     */
    @Expose
    @SerializedName(value = "background_pic")
    private String backgroundImage;

    @Expose
    @SerializedName(value = "is_picture_scene")
    private boolean isPictureScene;

    @Expose
    @SerializedName(value = "colors")
    private List<Color> colors;

    /**
     * In-memory only; nothing in this class fills it.
     */
    private List<Bulb> availableBulbs;
    @DatabaseField
    private String imageFileName;
    private boolean isCurrentSelected;

    /**
     * Changed fields keyed by JSON name; entries are only added here, never removed, until the map
     * is replaced.
     */
    private Map<String, Object> changedValues = new HashMap<>();

    public static Position toPosition(Color color) {
        Position position = new Position();
        position.setBulbSerialNumber(color.getBulbId());
        position.setRelativePos(new float[]{color.getxPositionRatio(), color.getyPositionRatio()});
        // A color of 0 means no color, so the position keeps a null rgb; e.g. `0x00FF8000` becomes
        // `[255, 128, 0]`.
        if (color.getColor() != 0) {
            position.setRgb(new int[]{((color.getColor() & 0x00ff0000) >> 16), ((color.getColor() & 0x0000ff00) >> 8), color.getColor() & 255});
        }
        return position;
    }

    public static Color toColor(Position position) {
        Color color = new Color();
        color.setBulbId(position.getBulbSerialNumber());
        int[] rgb = position.getRgb();
        if (rgb != null) {
            // Reverses the packing, e.g. `[255, 128, 0]` gives `0xFF8000`; with a null rgb the
            // color stays 0.
            color.setColor((rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
        }
        // Throws if `relativePos` is null or has fewer than two entries.
        color.setxPositionRatio(position.getRelativePos()[0]);
        color.setyPositionRatio(position.getRelativePos()[1]);
        return color;
    }

    public boolean isCustomScene() {
        // A zero name image resource is what marks a scene as custom.
        return nameImageRes == 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getNameImageRes() {
        return nameImageRes;
    }

    public void setNameImageRes(int nameImageRes) {
        this.nameImageRes = nameImageRes;
    }

    public ForeignCollection<Position> getPositions() {
        return positions;
    }

    public void setPositions(ForeignCollection<Position> positions) {
        this.positions = positions;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        // Recorded even when the value is unchanged, unlike `setName`.
        changedValues.put("brightness", brightness);
    }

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<Bulb> getAvailableBulbs() {
        return availableBulbs;
    }

    public void setAvailableBulbs(List<Bulb> availableBulbs) {
        this.availableBulbs = availableBulbs;
    }

    public List<Position> getStanderPositions() {
        // Returns null, not an empty list, when no collection is attached; each call copies the
        // collection anew.
        if (positions == null) {
            return null;
        }
        Iterator<Position> iterator = positions.iterator();
        List<Position> standerList = new ArrayList<>();
        while (iterator.hasNext()) {
            standerList.add(iterator.next());
        }
        return standerList;
    }

    public boolean isPictureScene() {
        return isPictureScene;
    }

    public void setPictureScene(boolean pictureScene) {
        isPictureScene = pictureScene;
        // Always recorded, even if unchanged.
        changedValues.put("is_picture_scene", pictureScene);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
        // A null image is assigned but not recorded as a change.
        if (backgroundImage != null) {
            changedValues.put("background_pic", backgroundImage);
        }
    }

    public List<Color> getColors() {
        return colors;
    }

    public void setColors(List<Color> colors) {
        this.colors = colors;
        // Always recorded, including null.
        changedValues.put("colors", colors);
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public Map<String, Object> getChangedValues() {
        return changedValues;
    }

    public void setChangedValues(Map<String, Object> changedValues) {
        this.changedValues = changedValues;
    }

    public String getIdentifier() {
        // Custom scenes return `serverId` from `BaseModel`; built-in scenes return their order for
        // `name` from `SceneManager`, as a string.
        return isCustomScene() ? serverId : String.valueOf(SceneManager.getInstance(DatabaseManager.getInstance()).getSceneOrder(name));
    }

    // sunrise scene
    public boolean isSunrise() {
        return type == 3;
    }

    // music beat scene
    public boolean isMusicBeat() {
        return type == 4;
    }

    // tutorial info
    public String getTutorial() {
        return tutorial;
    }

    public void setTutorial(String tutorial) {
        this.tutorial = tutorial;
    }

    public boolean isCurrentSelected() {
        return isCurrentSelected;
    }

    public void setIsCurrentSelected(boolean isCurrentSelected) {
        this.isCurrentSelected = isCurrentSelected;
    }

    public boolean isDateNight() {
        // Compares by exact name and throws if `name` is null.
        return name.equals("Date Night");
    }

    public boolean isDefaultScene() {
        return name.equals("Welcome Home");
    }
}
