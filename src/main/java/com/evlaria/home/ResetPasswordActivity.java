/*
 * Runs a four-step password reset in one container, with one fragment per step: 0 asks for the
 * email, 1 says the email was sent, 2 takes the new password, 3 reports completion. onCreate
 * copies a reset link's email and token into preferences. onResume restores the saved step, jumps
 * to step 2 whenever a token is stored, and shows that step. The step is kept in preferences
 * rather than the bundle, and is written on every showStep, pause and state save, so it outlasts
 * the activity.
 */
package com.evlaria.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import unnamed.BaseFragment;
import unnamed.EmailSentFragment;
import unnamed.PreferencesManager;
import unnamed.ResetDoneFragment;
import unnamed.ResetPasswordFragment;
import unnamed.RetypePasswordFragment;

public class ResetPasswordActivity extends BaseActivity {
    private BaseFragment currentFragment;
    private PreferencesManager preferences;
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        this.preferences = PreferencesManager.getInstance();
        setupToolbar();
        Uri data = getIntent().getData();
        // Only a link whose host is app_reset_password counts, and both token and email must be
        // non-empty before either is stored.
        if (data != null && data.getHost().equals("app_reset_password")) {
            String token = data.getQueryParameter("token");
            String email = data.getQueryParameter("email");
            if (!(TextUtils.isEmpty(token) || TextUtils.isEmpty(email))) {
                this.preferences.putString("change_password_email", email);
                this.preferences.putString("change_password_token", token);
            }
        }
    }

    private void setupToolbar() {
        getSupportActionBar().setTitle(R.string.reset_password);
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordActivity.this.handleBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreStep();
        // A stored token overrides whatever step was restored, so opening a reset link always
        // lands on the new-password step.
        if (hasChangePasswordToken()) {
            this.step = 2;
        }
        showStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveStep();
    }

    /**
     * Builds a new fragment on every call, and steps outside 0 to 3 give null. Step 0 is prefilled
     * from reset_password_email; step 2 gets the link's email and token.
     */
    public BaseFragment createStepFragment(int step) {
        BaseFragment fragment = null;
        switch (step) {
            case 0:
                return ResetPasswordFragment.newInstance(this.preferences.getString("reset_password_email", ""));
            case 1:
                return EmailSentFragment.newInstance();
            case 2:
                return RetypePasswordFragment.newInstance(this.preferences.getString("change_password_email", ""), this.preferences.getString("change_password_token", ""));
            case 3:
                return ResetDoneFragment.newInstance();
            default:
                return fragment;
        }
    }

    /**
     * Stored as a decimal string, the form Integer.parseInt in restoreStep reads back.
     */
    public void saveStep() {
        this.preferences.putString("reset_password_step", String.valueOf(this.step));
    }

    public void restoreStep() {
        // On first run nothing is saved, so the default "0" starts the flow at step 0.
        this.step = Integer.parseInt(this.preferences.getString("reset_password_step", "0"));
    }

    public void setStep(int step) {
        this.step = step;
        showStep();
    }

    public void resetStepAndFinish() {
        this.step = 0;
        // The step is not written here, but finish() leads to onPause, whose saveStep stores 0, so
        // the next launch starts over unless a token is still stored.
        finish();
    }

    private boolean hasChangePasswordToken() {
        return !TextUtils.isEmpty(this.preferences.getString("change_password_token", ""));
    }

    private void showStep() {
        this.currentFragment = createStepFragment(this.step);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag carries the step, e.g. Fragment-2 for the new-password screen, and replace drops
        // the previous step's fragment.
        ft.replace(R.id.container, this.currentFragment, "Fragment-" + String.valueOf(this.step));
        ft.commit();
        saveStep();
        updateToolbarVisibility();
    }

    public void handleBack() {
        // showStep sets currentFragment, and onResume runs showStep before the toolbar can be
        // tapped.
        this.currentFragment.reset();
        resetStepAndFinish();
    }

    public void updateToolbarVisibility() {
        // Only the first step shows the toolbar
        switch (this.step) {
            case 0:
                getToolbar().setVisibility(View.VISIBLE);
                return;
            case 1:
                getToolbar().setVisibility(View.INVISIBLE);
                return;
            case 2:
                getToolbar().setVisibility(View.INVISIBLE);
                return;
            case 3:
                getToolbar().setVisibility(View.INVISIBLE);
                return;
            default:
                return;
        }
    }
}
