package unnamed;

import android.graphics.Bitmap;

/**
 * Here initDrawer returns a Bitmap, unlike the void versions elsewhere.
 */
public interface ImageCallback {
    void setImageSource(ScreenshotBundle screenshotBundle);

    Bitmap initDrawer();
    void setupTitles();
    void updateTitles();
}
