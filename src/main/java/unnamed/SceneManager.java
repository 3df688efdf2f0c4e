/*
 * Manages the app's lighting scenes: preset scenes named in a fixed table, and custom scenes read
 * from and written to a DatabaseManager and synced with the server through ApiRequests. Preset
 * tuning (brightness, tutorial, temperature, colour stops) comes from a JSON raw resource that is
 * parsed once and cached by scene name. getScenes seeds the twelve presets on first use. Otherwise
 * it re-types and reorders the stored scenes. buildLightMetaData turns a scene into per-bulb
 * colour or temperature data, and the position cache it fills persists across calls until
 * clearPositionCache empties it. Access goes through the synchronized getInstance singleton.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.CloseableIterator;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.R;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Color;
import com.evlaria.home.models.LightMetaData;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.SceneData;
import com.evlaria.home.models.Sunrise;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SceneManager {
    /**
     * Background and title drawables per preset, with row i paired with sceneNames[i].
     * createDefaultScenes and createDefaultScene read them by that index, so both tables must keep
     * the same order and length.
     */
    private static final int[][] sceneResourceIds;
    /**
     * Resources looked up by scene name for the static getters. Only Salt Flats, Rocking Chair,
     * Rainbow, Volcano, Forest, Date Night and Sunset have a third, string entry, so getStringRes
     * on any other name throws ArrayIndexOutOfBoundsException. A name absent from the map gives a
     * NullPointerException in all three getters.
     */
    private static Map<String, int[]> sceneResourceMap = new HashMap<>();

    static {
        sceneResourceIds = new int[][]{
            new int[]{R.drawable.bg_bolt_beat, R.drawable.text_bolt_beat},
            new int[]{R.drawable.bg_salt_flats, R.drawable.text_salt_flats},
            new int[]{R.drawable.bg_rocking_chair, R.drawable.text_rocking_chair},
            new int[]{R.drawable.bg_rainbow, R.drawable.text_rainbow},
            new int[]{R.drawable.bg_volcano, R.drawable.text_volcano},
            new int[]{R.drawable.bg_forrest, R.drawable.text_forrest},
            new int[]{R.drawable.bg_movie_night, R.drawable.text_moview_night},
            new int[]{R.drawable.bg_date_night, R.drawable.text_date_night},
            new int[]{R.drawable.bg_sunset, R.drawable.text_sunset},
            new int[]{R.drawable.bg_bright_day, R.drawable.text_bright_day},
            new int[]{R.drawable.bg_welcome_home, R.drawable.text_welcome_home},
            new int[]{R.drawable.bg_sunrise, R.drawable.text_sunrise}
        };
        sceneResourceMap.put("Music Beat", new int[]{R.drawable.bg_bolt_beat, R.drawable.text_bolt_beat});
        sceneResourceMap.put("Salt Flats", new int[]{R.drawable.bg_salt_flats, R.drawable.text_salt_flats, R.string.light_show_play_button_tutorial_saltflat});
        sceneResourceMap.put("Rocking Chair", new int[]{R.drawable.bg_rocking_chair, R.drawable.text_rocking_chair, R.string.light_show_play_button_tutorial_rockingchair});
        sceneResourceMap.put("Rainbow", new int[]{R.drawable.bg_rainbow, R.drawable.text_rainbow, R.string.light_show_play_button_tutorial_rainbow});
        sceneResourceMap.put("Volcano", new int[]{R.drawable.bg_volcano, R.drawable.text_volcano, R.string.light_show_play_button_tutorial_volcano});
        sceneResourceMap.put("Forest", new int[]{R.drawable.bg_forrest, R.drawable.text_forrest, R.string.light_show_play_button_tutorial_forest});
        sceneResourceMap.put("Movie Night", new int[]{R.drawable.bg_movie_night, R.drawable.text_moview_night});
        sceneResourceMap.put("Date Night", new int[]{R.drawable.bg_date_night, R.drawable.text_date_night, R.string.light_show_play_button_tutorial_datenight});
        sceneResourceMap.put("Sunset", new int[]{R.drawable.bg_sunset, R.drawable.text_sunset, R.string.light_show_play_button_tutorial_sunset});
        sceneResourceMap.put("Bright Day", new int[]{R.drawable.bg_bright_day, R.drawable.text_bright_day});
        sceneResourceMap.put("Welcome Home", new int[]{R.drawable.bg_welcome_home, R.drawable.text_welcome_home});
        sceneResourceMap.put("Sunrise", new int[]{R.drawable.bg_sunrise, R.drawable.text_sunrise});
    }

    private static SceneManager instance = null;
    /**
     * Store for scenes and positions, set once by the first getInstance call.
     */
    private DatabaseManager sceneDao;
    /**
     * Filled lazily by getSceneData from the raw JSON; null until first use.
     */
    private Map<String, SceneData> sceneDataCache;
    /**
     * Positions already handed out by buildLightMetaData, keyed by the position's own bulb serial
     * number. Entries stay across calls until clearPositionCache runs.
     */
    private Map<String, Position> positionsByBulb = new HashMap<>();
    /**
     * Preset names in sceneResourceIds order. Index 0 (Music Beat) is the "first" scene and gets
     * type 4, and index 11 (Sunrise) is the "last" and gets type 3. getSceneOrder and getSceneAt
     * count this array from its end.
     */
    private String[] sceneNames = new String[]{"Music Beat", "Salt Flats", "Rocking Chair", "Rainbow", "Volcano", "Forest","Movie Night" , "Date Night", "Sunset", "Bright Day", "Welcome Home","Sunrise"};
    /**
     * Callback passed by updateBrightness; responses are routed to handleScene.
     */
    private Callback<SceneRequest> responseHandler = new Callback<SceneRequest>() {
        @Override
        public void onResponse(SceneRequest response) {
            handleScene(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        public void handleScene(SceneRequest response) {
        }
    };

    private SceneManager(DatabaseManager dbManager) {
        this.sceneDao = dbManager;
    }

    /**
     * Only the first call's dbManager is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized SceneManager getInstance(DatabaseManager dbManager) {
        if (instance == null) {
            instance = new SceneManager(dbManager);
        }
        return instance;
    }

    /**
     * Reads the whole scene_data resource at once: the \A delimiter matches only at the start of
     * input, so next() returns everything. The text is then parsed as a JSON array of SceneData
     * and keyed by name, so a later duplicate name replaces an earlier one. An empty resource
     * makes next() throw NoSuchElementException.
     */
    private Map<String, SceneData> loadSceneData() {
        InputStream in = HomeApplication.getAppContext().getResources().openRawResource(R.raw.scene_data);
        Scanner scanner = new Scanner(in, "UTF-8");
        String json;
        try {
            json = scanner.useDelimiter("\\A").next();
        } finally {
            // Closing the Scanner also closes the underlying resource stream.
            scanner.close();
        }
        List<SceneData> coll = AndroidUtils.gson.fromJson(json, new TypeToken<ArrayList<SceneData>>() {
        }.getType());
        Map<String, SceneData> map = new HashMap<>(coll.size());
        for (SceneData s : coll) {
            map.put(s.getName(), s);
        }
        return map;
    }

    /**
     * With no stored scenes, seeds and returns the presets (Sunrise first, Music Beat last).
     * Otherwise it re-applies types 3 and 4 by name, writes every scene back, and moves Music Beat
     * to sit right after Sunrise before returning the same list.
     */
    public synchronized List<Scene> getScenes() {
        List<Scene> scenes = sceneDao.getScenes();
        if (CollectionUtils.isEmpty(scenes)) {
            scenes = createDefaultScenes();
        } else {
            markDefaultScenes(scenes);
            arrangeScenes(scenes);
        }
        return scenes;
    }

    /**
     * Puts Music Beat directly after Sunrise. If Music Beat is missing, a new one is created,
     * saved and inserted there, and the saved order preference is overwritten. If Sunrise is
     * missing, lastSceneIndex stays 0 and index 1 becomes the target.
     */
    private void arrangeScenes(List<Scene> scenes) {
        Scene ss = null;
        int lastSceneIndex = 0;
        int firstSceneIndex = 0;
        for (int i = 0; i < scenes.size(); i++) {
            Scene s = scenes.get(i);
            if (s.getName().equals(getLastSceneName())) {
                lastSceneIndex = i;
            }
            if (s.getName().equals(getFirstSceneName())) {
                firstSceneIndex = i;
                ss = s;
            }
        }
        if (ss == null) {
            scenes.add(lastSceneIndex + 1, createDefaultScene());
            clearSceneOrder();
        } else if (lastSceneIndex + 1 != firstSceneIndex) {
            scenes.remove(ss);
            // The insertion index accounts for the shift caused by the removal. Example [Music
            // Beat, A, Sunrise]: first is 0 and last is 2, and after removal Sunrise sits at 1, so
            // inserting at 2 gives [A, Sunrise, Music Beat]. For [Sunrise, A, Music Beat] nothing
            // before Sunrise shifts, so Music Beat goes in at 1.
            scenes.add(firstSceneIndex < lastSceneIndex ? lastSceneIndex : lastSceneIndex + 1, ss);
        }
    }

    /**
     * Writes an empty value under scene_id_order_json_str in the shared_ref preferences, replacing
     * any stored scene order.
     */
    private void clearSceneOrder() {
        PreferencesManager.getInstance().putStringIn("shared_ref", "scene_id_order_json_str", "");
    }

    private String getLastSceneName() {
        return getSceneName(this.sceneNames.length - 1);
    }

    public String getFirstSceneName() {
        return getSceneName(0);
    }

    public String getSceneName(int index) {
        return this.sceneNames[index];
    }

    /**
     * Rebuilds the Music Beat preset from row 0 of the resource table with type 4 and saves it
     * right away. A SceneData brightness of -1 falls back to 50, and a name missing from the JSON
     * gives a NullPointerException here.
     */
    private Scene createDefaultScene() {
        Scene scene = new Scene();
        scene.setImageRes(sceneResourceIds[0][0]);
        scene.setNameImageRes(sceneResourceIds[0][1]);
        scene.setType(4);
        scene.setName(getFirstSceneName());
        SceneData sceneData = getSceneData(this.sceneNames[0]);
        scene.setBrightness(sceneData.getBrightness() == -1 ? 50 : sceneData.getBrightness());
        scene.setTutorial(sceneData.getTutorial());
        saveScene(scene);
        return scene;
    }

    /**
     * Builds an unsaved scene with brightness 50. The name is made unique by appending "1" until
     * no stored scene has exactly that name: with "Party" and "Party1" stored, "Party" becomes
     * "Party11". This check is case-sensitive, unlike isSceneNameAvailable.
     */
    public Scene createScene(int type, String name) {
        Scene scene = new Scene();
        scene.setType(type);
        List<Scene> scenes = this.sceneDao.getScenesWithoutImage();
        Map<String, Boolean> mapScenes = new HashMap<>();
        for (Scene s : scenes) {
            mapScenes.put(s.getName(), true);
        }
        while (mapScenes.get(name) != null) {
            name = name + "1";
        }
        scene.setName(name);
        scene.setBrightness(50);
        if (type == 1) {
            scene.setImageRes(R.drawable.img_colors_bg);
        }
        return scene;
    }

    /**
     * Checks case-insensitively against every stored name, lower-casing with the default locale,
     * so "party" counts as taken when "Party" exists.
     */
    public boolean isSceneNameAvailable(String name) {
        String lowerCaseName = name.toLowerCase();
        for (Scene scene : this.sceneDao.getScenesWithoutImage()) {
            if (scene.getName().toLowerCase().equals(lowerCaseName)) {
                return false;
            }
        }
        return true;
    }

    public void saveScene(Scene scene) {
        this.sceneDao.save(scene);
    }

    /**
     * Deletes the scene's positions one at a time through the store; does nothing when the scene
     * has no position collection.
     */
    public void deleteScenePositions(Scene scene) {
        if (scene.getPositions() != null) {
            CloseableIterator<Position> positions = scene.getPositions().closeableIterator();
            while (positions.hasNext()) {
                this.sceneDao.delete(positions.next());
            }
        }
    }

    public void savePositions(List<Position> positions) {
        this.sceneDao.savePositions(positions);
    }

    /**
     * Builds one scene per resource row: the last (Sunrise) gets type 3, the first (Music Beat)
     * gets type 4, and the rest keep the Scene default. They are saved in table order and the list
     * is then reversed, so the returned list runs from Sunrise to Music Beat, matching getSceneAt
     * indexes 0 to 11.
     */
    public List<Scene> createDefaultScenes() {
        List<Scene> scenes = new ArrayList<>();
        for (int i = 0; i < sceneResourceIds.length; i++) {
            Scene scene = new Scene();
            scene.setImageRes(sceneResourceIds[i][0]);
            scene.setNameImageRes(sceneResourceIds[i][1]);
            if (i == sceneResourceIds.length - 1) {
                scene.setType(3);
            } else if (i == 0) {
                scene.setType(4);
            }
            scene.setName(this.sceneNames[i]);
            SceneData sceneData = getSceneData(this.sceneNames[i]);
            scene.setBrightness(sceneData.getBrightness() == -1 ? 50 : sceneData.getBrightness());
            scene.setTutorial(sceneData.getTutorial());
            scenes.add(scene);
        }
        this.sceneDao.saveScenes(scenes);
        Collections.reverse(scenes);
        return scenes;
    }

    /**
     * The type is set by name alone, so a stored scene carrying a preset name is re-typed too. The
     * whole list is written back on every call.
     */
    public List<Scene> markDefaultScenes(List<Scene> scenes) {
        for (Scene scene : scenes) {
            if (scene.getName().equals(getLastSceneName())) {
                scene.setType(3);
            }
            if (scene.getName().equals(getFirstSceneName())) {
                scene.setType(4);
            }
        }
        this.sceneDao.updateScenes(scenes);
        return scenes;
    }

    /**
     * Returns null for a name not in the JSON, and callers that read fields from the result then
     * throw.
     */
    public SceneData getSceneData(String name) {
        if (this.sceneDataCache == null) {
            this.sceneDataCache = loadSceneData();
        }
        return this.sceneDataCache.get(name);
    }

    public static int getBackgroundRes(String name) {
        return sceneResourceMap.get(name)[0];
    }

    public static int getTextRes(String name) {
        return sceneResourceMap.get(name)[1];
    }

    public static int getStringRes(String name) {
        return sceneResourceMap.get(name)[2];
    }

    public void clearPositionCache() {
        positionsByBulb.clear();
    }

    /**
     * Handles three cases. Presets other than type 2 use their SceneData: a temperature if one is
     * set, otherwise a light-show spread of colour stops, otherwise a linear gradient across the
     * bulbs. Type 2 and custom scenes use stored positions. Any channel that is not set stays 0,
     * so temperature results carry RGB 0,0,0, and brightness is narrowed to a byte.
     */
    public LightMetaData buildLightMetaData(Bulb bulb, int bulbIndex, int totalBulb, Scene scene) {
        LightMetaData lightMetaData = new LightMetaData();
        lightMetaData.brightness = (byte) scene.getBrightness();
        short r = 0;
        short g = 0;
        short b = 0;
        if (!scene.isCustomScene() && scene.getType() != 2) {
            SceneData sceneData = getSceneData(scene.getName());
            if (sceneData.getTemperature() != -1) {
                lightMetaData.temperature = (short) sceneData.getTemperature();
            } else if (sceneData.isLightShow()) {
                lightMetaData.colorSteps = sceneData.getColors();
                int length = lightMetaData.colorSteps.length;
                float step = 1.0f / (length - 1);
                // Bulb positions run from 0 to 1 in steps of 1/(totalBulb-1). A single bulb is
                // placed at 0.5; its step comes from a float division by zero but is unused, since
                // bulbIndex is then 0.
                float bulbStep = totalBulb == 0 ? 0.0f : 1.0f / (totalBulb - 1);
                float value;
                if (bulbIndex == 0) {
                    if (totalBulb == 1) {
                        value = 0.5f;
                    } else {
                        value = 0.0f;
                    }
                } else {
                    value = bulbStep * bulbIndex;
                }
                // Find the color segment this bulb's position falls into and interpolate inside it
                for (int i = 0; i < length; i++) {
                    float startValue = i * step;
                    if (startValue <= value && value < (i + 1) * step) {
                        // Example: three stops give a step of 0.5. With five bulbs, bulb 1 sits at
                        // 0.25, falls in segment 0 with ratio 0.5, and gets the midpoint of stops
                        // 0 and 1. Bulb 4 sits at 1.0, matches segment 2 with ratio 0, and takes
                        // stop 2 exactly.
                        float ratio = (value - startValue) / step;
                        // The i + 1 check keeps the last segment from reading past the array;
                        // interpolated channels are truncated toward zero.
                        if (ratio != 0.0f && i + 1 < length) {
                            r = (short) (int) (sceneData.getColors()[i][0] + (sceneData.getColors()[i + 1][0] - sceneData.getColors()[i][0]) * ratio);
                            g = (short) (int) (sceneData.getColors()[i][1] + (sceneData.getColors()[i + 1][1] - sceneData.getColors()[i][1]) * ratio);
                            b = (short) (int) (sceneData.getColors()[i][2] + (sceneData.getColors()[i + 1][2] - sceneData.getColors()[i][2]) * ratio);
                        } else {
                            r = (short) sceneData.getColors()[i][0];
                            g = (short) sceneData.getColors()[i][1];
                            b = (short) sceneData.getColors()[i][2];
                        }
                        // Records the stop this bulb starts from. A bulb on the final stop runs
                        // backwards (direction -1), and every other bulb runs forwards.
                        lightMetaData.startColorBusStop = i;
                        if (i == length - 1) {
                            lightMetaData.direction = -1;
                        } else {
                            lightMetaData.direction = 1;
                        }
                        break;
                    }
                }
            } else {
                // Spread the bulbs evenly between the first and the last color
                int[][] colors = sceneData.getColors();
                int[] start = colors[0];
                int[] end = colors[colors.length - 1];
                if (bulbIndex == 0) {
                    if (totalBulb == 1) {
                        // A single bulb takes the integer mean of the end colours, so channel
                        // values 255 and 0 give 127.
                        r = (short) ((start[0] + end[0]) / 2);
                        g = (short) ((start[1] + end[1]) / 2);
                        b = (short) ((start[2] + end[2]) / 2);
                    } else {
                        r = (short) start[0];
                        g = (short) start[1];
                        b = (short) start[2];
                    }
                } else {
                    // Example: a channel running from 255 to 0 across three bulbs has a step of
                    // -127.5, so bulb 1 gets 127 after truncation and bulb 2 gets 0.
                    int steps = totalBulb - 1;
                    float rStep = ((float) (end[0] - start[0])) / steps;
                    float gStep = ((float) (end[1] - start[1])) / steps;
                    float bStep = ((float) (end[2] - start[2])) / steps;
                    r = (short) (int) (start[0] + rStep * bulbIndex);
                    g = (short) (int) (start[1] + gStep * bulbIndex);
                    b = (short) (int) (start[2] + bStep * bulbIndex);
                }
            }
        } else {
            List<Position> positions = scene.getStanderPositions();
            // Type 2 is a single colour: the first position's RGB, or 0,0,0 when there is none,
            // sent as a one-entry colorSteps.
            if (scene.getType() == 2) {
                if (positions.size() != 0) {
                    r = (short) positions.get(0).getRgb()[0];
                    g = (short) positions.get(0).getRgb()[1];
                    b = (short) positions.get(0).getRgb()[2];
                }
                int[][] colorSteps = new int[1][3];
                colorSteps[0][0] = r;
                colorSteps[0][1] = g;
                colorSteps[0][2] = b;
                lightMetaData.colorSteps = colorSteps;
            } else if (positions.size() != 0) {
                Position pos = null;
                Iterator<Position> iterator = positions.iterator();
                while (iterator.hasNext()) {
                    Position p = iterator.next();
                    if (p.getBulbSerialNumber().equals(bulb.getSerialNumber())) {
                        pos = p;
                        break;
                    }
                }
                // A bulb with no position of its own borrows one. While the cache holds fewer
                // entries than there are positions, the search starts at bulbIndex modulo the
                // count, tries up to count+2 picks, and records the final pick. Once the cache is
                // full, it just takes bulbIndex modulo the count without recording.
                if (pos == null) {
                    if (this.positionsByBulb.size() != positions.size()) {
                        // Pick the next position not yet taken by another bulb
                        pos = positions.get(bulbIndex % positions.size());
                        int attempts = 0;
                        while (this.positionsByBulb.containsKey(pos.getBulbSerialNumber())) {
                            bulbIndex++;
                            pos = positions.get(bulbIndex % positions.size());
                            if (attempts > positions.size()) {
                                break;
                            }
                            attempts++;
                        }
                        this.positionsByBulb.put(pos.getBulbSerialNumber(), pos);
                    } else {
                        pos = positions.get(bulbIndex % positions.size());
                    }
                } else {
                    this.positionsByBulb.put(pos.getBulbSerialNumber(), pos);
                }
                // A position whose relative y is below 0.14 gives a temperature of 1700 + 8300·x,
                // so x of 0.5 gives 5850 and x of 1 gives 10000. The RGB is then left at 0.
                if (pos.getRelativePos() != null && pos.getRelativePos()[1] < 0.14d) {
                    lightMetaData.temperature = (short) ((int) ((pos.getRelativePos()[0] * 8300.0f) + 1700.0f));
                } else if (pos.getRgb() != null) {
                    r = (short) pos.getRgb()[0];
                    g = (short) pos.getRgb()[1];
                    b = (short) pos.getRgb()[2];
                }
            }
        }
        lightMetaData.rgb = new RGB(r, g, b);
        return lightMetaData;
    }


    public void deleteScene(Scene scene) {
        this.sceneDao.delete(scene);
    }

    /**
     * Sends the server delete request for the scene when it has a non-blank server id; otherwise
     * no request is made and the callback is not called.
     */
    public void fetchScene(Scene scene, Callback<SceneRequest> callback) {
        if (StringUtils.isNotBlank(scene.getServerId())) {
            ApiRequests.HomeRequests.deleteScene(scene.getServerId(), callback);
        }
    }

    public Scene getSceneById(int id) {
        return this.sceneDao.getScene(id);
    }

    /**
     * For each incoming scene, any stored scene with the same server id is deleted along with its
     * positions. Its colours then become positions pointing at the new scene. Types other than 2
     * are reset to 0 for picture scenes and 1 otherwise, and type 1 gets the colours background.
     * The scene is saved before its positions, and a null or empty list does nothing.
     */
    public void saveScenes(List<Scene> scenes) {
        if (!CollectionUtils.isEmpty(scenes)) {
            for (Scene scene : scenes) {
                Scene existingScene = this.sceneDao.getSceneByServerId(scene.getServerId());
                if (existingScene != null) {
                    deleteScenePositions(existingScene);
                    this.sceneDao.delete(existingScene);
                }
                List<Position> positions = new ArrayList<>();
                for (Color color : scene.getColors()) {
                    Position position = Scene.toPosition(color);
                    position.setScene(scene);
                    positions.add(position);
                }
                if (scene.getType() != 2) {
                    if (scene.isPictureScene()) {
                        scene.setType(0);
                    } else {
                        scene.setType(1);
                    }
                }
                if (scene.getType() == 1) {
                    scene.setImageRes(R.drawable.img_colors_bg);
                }
                this.sceneDao.save(scene);
                if (CollectionUtils.isNotEmpty(positions)) {
                    this.sceneDao.savePositions(positions);
                }
            }
        }
    }

    /**
     * Converts the positions into colours on the scene. It then creates the scene on the server
     * when it has no server id, or otherwise sends only the changed values plus the id.
     */
    public void updateScene(Scene scene, List<Position> positions, Callback<SceneRequest> callback) {
        List<Color> colors = new ArrayList<>();
        for (Position position : positions) {
            colors.add(Scene.toColor(position));
        }
        scene.setColors(colors);
        if (StringUtils.isBlank(scene.getServerId())) {
            ApiRequests.HomeRequests.createScene(scene, callback);
        } else {
            Map<String, Object> values = scene.getChangedValues();
            values.put("id", scene.getServerId());
            ApiRequests.HomeRequests.updateScene(values, callback);
        }
    }

    /**
     * Uploads the scene's image only when it already has a server id.
     */
    public void pushScene(Scene scene, Callback<SceneRequest> callback) {
        if (StringUtils.isNotBlank(scene.getServerId())) {
            ApiRequests.HomeRequests.uploadSceneImage(scene, callback);
        }
    }

    /**
     * Only custom scenes with a non-blank identifier send the new brightness; the local scene
     * object is not changed here.
     */
    public void updateBrightness(Scene scene, int brightness) {
        if (scene.isCustomScene()) {
            String sceneId = scene.getIdentifier();
            if (StringUtils.isNotBlank(sceneId)) {
                Map<String, Object> values = new HashMap<>();
                values.put("id", sceneId);
                values.put("brightness", brightness);
                ApiRequests.HomeRequests.updateScene(values, this.responseHandler);
            }
        }
    }

    /**
     * Counts down from the array length, so Music Beat is 12 and Sunrise is 1; an unknown name
     * gives 0.
     */
    public int getSceneOrder(String sceneName) {
        int arrayLength = this.sceneNames.length;
        int order = arrayLength;
        for (String sn : this.sceneNames) {
            if (sceneName.equals(sn)) {
                return order;
            }
            order--;
        }
        return order;
    }

    public Scene findScene(String idOrName) {
        if (StringUtils.isBlank(idOrName)) {
            return getFallbackScene();
        }
        // Strings longer than 3 characters are treated as server ids. Shorter ones must parse as
        // an int, or NumberFormatException is thrown. They are getSceneOrder numbers (1 to 12),
        // one above the getSceneAt index of the same scene.
        return idOrName.length() > 3 ? this.sceneDao.getSceneByServerId(idOrName) : getSceneAt(Integer.parseInt(idOrName) - 1);
    }

    /**
     * Reads sceneNames in reverse, so index 0 gives Sunrise and 11 gives Music Beat. Out-of-range
     * indexes give the fallback scene.
     */
    public Scene getSceneAt(int index) {
        int rectifiedIndex = (this.sceneNames.length - 1) - index;
        return rectifiedIndex < 0 || rectifiedIndex > this.sceneNames.length - 1 ? getFallbackScene() : this.sceneDao.getSceneByName(this.sceneNames[rectifiedIndex]);
    }

    /**
     * Index 1 maps to Welcome Home and is in range, so this never recurses further.
     */
    public Scene getFallbackScene() {
        return getSceneAt(1);
    }

    /**
     * Returns the Sunrise scene, whereas getFirstSceneName returns Music Beat.
     */
    public Scene getFirstScene() {
        return getSceneAt(0);
    }

    /**
     * Type isBolt2 always gets 0. Inside the window before the alarm, the result ramps from 0 to
     * 100 as the alarm nears, rounded to the nearest int. Otherwise the passed brightness is returned
     * unchanged.
     */
    public int computeSunriseBrightness(Sunrise sunrise, boolean isBolt2, int brightness) {
        if (isBolt2) {
            brightness = 0;
        } else if (sunrise != null && sunrise.isEnable()) {
            // Example: secondsLeft of a quarter of durationSeconds gives 75, and exactly
            // durationSeconds gives 0. At or after the alarm time, the passed brightness is kept.
            int secondsLeft = sunrise.getStartAlarmSeconds() - TimeUtils.secondsSinceMidnight();
            if (secondsLeft <= SunriseManager.durationSeconds && secondsLeft > 0) {
                brightness = Math.min(100, (int) ((SunriseManager.durationSeconds - secondsLeft) * 100.0f / SunriseManager.durationSeconds + 0.5f));
            }
        }
        return brightness;
    }

    public Scene findSceneByName(String name) {
        return sceneDao.getSceneByName(name);
    }

    /**
     * Presets come first and custom scenes after, each group keeping its order from getScenes,
     * which may also seed or rewrite the store.
     */
    public List<Scene> getOrderedScenes() {
        List<Scene> result = null;
        List<Scene> list = getScenes();
        if (list != null) {
            result = new ArrayList<>();
            Iterator<Scene> it = list.iterator();
            while (it.hasNext()) {
                Scene scene = it.next();
                if (!scene.isCustomScene()) {
                    result.add(scene);
                }
            }
            for (Scene scene2 : list) {
                if (scene2.isCustomScene()) {
                    result.add(scene2);
                }
            }
        }
        return result;
    }

    public boolean isLightShowScene(Scene scene) {
        // Custom scenes always give false; a preset name without JSON data throws
        // NullPointerException.
        return scene.isCustomScene() ? false : getSceneData(scene.getName()).isLightShow();
    }
}
