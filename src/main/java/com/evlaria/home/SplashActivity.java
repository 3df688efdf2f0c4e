package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import unnamed.BulbRemovePresenter;
import unnamed.LoadCallback;

/**
 * Full-screen splash. After one second it hands the load code to the presenter, which calls back
 * showIntro (first run of this version: intro) or showHome (home).
 */
public class SplashActivity extends BaseActivity implements LoadCallback {

    private BulbRemovePresenter splashHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content view is set, or the platform rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        splashHelper = new BulbRemovePresenter(this);
        splashHelper.register();
        // 1000 ms delay before the presenter is asked to decide.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashHelper.checkAppUpgrade(getCurrentVersionCode());
            }
        }, 1000);
    }

    @Override
    public void showIntro() {
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }

    @Override
    public void showHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public int getCurrentVersionCode() {
        // Fixed code handed to checkAppUpgrade.
        return 33;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the presenter started in onCreate.
        splashHelper.unregister();
    }
}
