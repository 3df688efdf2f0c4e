package unnamed;

import android.graphics.Bitmap;

/**
 * A screen that sends feedback, as FeedbackPresenter drives it.
 */
public interface ImageCallback {
    void sendFeedbackEmail(ScreenshotBundle screenshotBundle);

    Bitmap takeScreenshot();
    void showFeedbackProgress();
    void hideFeedbackProgress();
}
