/*
 * Shows a signal-strength check for one bolt, found by the address extra, and finishes with
 * RESULT_OK once the phone is close enough. onCreate starts the RssiPresenter. Readings arrive
 * over the app bus as RequestHolder events, and each goes to showRssi, which picks a signal icon
 * and queues or cancels message 1 on the handler. Message 1 stops the readings, plays the finish
 * animation and queues message 2, which returns the bolt address to the caller. Disconnect events
 * and read failures open a dialog that backs out.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.home.ui.widgets.BulbView;
import com.squareup.otto.Subscribe;

import unnamed.Alerts;
import unnamed.AppBus;
import unnamed.AppLogger;
import unnamed.BoltDeviceState2;
import unnamed.ConfirmDialog;
import unnamed.IndexedBoltDevice;
import unnamed.Refreshable;
import unnamed.RequestHolder;
import unnamed.RssiPresenter;
import unnamed.StringUtils;

public class RssiActivity extends BaseActivity implements Refreshable {
    private BulbView bulbView;
    private View checkingLayout;
    /**
     * Every strong reading queues a message 1, so case 1 first drops the others; the animation
     * then plays once, and message 2 finishes the activity 3000 ms later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    RssiActivity.this.handler.removeMessages(1);
                    RssiActivity.this.rssiMonitor.stopDeviceRssi();
                    RssiActivity.this.playFinishedAnimation();
                    RssiActivity.this.handler.sendEmptyMessageDelayed(2, 3000);
                    return;
                case 2:
                    RssiActivity.this.finishWithResult();
                    return;
                default:
                    return;
            }
        }
    };
    private TextView moveCloserText;
    private BoltDeviceState2 bolt;
    private TextView readyText;
    private ImageView signalIcon;
    private ImageView signalLine1;
    private ImageView signalLine2;
    private ImageView phoneIcon;
    private ImageView phoneBlueIcon;
    private View phoneLayout;
    private RssiPresenter rssiMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rssi);
        // Registration happens before the bolt lookup, so onDestroy's unregister has a matching
        // registration even when the activity finishes early.
        AppBus.INSTANCE.register(this);
        this.moveCloserText = (TextView) findViewById(R.id.move_closer_tv);
        this.readyText = (TextView) findViewById(R.id.we_are_ready_tv);
        this.signalIcon = (ImageView) findViewById(R.id.rssi_signal);
        this.bulbView = (BulbView) findViewById(R.id.rssi_bulb);
        this.checkingLayout = findViewById(R.id.rssi_checking_layout);
        this.signalLine1 = (ImageView) findViewById(R.id.rssi_line_1);
        this.signalLine2 = (ImageView) findViewById(R.id.rssi_line_2);
        this.phoneIcon = (ImageView) findViewById(R.id.rssi_phone);
        this.phoneBlueIcon = (ImageView) findViewById(R.id.rssi_phone_blue);
        this.phoneLayout = findViewById(R.id.rssi_phone_layout);
        String address = getIntent().getStringExtra("com.evlaria.home.bolt.address");
        this.bolt = appState.findBoltInfo(address);
        // Without a known bolt there is nothing to measure, and rssiMonitor stays null, which
        // onDestroy checks.
        if (this.bolt == null) {
            finish();
            return;
        }
        if (StringUtils.isNotBlank(this.bolt.getName())) {
            this.bulbView.setName(this.bolt.getName());
        }
        this.rssiMonitor = new RssiPresenter();
        this.rssiMonitor.setFailureView(this);
        this.rssiMonitor.startRssiMonitor();
        this.rssiMonitor.startDeviceRssi(this.bolt.getDevice());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppBus.INSTANCE.unregister(this);
        // Clearing pending messages keeps a queued animation or finish from running after destroy.
        this.handler.removeCallbacksAndMessages(null);
        if (this.rssiMonitor != null) {
            this.rssiMonitor.stopRssiMonitor();
        }
    }

    public void showRssi(int rssi) {
        // Only a strong signal schedules the finish step
        if (rssi < -104) {
            this.signalIcon.setImageResource(R.drawable.ic_signal_weak);
            this.handler.removeMessages(1);
        } else if (rssi < -94) {
            this.signalIcon.setImageResource(R.drawable.ic_signal_normal);
            this.handler.removeMessages(1);
        } else {
            this.signalIcon.setImageResource(R.drawable.ic_signal_strong);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(1), 3000);
        }
    }

    @Override
    public void onRssiReadFailed() {
        showDisconnectDialog();
    }

    protected void showDisconnectDialog() {
        Alerts.showConfirmDialog(this, R.string.alert_oops, R.string.alert_ok, R.string.alert_oad_fail_disconnect, new ConfirmDialog.ButtonCallback() {
            @Override
            public void onPositive(ConfirmDialog dialog) {
                RssiActivity.this.onBackPressed();
            }
        });
    }

    @Subscribe
    public void handleWhenBoltDisConnected(IndexedBoltDevice device) {
        // Only a disconnect (0) of this screen's own bolt, matched by address, shows the dialog.
        if (device.getIndex() == 0 && this.bolt != null && this.bolt.getAddress().equals(device.getDevice().getAddress())) {
            showDisconnectDialog();
        }
    }

    @Subscribe
    public void handleReadRssi(RequestHolder requestHolder) {
        // The reading is taken from the request's sequence value.
        showRssi(requestHolder.getRequest().getSequence());
    }

    private void playFinishedAnimation() {
        AppLogger.debug("debug_other", "play finished animation");
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade);
        this.bulbView.startAnimation(fadeIn);
        this.signalLine1.startAnimation(fadeIn);
        this.signalLine2.startAnimation(fadeIn);
        this.signalIcon.startAnimation(fadeIn);
        // Moves the phone half the vertical gap toward the checking layout. With the checking
        // layout at y=300 and the phone at y=900, the gap is -600, so the phone moves up 300 px,
        // and fillAfter keeps it there.
        Animation slideUpPhoneAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, (this.checkingLayout.getY() - this.phoneLayout.getY()) / 2.0f);
        slideUpPhoneAnim.setDuration(1000);
        slideUpPhoneAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        slideUpPhoneAnim.setFillAfter(true);
        this.phoneLayout.startAnimation(slideUpPhoneAnim);
        // The gray phone fades out while the blue phone fades in over the same 1000 ms, so the two
        // crossfade.
        Animation phoneGrayAnim = new AlphaAnimation(1.0f, 0.0f);
        phoneGrayAnim.setDuration(1000);
        phoneGrayAnim.setFillAfter(true);
        this.phoneIcon.startAnimation(phoneGrayAnim);
        Animation phoneFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        phoneFadeInAnim.setDuration(1000);
        phoneFadeInAnim.setFillAfter(true);
        phoneFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the blue phone is fully shown, the move-closer prompt is swapped for the
                // ready text.
                RssiActivity.this.phoneBlueIcon.setVisibility(View.VISIBLE);
                RssiActivity.this.moveCloserText.setVisibility(View.INVISIBLE);
                RssiActivity.this.readyText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.phoneBlueIcon.startAnimation(phoneFadeInAnim);
    }

    protected void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("com.evlaria.home.bolt.address", this.bolt.getAddress());
        // -1 is Activity.RESULT_OK, and the address tells the caller which bolt passed the check.
        setResult(-1, data);
        finish();
    }
}
