/*
 * Tracks, per scene id, whether two tutorials have been shown, using boolean flags in the
 * "shared_ref" preference group. Each method does its work in the background. The light-show check
 * posts a SceneEvent only while its flag is unset. The music-beat check always posts a SceneEntry
 * that says whether the tutorial is still needed. The mark methods set the matching flag to true.
 */
package unnamed;

import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

public class SceneTutorialUseCase2 extends AsyncUseCase implements SceneTutorialActions {

    private PreferencesManager prefs;
    private Bus bus;

    public SceneTutorialUseCase2(Bus bus, PreferencesManager prefs) {
        this.bus = bus;
        this.prefs = prefs;
    }

    @Override
    public void checkLightShowTutorial(final Scene scene) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The key is the prefix plus the scene id, so each scene keeps its own flag, and a
                // flag never written reads as not shown.
                boolean needsShow = !prefs.getBooleanIn("shared_ref", "light_show_tutorial_prefix_" + scene.getId(), false);
                if (needsShow) {
                    bus.post(new SceneEvent(scene));
                }
            }
        });
    }

    @Override
    public void markLightShowTutorialShown(final Scene scene) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                prefs.putBooleanIn("shared_ref", "light_show_tutorial_prefix_" + scene.getId(), true);
            }
        });
    }

    @Override
    public void checkMusicBeatTutorial(final Scene scene) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean needsShow = !prefs.getBooleanIn("shared_ref", "music_beat_stop_tutorial_" + scene.getId(), false);
                // Posted in both cases, unlike the light-show check, so a subscriber always
                // receives an answer.
                bus.post(new SceneEntry(scene, needsShow));
            }
        });
    }

    @Override
    public void markMusicBeatTutorialShown(final Scene scene) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                prefs.putBooleanIn("shared_ref", "music_beat_stop_tutorial_" + scene.getId(), true);
            }
        });
    }
}
