/*
 * Password-reset screen that takes an email address and asks the server to send a reset mail.
 * Submitting through the keyboard's Go action or the Next button lowercases and validates the
 * text, sends the request and shows a progress message. The success callback hides the message,
 * moves the host activity to step 1 and logs an analytics event; the error callback shows a dialog
 * instead. The typed email is stored in preferences under sign_in_email through the inherited
 * saveState and restoreState hooks, and every edit re-checks whether Next is enabled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evlaria.home.BaseActivity;
import com.evlaria.home.R;
import com.evlaria.home.ResetPasswordActivity;

import java.util.Locale;

public class ResetPasswordFragment extends BaseFragment {
    private EditText emailField;
    private TextView nextButton;
    private String email;

    public static ResetPasswordFragment newInstance(String email) {
        ResetPasswordFragment f = new ResetPasswordFragment();
        f.email = email;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_reset_password_layout, null, false);
        emailField = (EditText) view.findViewById(R.id.email);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action from the email field is consumed; other actions return false
                // and get default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (v.getId() == R.id.email) {
                        handled = true;
                        submit();
                    }
                }
                return handled;
            }
        });
        emailField.addTextChangedListener(emailWatcher);

        nextButton = (TextView) view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // A restored bundle replaces the email given to newInstance.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("sign_in_email");
        }

        return view;
    }

    @Override
    public void onResume() {
        if (emailField.requestFocus()) {
            ((BaseActivity) getActivity()).showKeyboard();
        }

        // super.onResume runs last, so BaseFragment's restoreState then replaces this text with
        // the stored preference value, or with an empty string when none is stored.
        emailField.setText(email);
        if (email != null) {
            emailField.setSelection(email.length());
        }

        updateNextButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Next is left enabled while paused, whatever the text; onResume recomputes it.
        setNextEnabled(true);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void submit() {
        // Lowercased with the root locale before validation and sending. The Next button checks
        // the raw text instead.
        String email = emailField.getText().toString().toLowerCase(Locale.ROOT);
        // Invalid input only marks the field with an error and refocuses it; no request is sent.
        if (InputValidator.isValidEmail(email)) {
            ApiRequests.accounts.sendResetPasswordMail(email, responseListener);
            // The progress message stays until one of responseListener's callbacks hides it.
            showLoading();
        } else {
            emailField.setError(getString(R.string.error_invalid_email));
            emailField.requestFocus();
        }
    }

    /**
     * Requires the host activity to be a ResetPasswordActivity.
     */
    protected void goToStep() {
        ((ResetPasswordActivity) getActivity()).setStep(1);
    }

    protected void updateNextButton() {
        // Does nothing until onCreateView has bound the field.
        if (emailField != null) {
            setNextEnabled(InputValidator.isValidEmail(emailField.getText().toString()));
        }
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    public void saveState() {
        // Stores the raw field text, not the lowercased form that submit sends.
        String email = emailField.getText().toString();
        PreferencesManager.getInstance().putString("sign_in_email", email);
    }

    @Override
    public void restoreState() {
        // Returns an empty string when nothing is stored; the cursor is then moved to the end and
        // Next is re-evaluated.
        String email = PreferencesManager.getInstance().getString("sign_in_email", "");
        emailField.setText(email);
        AndroidUtils.moveCursorToEnd(emailField);
        updateNextButton();
    }

    private Callback<SendResetPasswordMailRequest> responseListener = new Callback<SendResetPasswordMailRequest>() {

        @Override
        public void onResponse(SendResetPasswordMailRequest response) {
            // Success hides the progress message and advances the activity to step 1, then logs
            // the same event name to both analytics services.
            hideLoading();
            goToStep();
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_reset_password");
            FlurryEventManager.getInstance().logEvent("m_home_event_reset_password");
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The raw error goes to the log; the user sees the friendly message in an alert.
            Log.w("ResetPasswordActivity", AndroidUtils.getErrorMessage(error));
            hideLoading();
            Alerts.showMessageDialog(
                    ResetPasswordFragment.this.getActivity(),
                    R.string.alert_oops,
                    AndroidUtils.getFriendlyErrorMessage(error));
        }
    };

    TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change, including the setText calls in onResume and restoreState,
            // keeping Next in step with the text.
            updateNextButton();
        }
    };
}
