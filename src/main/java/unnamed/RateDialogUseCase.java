/*
 * Decides whether to show a rating prompt, using counters kept in shared preferences. run counts
 * opens until the user has rated. It posts a RatingAlertEvent once the count reaches five times
 * the popup rate, then resets the count. onRateAction raises that rate after a close, or marks
 * rating done after a success. markRateSuccessClosed re-arms the flag that run clears.
 */
package unnamed;

import com.squareup.otto.Bus;

public class RateDialogUseCase extends AsyncUseCase implements AsyncTask2 {

    private PreferencesManager prefs;
    private final Bus bus;

    public RateDialogUseCase(Bus bus, PreferencesManager manager) {
        this.bus = bus;
        prefs = manager;
    }

    @Override
    public void run() {

        // The flag defaults to true, so the very first run goes ahead. It is cleared on every run,
        // so a later run returns early unless markRateSuccessClosed set it again.
        boolean rateSuccessClose = prefs.getBooleanIn("shared_ref", "prefs_rate_success_close", true);
        prefs.putBooleanIn("shared_ref", "prefs_rate_success_close", false);

        if(!rateSuccessClose){
            return;
        }

        if (!prefs.getBooleanIn("shared_ref", "prefs_rate_done", false)) {
            //Not rated yet, count how often the app was opened
            int rate = prefs.getIntIn("shared_ref", "prefs_rate_popup_rate", 1);
            // With a rate of 2, for example after one close, the prompt is posted when times
            // reaches 10.
            int times = prefs.getIntIn("shared_ref", "prefs_rate_open_app_times", 0) + 1;

            prefs.putIntIn("shared_ref", "prefs_rate_open_app_times", times);

            //When user open application 5 time, and rate=1, then popup will be shown
            if (times >= 5 * rate) {
                //Show popup and reset open app times to 0
                prefs.putIntIn("shared_ref", "prefs_rate_open_app_times", 0);
                bus.post(new RatingAlertEvent());
            }
        }

    }

    /**
     * Runs in the background. Each CLOSE adds one to the rate, raising the threshold by five
     * opens, say from 5 to 10. SUCCESS makes run skip counting from then on.
     */
    public void onRateAction(final RateDialog.RateAction action) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case CLOSE:
                        //User closed the dialog -> increase the popup rate
                        int rate = prefs.getIntIn("shared_ref", "prefs_rate_popup_rate", 1);
                        rate++;
                        prefs.putIntIn("shared_ref", "prefs_rate_popup_rate", rate);
                        break;
                    case SUCCESS:
                        prefs.putBooleanIn("shared_ref", "prefs_rate_done", true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void markRateSuccessClosed(){
        prefs.putBooleanIn("shared_ref", "prefs_rate_success_close", true);
    }
}
