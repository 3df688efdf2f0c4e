package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Reached from bulb search (confirm or skip) and from the intro. Offers account creation or
 * sign-in; both screens open HomeActivity once the account is ready.
 */
public class OnBoardingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        findViewById(R.id.onboarding_sign_up).setOnClickListener(this);
        findViewById(R.id.onboarding_sign_in).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.onboarding_sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.onboarding_sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                break;
            default:
                break;
        }
    }
}
