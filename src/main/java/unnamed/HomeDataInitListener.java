/*
 * Extends AsyncTask2 with two switches, default scene and remote loading.
 */
package unnamed;

public interface HomeDataInitListener extends AsyncTask2{

    void setUseDefaultScene(boolean useDefaultScene);

    void setLoadRemote(boolean loadRemote);
}
