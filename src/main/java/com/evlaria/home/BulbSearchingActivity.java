/*
 * Runs the first-run bulb search. The user starts a manual scan on the shared appState, and
 * devices reported with index 4 in IndexedBoltDevice events appear as BulbView tiles under a
 * found-count text. Events arrive on AppBus, which is registered in onCreate and unregistered in
 * onDestroy. A DeviceRequestMaps event ends a scan round and decides whether to offer try again,
 * and IndexHolder events from the version check may prompt an update. The searching flag keeps
 * scans from overlapping. stopSearching ends a running scan before confirm opens
 * OnBoardingActivity, and again when the activity is destroyed.
 */
package com.evlaria.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.ui.widgets.BulbView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

import unnamed.Alerts;
import unnamed.AndroidUtils;
import unnamed.AppBus;
import unnamed.AwsAnalyticsManager;
import unnamed.BoltDeviceState2;
import unnamed.BulbManager;
import unnamed.ConfirmDialog;
import unnamed.DeviceRequestMaps;
import unnamed.FlurryEventManager;
import unnamed.IndexHolder;
import unnamed.IndexedBoltDevice;
import unnamed.SceneHelper;
import unnamed.VersionChecker;

public class BulbSearchingActivity extends BaseActivity {

    /**
     * Number of tiles added by addBulbView; it picks the singular or plural found text.
     */
    private int bulbCount = 0;
    /**
     * Devices already shown, keyed by address, so repeated events for one bulb add a single tile.
     * Nothing clears it, so tiles stay across rescans.
     */
    private Map<String, BoltDevice> connectedDevices = new HashMap<>();

    /* Views */
    private SceneHelper sceneHelper;
    private View searchingIndicator;
    private View productGuide;
    private TextView startButton;
    private TextView skipButton;
    private TextView buyBoltLink;
    private TextView numBulbsText;
    private ViewGroup actionBlock;
    private TextView tryAgainButton;
    private ViewGroup skipTryAgainBlock;
    private FlowLayout bulbsConnectedBlock;

