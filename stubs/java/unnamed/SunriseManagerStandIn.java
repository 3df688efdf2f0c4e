// Stand-in written by the data branch so it builds on its own (SceneManager reads this one field,
// and the real SunriseManager needs the whole app); delete this file once the real one compiles.
package unnamed;

class SunriseManager {
    static int durationSeconds = 1800;
}
