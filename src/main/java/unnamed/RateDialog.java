package unnamed;

import android.content.Context;

import com.evlaria.home.R;

/**
 * Asks the user to rate the app, when RateDialogUseCase finds the prompt due. Rating opens the
 * store page and stops further prompts (SUCCESS); declining lets the prompt come back later
 * (CLOSE).
 */
public class RateDialog {

    public enum RateAction {
        CLOSE,
        SUCCESS
    }

    public interface Callback {
        void onRateAction(RateAction action);
    }

    private static final String STORE_URL = "http://redirect.example/homegoogleplay";

    public static void show(final Context context, final Callback callback) {
        Alerts.showAlertDialog(context, R.string.rate_app_message, R.string.rate_app_now, R.string.alert_not_now,
                new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onPositive(ConfirmDialog dialog) {
                        super.onPositive(dialog);
                        callback.onRateAction(RateAction.SUCCESS);
                        AndroidUtils.openUrl(context, STORE_URL);
                    }

                    @Override
                    public void onNegative(ConfirmDialog dialog) {
                        super.onNegative(dialog);
                        callback.onRateAction(RateAction.CLOSE);
                    }
                });
    }
}
