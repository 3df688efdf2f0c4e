/*
 * An email and password sign-up form: both inputs are validated, a progress view replaces the
 * form, and the request is sent through the protected register hook, which SignInActivity
 * overrides to log in instead. A success response stores the auth token, logs the user in, tags
 * both analytics managers with the email and opens home in a new task. A failure restores the form
 * and shows the message. The typed email is saved to preferences when the activity pauses or saves
 * its state and is restored on each resume.
 */
package com.evlaria.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evlaria.home.models.User;

import unnamed.ApiError;
import unnamed.ApiRequests;
import unnamed.AndroidUtils;
import unnamed.RequestManager;
import unnamed.AwsAnalyticsManager;
import unnamed.Callback;
import unnamed.FlurryEventManager;
import unnamed.InputValidator;
import unnamed.PreferencesManager;
import unnamed.SignupRequest;

public class SignUpActivity extends BaseActivity {

    protected AutoCompleteTextView emailField;
    private EditText passwordField;
    private View progressView;
    private View formView;
    private TextView errorText;
    private CheckBox showPasswordCheck;

    protected Button signUpButton;
    /**
     * Set from the field in attemptSignUp and read later by the response callbacks, so it holds
     * the value that passed validation.
     */
    protected String email;
    protected TextView signInWithEvlariaText;
    protected TextView forgotPasswordText;

    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        final Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailLayout = (TextInputLayout)findViewById(R.id.login_til_name);
        passwordLayout = (TextInputLayout)findViewById(R.id.login_til_password);
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        // The error is cleared only when the text really changed. For example, restoreEmail
        // setting the same text again on resume leaves a shown error in place.
        emailField.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText;
            private CharSequence currentText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!currentText.equals(previousText)) {
                    emailLayout.setError(null);
                }
            }
        });

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the layout's custom sign-up action id or on Enter (IME_NULL); any
                // other action falls through to the default handling.
                if (id == R.id.sign_up || id == EditorInfo.IME_NULL) {
                    attemptSignUp();
                    return true;
                }

                return false;
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            private CharSequence previousText;
            private CharSequence currentText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!currentText.equals(previousText)) {
                    passwordLayout.setError(null);
                }
            }
        });
        // Tapping the password field clears the errors on both fields.
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailLayout.setError(null);
                passwordLayout.setError(null);
            }
        });
        showPasswordCheck = (CheckBox) findViewById(R.id.btn_show_pwd);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text and unchecked masks it. Either way the
                // cursor is put back at the end of the text.
                if(b){
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordField.setSelection(passwordField.getText().length());
                    showPasswordCheck.setText(R.string.password_show);
                }else{
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordField.setSelection(passwordField.getText().length());
                    showPasswordCheck.setText(R.string.password_hide);
                }
            }
        });

        signUpButton = (Button) findViewById(R.id.email_sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

        errorText = (TextView) findViewById(R.id.error_message_tv);
        formView = findViewById(R.id.sign_up_form);
        progressView = findViewById(R.id.progress);
        progressView.setBackgroundColor(AndroidUtils.whiteColor);

        forgotPasswordText = (TextView) findViewById(R.id.forgot_password_tv);
        signInWithEvlariaText = (TextView) findViewById(R.id.sign_in_with_evlaria);
        // Visible by default; the sign-in subclass hides it.
        signInWithEvlariaText.setVisibility(View.VISIBLE);
        signInWithEvlariaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignUpActivity.this, SignInActivity.class));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved both here and in onPause, so the email survives leaving the screen and recreation.
        saveEmail();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveEmail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and overwrites the field with the saved value. The key is shared
        // with the sign-in subclass, so an email typed on one screen is prefilled on the other.
        restoreEmail();
    }

    /**
     * Both checks always run so both errors can appear at once. When both fail, focus goes to the
     * password field because its assignment comes last. Only when both pass are the keyboard
     * hidden, the progress shown and the request sent.
     */
    public void attemptSignUp() {

        email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (!InputValidator.isValidEmail(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (!InputValidator.isValidPassword(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }


        if (cancel) {
            focusView.requestFocus();
        } else {
            AndroidUtils.hideKeyboard(this);
            showProgress(true);
            register(password);
        }
    }

    /**
     * The overridable request step; subclasses send a different request with the same email and
     * password.
     */
    protected void register(String password) {
        ApiRequests.client.signup(email, password, signUpListener);
    }

    /**
     * Shows the error below the form; nothing here hides it again, so it stays until replaced by
     * the next error.
     */
    protected void showError(String error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
    }

    private Callback<SignupRequest> signUpListener = new Callback<SignupRequest>() {
        @Override
        public void onResponse(SignupRequest response) {
            // Status 1000 is success; anything else restores the form and shows the status
            // message.
            if (response.status.getCode() == 1000) {
                RequestManager.getInstance().setAuthToken(response.authToken);
                User.login(email, response.authToken);
                FlurryEventManager.getInstance().setUserId(email);
                FlurryEventManager.getInstance().logEvent("m_home_event_onboard_new_account_manual");
                AwsAnalyticsManager.getInstance().setUserId(email);
                AwsAnalyticsManager.getInstance().logEvent("m_home_event_onboard_new_account_manual");
                openHome();
            } else {
                showProgress(false);
                showError(response.status.getMessage());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The form is restored before the error is shown; the cast assumes the failure is an
            // ApiError.
            showProgress(false);
            ApiError errorMessage = (ApiError) error;
            showError(errorMessage.errorMessage.getMessage());
        }
    };

    /**
     * Clears the task so back cannot return to the sign-up flow, and marks the intent so home
     * knows it came from sign-in.
     */
    protected void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra("com.evlaria.home.fromSignIn", true);
        startActivity(intent);
        finish();
    }

    /**
     * Visibility is set at once and set again when each fade ends, so the final state holds even
     * if the animation is cut short. Each call attaches a new end listener, replacing the previous
     * one on that view's animator.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void saveEmail() {
        String email = emailField.getText().toString();
        // The same preferences key is used by both sign-up and sign-in.
        PreferencesManager.getInstance().putString("sign_in_email", email);
    }

    private void restoreEmail() {
        // Defaults to an empty string when nothing has been saved, then places the cursor at the
        // end of the text.
        String savedEmail = PreferencesManager.getInstance().getString("sign_in_email", "");
        emailField.setText(savedEmail);
        AndroidUtils.moveCursorToEnd(emailField);
    }
}
