/*
 * Deletes a scene locally, tells the UI and then asks the server to follow. The analytics event is
 * chosen from the scene as passed in. The scene is then reloaded by id and deleted from the store,
 * and DeleteCustomSceneEvent is posted before the remote call, so the UI never waits on the
 * network. The remote call's callback only logs success or failure.
 */
package unnamed;

import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

public class DeleteSceneUseCase extends AsyncUseCase {
    private Bus bus;
    private Scene scene;
    private SceneManager sceneRepository;

    public DeleteSceneUseCase(Scene scene, Bus bus, SceneManager sceneRepository) {
        this.scene = scene;
        this.bus = bus;
        this.sceneRepository = sceneRepository;
    }

    @Override
    public void run() {
        trackDeleteEvent();

        // Reloads the stored copy so the delete and the remote call use saved data rather than the
        // caller's object.
        scene = sceneRepository.getSceneById(scene.getId());

        sceneRepository.deleteScene(scene);

        bus.post(new DeleteCustomSceneEvent());

        // Runs after the local delete and the event, and uses the reloaded scene.
        sceneRepository.fetchScene(scene, deleteSceneCallback);
    }

    private void trackDeleteEvent() {
        // Type 1 logs the color-scene event name to both analytics services. Any other type logs
        // the picture-scene one.
        if (scene.getType() == 1) {
            FlurryEventManager.getInstance().logEvent("m_home_event_delete_color_scene");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_delete_color_scene");
        } else {
            FlurryEventManager.getInstance().logEvent("m_home_event_delete_picture_scene");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_delete_picture_scene");
        }
    }

    Callback<SceneRequest> deleteSceneCallback = new Callback<SceneRequest>() {
        @Override
        public void onResponse(SceneRequest sceneRequest) {
            handleResponse(sceneRequest);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("DeleteCustomScene", String.format("delete scene fail, reason:%s", AndroidUtils.getErrorMessage(error)));
        }

        public void handleResponse(SceneRequest sceneRequest) {
            Log.d("DeleteCustomScene", "delete scene from remote success!");
        }
    };
}
