package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Alerts;
import unnamed.ApiRequests;
import unnamed.AppBus;
import unnamed.BoltDeviceRank;
import unnamed.BoltDeviceState2;
import unnamed.BoltOtaStatusView;
import unnamed.BulbManager;
import unnamed.ConfirmDialog;
import unnamed.DeviceRequestMaps;
import unnamed.FirmwareSyncTask;
import unnamed.ListCallback;
import unnamed.OadDeviceFinder;
import unnamed.PrimarySyncTask;
import unnamed.RssiPresenter;
import unnamed.ScannedDeviceFinder;
import unnamed.SecondarySyncTask;
import unnamed.StorageUtils;

/**
 * Firmware update of the outdated bolts, opened from the home screen's update banner and dialogs
 * (request code 5). The bolts are found here: those in OAD mode, which take image B ("leo"), or
 * else every bolt an update is offered to, which take image A ("leoA"). Their signal is checked
 * first (a weak bolt goes through RssiActivity), then the image is synced and sent to all of them
 * at once. Each finished session's log is uploaded; failed bolts are reconnected and sent the image
 * again while OadRetryUseCase's state is below 3. Any update that ran returns RESULT_OK, so home
 * hides its banners and reconnects.
 */
public class ParallelOtaActivity extends BaseActivity implements ListCallback {
    private TextView statusText;
    private RssiPresenter presenter;
    private List<BoltDevice> devices;
    private boolean oadMode;
    private byte[] image;
    private List<BoltDeviceState2> weakBolts = new ArrayList<>();
    private Set<String> updatedAddresses = new HashSet<>();
    private boolean updating = false;
    private boolean reconnecting = false;

    /** Told by the firmware sync once the image is stored and its checksum matched, or failed. */
    private Handler firmwareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FirmwareSyncTask task = oadMode ? PrimarySyncTask.getInstance() : SecondarySyncTask.getInstance();
            if (msg.what == FirmwareSyncTask.MSG_FAILED) {
                showFailure();
                return;
            }
            image = StorageUtils.readFileBytes(FirmwareSyncTask.getImageFileName(task.getFirmware()));
            startUpdate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parallel_ota);
        statusText = (TextView) findViewById(R.id.ota_status_tv);
        devices = OadDeviceFinder.findOadDevices(appState.getBoltInfos());
        oadMode = !devices.isEmpty();
        if (!oadMode) {
            devices = ScannedDeviceFinder.findDevices(appState.getBoltInfos());
        }
        if (devices.isEmpty()) {
            finish();
            return;
        }
        LinearLayout statusList = (LinearLayout) findViewById(R.id.ota_status_list);
        for (BoltDevice device : devices) {
            BoltOtaStatusView row = new BoltOtaStatusView(this);
            row.setData(BulbManager.getInstance().createBulb(appState.getBoltInfo(device)));
            statusList.addView(row);
        }
        AppBus.INSTANCE.register(this);
        presenter = new RssiPresenter();
        presenter.setView(this);
        presenter.startRssiMonitor();
        // Five reads of every bolt's signal, then the weak ones (onWeakBolts) or none (onRssiGood).
        presenter.readDevicesRssi(devices.toArray(new BoltDevice[devices.size()]));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            AppBus.INSTANCE.unregister(this);
            presenter.stopRssiMonitor();
        }
    }

    /** Weak bolts: each one goes through the move-closer screen in turn. */
    @Override
    public void onWeakBolts(List<BoltDeviceState2> states) {
        weakBolts = new ArrayList<>(states);
        checkNextWeakBolt();
    }

    private void checkNextWeakBolt() {
        if (weakBolts.isEmpty()) {
            onRssiGood();
            return;
        }
        Intent intent = new Intent(this, RssiActivity.class);
        intent.putExtra("com.evlaria.home.bolt.address", weakBolts.get(0).getAddress());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A bolt left weak (back pressed or lost) ends the update before it starts.
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            weakBolts.remove(0);
            checkNextWeakBolt();
        }
    }

    /** Every bolt's signal is good: the image is looked up, downloaded if needed and checked. */
    @Override
    public void onRssiGood() {
        statusText.setText(R.string.ota_downloading);
        if (oadMode) {
            ApiRequests.syncRequests.startPrimarySync(firmwareHandler);
        } else {
            ApiRequests.syncRequests.startSecondarySync(firmwareHandler);
        }
    }

    private void startUpdate() {
        statusText.setText(R.string.ota_updating);
        updating = true;
        appState.setOtaInProgress("Parallel_OTA", oadMode);
        appState.startParallelOta(devices.toArray(new BoltDevice[devices.size()]), image);
    }

    @Subscribe
    public void handleOtaStatus(BoltDeviceRank event) {
        if (event.getIndex() == 0 && event.getRank() >= 100) {
            updatedAddresses.add(event.getDevice().getAddress());
        }
        // 2: the session finished, 3: it ended on a prepare error.
        if ((event.getIndex() == 2 || event.getIndex() == 3) && updating) {
            updating = false;
            appState.stopOta();
            if (appState.getOtaSession().allRecordsSuccessful()) {
                presenter.stopBulbRetry();
                finishWithResult();
            } else {
                presenter.startBulbRetry();
            }
        }
    }

    /** OadRetryUseCase's state after a failed session: below 3 the failed bolts are tried again. */
    @Override
    public void onRetryState(int retryState) {
        if (retryState < 3) {
            reconnecting = true;
            appState.startScan("Timeout_retry");
        } else {
            showFailure();
        }
    }

    @Subscribe
    public void handleConnectFinished(DeviceRequestMaps event) {
        if (!reconnecting) {
            return;
        }
        reconnecting = false;
        List<BoltDevice> failed = new ArrayList<>();
        for (BoltDevice device : appState.getConnectedDevices()) {
            for (BoltDevice updated : devices) {
                if (updated.getAddress().equals(device.getAddress())
                        && !updatedAddresses.contains(device.getAddress())) {
                    failed.add(device);
                }
            }
        }
        if (failed.isEmpty()) {
            presenter.startBulbRetry();
            return;
        }
        devices = failed;
        startUpdate();
    }

    private void showFailure() {
        Alerts.showConfirmDialog(this, R.string.alert_oops, R.string.alert_ok, R.string.ota_failed,
                new ConfirmDialog.ButtonCallback() {
            @Override
            public void onPositive(ConfirmDialog dialog) {
                ParallelOtaActivity.this.finishWithResult();
            }
        });
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