    /* Others */
    private boolean searching;
    /**
     * One listener serves all six clickable views set in setClickListeners, dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.start:
                    // Scanning starts only when the Bluetooth check passes; otherwise the views
                    // stay unchanged.
                    if (AndroidUtils.checkBluetoothEnabled(BulbSearchingActivity.this)) {
                        startSearching();
                        startButton.setVisibility(View.GONE);
                        searchingIndicator.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.skip:
                    openOnboarding();
                    break;
                case R.id.try_again:
                    if (AndroidUtils.checkBluetoothEnabled(BulbSearchingActivity.this)) {
                        startSearching();
                        searchingIndicator.setVisibility(View.VISIBLE);
                        skipTryAgainBlock.setVisibility(View.GONE);
                        FlurryEventManager.getInstance().logEvent("m_home_event_intro_rescan");
                        AwsAnalyticsManager.getInstance().logEvent("m_home_event_intro_rescan");
                    }
                    break;
                case R.id.confirm:
                    // Logs the number of connected devices at the moment of confirming, then stops
                    // any scan before leaving.
                    FlurryEventManager.getInstance().logEventWithAttribute("m_home_intro_found_bulbs", "bulbsFound",
                      String.valueOf(appState.getConnectedDevices().length));
                    AwsAnalyticsManager.getInstance().logEventWithAttribute("m_home_intro_found_bulbs", "bulbsFound",
                      String.valueOf(appState.getConnectedDevices().length));
                    stopSearching();
                    openOnboarding();
                    break;
                case R.id.keep_looking:
                    // Keep looking does nothing while a scan runs, and drops disconnected devices
                    // from appState before scanning again.
                    if (!searching && AndroidUtils.checkBluetoothEnabled(BulbSearchingActivity.this)) {
                        appState.removeDisconnected();
                        startSearching();
                        searchingIndicator.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.buy_a_bolt_tv:
                    Intent intentBoltStore =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.vendor.example/products/bolt?utm_source=home_app&utm_medium=mobile_app&utm_campaign=app_bolt"));
                    startActivity(intentBoltStore);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulb_searching);
        // Registered before the version check and any scan can post events, so the Subscribe
        // methods below receive them until onDestroy unregisters.
        AppBus.INSTANCE.register(this);
        sceneHelper = SceneHelper.getInstance();
        // This handler thread is stopped only in onBackPressed.
        sceneHelper.startHandlerThread();
        findViews();
        setClickListeners();

        // The result comes back later as an IndexHolder event handled by versionCheckEventHandle.
        VersionChecker.getInstance().checkVersion();

        FlurryEventManager.getInstance().logEvent("m_home_intro");
        AwsAnalyticsManager.getInstance().logEvent("m_home_intro");
    }

    private void findViews() {
        productGuide = findViewById(R.id.ll_product_guide);
        startButton = (TextView) findViewById(R.id.start);
        skipButton = (TextView) findViewById(R.id.skip);
        buyBoltLink = (TextView) findViewById(R.id.buy_a_bolt_tv);
        tryAgainButton = (TextView) findViewById(R.id.try_again);
        skipTryAgainBlock = (ViewGroup) findViewById(R.id.skip_try_again);
        searchingIndicator = findViewById(R.id.searching_indicator);
        bulbsConnectedBlock = (FlowLayout) findViewById(R.id.bulbs_connected_block);
        actionBlock = (ViewGroup) findViewById(R.id.action_block);
        numBulbsText = (TextView) findViewById(R.id.num_bulbs);
    }

    private void setClickListeners() {
        startButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        tryAgainButton.setOnClickListener(clickListener);
        buyBoltLink.setOnClickListener(clickListener);
        findViewById(R.id.confirm).setOnClickListener(clickListener);
        findViewById(R.id.keep_looking).setOnClickListener(clickListener);
    }

    private void startSearching() {
        // A second call while a scan runs is ignored. searching is cleared again by
        // handleConnectFinishedEvent or stopSearching.
        if (searching) {
            return;
        }
        appState.startScan("Manual");

        searching = true;
        FlurryEventManager.getInstance().logEvent("m_home_event_onboard_bulb_search");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_onboard_bulb_search");
    }

    /**
     * Fires when a connect round ends. searching is cleared and views change even when not
     * resumed, but analytics are logged only while resumed.
     */
    @Subscribe
    public void handleConnectFinishedEvent(DeviceRequestMaps handle) {
        searching = false;

        // resumed comes from BaseActivity; events arriving while paused still update the views
        // below but log nothing.
        if (resumed) {
            int numFound = appState.getScannedDevices().size();
            if (numFound > 0) {
                FlurryEventManager.getInstance().logEventWithAttribute("m_home_event_onboard_bulb_found",
                  "foundBulbs", String.valueOf(numFound));
                AwsAnalyticsManager.getInstance().logEventWithAttribute("m_home_event_onboard_bulb_found",
                  "foundBulbs", String.valueOf(numFound));
            }
            if (appState.isConnected()) {
                FlurryEventManager.getInstance().logEventWithAttribute("m_home_event_onboard_bulb_success",
                  "linkedBulbs", String.valueOf(appState.getConnectedDevices().length));
                AwsAnalyticsManager.getInstance().logEventWithAttribute("m_home_event_onboard_bulb_success",
                  "linkedBulbs", String.valueOf(appState.getConnectedDevices().length));
            } else if (connectedDevices.size() == 0 && !appState.isConnected()) {
                FlurryEventManager.getInstance().logEvent("m_home_event_onboard_bulb_link_none");
                AwsAnalyticsManager.getInstance().logEvent("m_home_event_onboard_bulb_link_none");
            }
        }
        // With no tiles and no connection, the try-again block replaces the start button. When
        // tiles exist, the bulb block and action buttons stay as they are.
        if (connectedDevices.size() == 0 && !appState.isConnected()) {
            skipTryAgainBlock.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }
        // The searching indicator is hidden at the end of every round, whatever was found.
        searchingIndicator.setVisibility(View.GONE);

    }

    @Subscribe
    public void handleBoltStatusChangedEvent(IndexedBoltDevice indexedBoltDevice) {
        // Only the first index-4 event per address adds a tile. Events with other indexes leave
        // the address unrecorded, so a later index-4 event for it still counts.
        if (!connectedDevices.containsKey(indexedBoltDevice.getDevice().getAddress())) {
            if (indexedBoltDevice.getIndex() == 4) {
                addFoundBulb(indexedBoltDevice.getDevice());
                connectedDevices.put(indexedBoltDevice.getDevice().getAddress(), indexedBoltDevice.getDevice());
            }
        }
    }

