package unnamed;

import android.os.Environment;

import java.io.File;

public class EvlariaFiles {

    public static File getAppDir() {
        File rootDir;
        // With external storage removed, the system root directory is returned and nothing is
        // created. Otherwise evlaria_home is made on external storage if absent.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            rootDir = Environment.getRootDirectory();
        } else {
            File sdDir = Environment.getExternalStorageDirectory();
            rootDir = new File(sdDir.getAbsolutePath() + File.separator + "evlaria_home");
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
        }
        return rootDir;
    }
}
