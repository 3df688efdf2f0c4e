package unnamed;

import com.squareup.otto.Subscribe;

public class TutorialPresenter extends BusSubscriber {
    private Dismissable view;
    private TutorialCompleter tutorialCheck;

    public TutorialPresenter(Dismissable view) {
        this.view = view;
        tutorialCheck = new TutorialColorUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
    }

    /**
     * Starts operation to see if tutorial has been shown before or not.
     */
    public void checkTutorial() {

        if (tutorialCheck != null) {
            tutorialCheck.execute();
        }
    }

    /**
     * Mark as shown.
     *
     * @param payload
     */
    @Subscribe
    public void handleTutorialCheckingEvent(TutorialCheckingEvent payload) {
        // Any check result dismisses the view and marks the tutorial shown; the event's content is
        // not read.
        view.dismiss();
        tutorialCheck.markShown();
    }
}