    private void addFoundBulb(BoltDevice boltDevice) {
        BoltDeviceState2 info = appState.getBoltInfo(boltDevice);
        int state;
        // State handed to createBulb is 6 while the device is in OAD state; otherwise it is 3 when
        // brightness is 0 and 2 for any other brightness.
        if (boltDevice.getState() == BoltDeviceState.OAD) {
            state = 6;
        } else {
            state = info.getBrightness() == 0 ? 3 : 2;
        }
        Bulb bulb = BulbManager.getInstance().createBulb(info, state);
        bulb.setNew(false);
        addBulbView(boltDevice, bulb, bulbsConnectedBlock);
    }

    private void addBulbView(BoltDevice boltDevice, Bulb bulb, ViewGroup container) {
        BoltDeviceState2 info = appState.getBoltInfo(boltDevice);
        // The status is read again from appState, so the tile shows the device's current
        // brightness, colour mode, temperature and RGB colour.
        BoltStatus status = new BoltStatus(info.getSerialNumber(),
          info.getBrightness(),
          info.getColorMode(),
          info.getColorTemperature(),
          info.getRgbColor());
        BulbView bulb_view = new BulbView(this);
        bulb_view.setData(bulb);
        bulb_view.setCurrentBoltStatus(status);

        ImageView bulb_state_iv = (ImageView) bulb_view.findViewById(R.id.bulb_state_iv);
        bulb_state_iv.setVisibility(View.VISIBLE);
        bulb_view.setTag(bulb);

        container.addView(bulb_view);
        // The count is formatted into the chosen string with the any-more line appended. The first
        // tile makes bulbCount 1 and uses the single-bulb string; the second makes it 2 and
        // switches to the plural string.
        bulbCount++;
        if (bulbCount <= 1) {
            numBulbsText.setText(String.format(getString(R.string.single_bulbs_found) + "\n" + getString(R.string.any_more), bulbCount));
        } else {
            numBulbsText.setText(String.format(getString(R.string.multiple_bulbs_found) + "\n" + getString(R.string.any_more), bulbCount));
        }

        // Only the first tile swaps the product guide and buy link for the bulb block and action
        // buttons, since the block stays visible after that.
        if (bulbsConnectedBlock.getVisibility() == View.GONE) {
            productGuide.setVisibility(View.GONE);
            buyBoltLink.setVisibility(View.GONE);
            bulbsConnectedBlock.setVisibility(View.VISIBLE);
            actionBlock.setVisibility(View.VISIBLE);
        }
    }

    private void openOnboarding() {
        startActivity(new Intent(this, OnBoardingActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppBus.INSTANCE.unregister(this);

        // Stops any running scan when the screen goes away; stopSearching does nothing if no scan
        // is active.
        stopSearching();
    }

    private void stopSearching() {
        if (searching) {
            appState.stopScan();
            // Besides stopping the scan, the connecting flag on appState is cleared, and the
            // searching indicator is hidden.
            appState.setConnecting(false);
            searching = false;
            searchingIndicator.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void versionCheckEventHandle(IndexHolder indexHolder) {
        // Index 0 shows a confirm dialog and index 1 an alert dialog with yes and no buttons. Both
        // open the update page and finish on yes, and any other index shows nothing.
        // isContextAlive keeps dialogs off a dead activity.
        switch (indexHolder.getIndex()) {
            case 0:
                if (Alerts.isContextAlive(this)) {
                    Alerts.showConfirmDialog(this, R.string.alert_need_update, R.string.alert_yes, R.string.alert_have_new_version
                      , new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onPositive(ConfirmDialog dialog) {
                            super.onPositive(dialog);
                            AndroidUtils.openUrl(BulbSearchingActivity.this, "http://redirect.vendor.example/homegoogleplay");
                            finish();
                        }
                    });
                }
                break;
            case 1:
                if (Alerts.isContextAlive(this)) {
                    Alerts.showAlertDialogWithTitle(this, R.string.alert_need_update, R.string.alert_yes,
                      R.string.alert_no, R.string.alert_have_new_version, new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onPositive(ConfirmDialog dialog) {
                            super.onPositive(dialog);
                            AndroidUtils.openUrl(BulbSearchingActivity.this, "http://redirect.vendor.example/homegoogleplay");
                            finish();
                        }
                    });
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back also stops SceneHelper's handler thread started in onCreate and drops every device
        // connection held by appState; the scan itself is stopped in onDestroy.
        super.onBackPressed();
        if (sceneHelper != null) {
            sceneHelper.stopHandlerThread();
        }
        appState.stopAllConnections();
    }
}
