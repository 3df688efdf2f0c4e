/*
 * Builds scene requests under home/scene, one factory per action. Gson fills id and scene_list
 * from the reply, and copyFrom copies them. The scene field is set by the caller and is never
 * parsed.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.models.Scene;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SceneRequest extends BaseRequest<SceneRequest> {
    @Expose
    @SerializedName("id")
    public String sceneId;

    @Expose
    @SerializedName("scene_list")
    public List<Scene> sceneList;

    /**
     * Not exposed to Gson and not copied in copyFrom, so it keeps the Scene the caller attached.
     */
    public Scene scene;

    public SceneRequest(JSONObject obj, String fragment, Properties params, final Callback<SceneRequest> callback) {
        super(obj, fragment, params, callback);
    }

    public static SceneRequest create(JSONObject obj, Callback<SceneRequest> callback) {
        SceneRequest req = new SceneRequest(obj, "home/scene/create", null, callback);
        return req;
    }

    public static SceneRequest uploadImage(JSONObject obj, Callback<SceneRequest> callback) {
        SceneRequest req = new SceneRequest(obj, "home/scene/upload_image", null, callback);
        // Uses method code 1, as delete does; create, update and list keep the method BaseRequest
        // sets.
        req.setMethod(1);
        return req;
    }

    public static SceneRequest update(JSONObject obj, Callback<SceneRequest> callback) {
        SceneRequest req = new SceneRequest(obj, "home/scene/update", null, callback);
        return req;
    }

    public static SceneRequest delete(JSONObject obj, Callback<SceneRequest> callback) {
        SceneRequest req = new SceneRequest(obj, "home/scene/delete", null, callback);
        req.setMethod(1);
        return req;
    }

    public static SceneRequest list(Callback<SceneRequest> callback) {
        SceneRequest req = new SceneRequest(null, "home/scene/list", null, callback);
        return req;
    }

    @Override
    protected void copyFrom(Object o) {
        SceneRequest other = (SceneRequest) o;
        this.sceneList = other.sceneList;
        this.sceneId = other.sceneId;
    }
}
