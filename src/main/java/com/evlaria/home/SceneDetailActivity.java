package com.evlaria.home;

/**
 * Detail of a scene, opened from a home scene card (request code 6, extras
 * "com.evlaria.home.sceneId" and "com.evlaria.home.roomId"). Its screen comes with the home
 * screen's scene jobs.
 */
public class SceneDetailActivity extends BaseActivity {
}
