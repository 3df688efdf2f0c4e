package unnamed;

import android.graphics.Bitmap;

import com.squareup.otto.Subscribe;

public class FeedbackPresenter extends BusSubscriber {

    private ImageCallback view;

    public FeedbackPresenter(ImageCallback view) {
        this.view = view;
    }

    /**
     * Sends feedback asynchronously whether screenshot is included or no.
     *
     * @param screenShot whether user sent a screenshot or not
     */
    public void submitFeedback(boolean screenShot) {
        // showFeedbackProgress runs before the save. hideFeedbackProgress runs when the result arrives.
        view.showFeedbackProgress();

        // Without a screenshot, null is passed to saveScreenshot.
        Bitmap screenshotImage = null;
        if (screenShot) {
            screenshotImage = view.takeScreenshot();
        }

        SaveScreenshotUseCase task = new SaveScreenshotUseCase(AppBus.INSTANCE);
        task.saveScreenshot(screenshotImage);
    }

    @Subscribe
    public void handleGetFeedbackDataFinish(ScreenshotBundle payload) {
        view.hideFeedbackProgress();
        view.sendFeedbackEmail(payload);
    }

}
