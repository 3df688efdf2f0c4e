/*
 * The sign-in screen reuses the whole sign-up form and its validation, changing only the button
 * label, showing the forgot-password link and hiding the link back to sign-in. Overriding register
 * replaces the signup request with a login request. On success it follows the same path as sign-up
 * (store the token, log the user in, set analytics ids, open home) but logs no onboarding event.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.evlaria.home.models.User;

import unnamed.ApiError;
import unnamed.ApiRequests;
import unnamed.RequestManager;
import unnamed.AwsAnalyticsManager;
import unnamed.Callback;
import unnamed.FlurryEventManager;
import unnamed.LoginRequest;

public class SignInActivity extends SignUpActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signUpButton.setText(R.string.action_sign_in);
        forgotPasswordText.setVisibility(View.VISIBLE);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
                FlurryEventManager.getInstance().logEvent("m_home_forgot_password");
                AwsAnalyticsManager.getInstance().logEvent("m_home_forgot_password");
            }
        });
        // The parent makes this link visible; it is hidden here because this already is the
        // sign-in screen.
        signInWithEvlariaText.setVisibility(View.GONE);
    }

    @Override
    protected void register(String password) {
        // Called by attemptSignUp only after both fields pass validation; email has already been
        // set from the field there.
        ApiRequests.client.login(email, password, signInListener);
    }

    private Callback<LoginRequest> signInListener = new Callback<LoginRequest>() {
        @Override
        public void onResponse(LoginRequest response) {
            // Status 1000 is treated as success. Any other code keeps the user on the form with
            // the server's message.
            if (response.status.getCode() == 1000) {
                RequestManager.getInstance().setAuthToken(response.authToken);
                User.login(email, response.authToken);
                FlurryEventManager.getInstance().setUserId(email);
                AwsAnalyticsManager.getInstance().setUserId(email);
                openHome();
            } else {
                showProgress(false);
                showError(response.status.getMessage());
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            showProgress(false);
            // The cast assumes every error delivered here is an ApiError. With no errorMessage,
            // only the progress is hidden and no text is shown.
            ApiError errorMessage = (ApiError) error;
            if (errorMessage.errorMessage != null) {
                // Code 2501 gets the app's own incorrect email/password string; every other code
                // shows the server message.
                if (errorMessage.errorMessage.getCode() == 2501) {
                    showError(getString(R.string.alert_incorrect_email_password));
                } else {
                    showError(errorMessage.errorMessage.getMessage());
                }
            }
        }
    };
}
