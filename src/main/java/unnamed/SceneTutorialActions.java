/*
 * Check-and-mark operations for the per-scene light-show and music-beat tutorials.
 */
package unnamed;

import com.evlaria.home.models.Scene;

public interface SceneTutorialActions {

    void checkLightShowTutorial(Scene scene);

    void markLightShowTutorialShown(Scene scene);

    void checkMusicBeatTutorial(Scene scene);

    void markMusicBeatTutorialShown(Scene scene);
}
