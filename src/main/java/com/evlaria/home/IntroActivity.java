package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First-run intro, shown by SplashActivity. It leads a new user on to bulb search, or past it to
 * onboarding (sign up or sign in).
 */
public class IntroActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_find_bulbs).setOnClickListener(this);
        findViewById(R.id.intro_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.intro_find_bulbs:
                startActivity(new Intent(this, BulbSearchingActivity.class));
                finish();
                break;
            case R.id.intro_skip:
                startActivity(new Intent(this, OnBoardingActivity.class));
                finish();
                break;
            default:
                break;
        }
    }
}
