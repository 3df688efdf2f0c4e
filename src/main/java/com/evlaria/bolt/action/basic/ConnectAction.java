/*
 * Connects to a device's GATT server. When BoltAdapter.isDeviceInvalid rejects the stored address,
 * it first scans and connects once the scanner reports a device with the same address. connect
 * starts a 6000 ms timeout task and calls connectGatt. onConnectionStateChange finishes on a
 * successful connection; otherwise it closes the GATT and schedules another connect two seconds
 * later through retryConnectTask. The connecting and retrying flags decide which state changes are
 * handled, and cancelCallbacks clears them together with their pending tasks.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltScanner;
import com.evlaria.bolt.BoltSetup;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.BoltDeviceListener;
import com.evlaria.bolt.utilities.ByteUtils;

public final class ConnectAction extends BoltAction {

  //region private variables
  private Boolean connecting = false;
  /**
   * Set while a link that connected with a bad status is being dropped, so the resulting
   * disconnect is still handled.
   */
  private Boolean retrying = false;
  /**
   * Counts extra connect calls. retryConnectTask increments it only while it is below 2, so one
   * action makes at most three connectGatt calls: the first one, then attempts 1 and 2.
   */
  private int attempts = 0;
  private BoltScanner scanner;
  //endregion

  //region override
  public ConnectAction(BoltDevice boltDevice) {
    super(boltDevice);
  }

  public final void connect() {
    connecting = true;
    // connect timeout 6sec
    handler.postDelayed(connectTimeoutTask, 6000L);
    device.setGatt(device.getBluetoothDevice().connectGatt(BoltSetup.getApplicationContext(), false, device.getGattCallback()));
    new StringBuilder("internalExecute() - connectGatt=").append(ByteUtils.toDisplayString(device.getGattCallback()));
  }

  @Override
  protected final void onStop() {
    if (scanner != null) {
      scanner.stopScan();
      scanner = null;
    }
  }

  @Override
  public final void execute() {
    if (!BoltAdapter.getBoltAdapter().isEnabled()) {
      finish(BoltResultCode.BLUETOOTH_OFF);
    } else {
      BoltAdapter bluetoothAdapter = BoltAdapter.getBoltAdapter();
      if (BoltAdapter.isDeviceInvalid(device.getAddress())) {
        scanner = new BoltScanner(scanListener);
        scanner.startScan();
      } else {
        connect();
      }
    }
  }

  @Override
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    // connect() has already stored this gatt, and setGatt closes the one it replaces.
    if (gatt != device.getGatt()) {
      device.setGatt(gatt);
    }
    // Once cancelCallbacks has cleared both flags, later state changes for this action are
    // ignored.
    if (connecting || retrying) {
      cancelCallbacks();
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        finish(BoltResultCode.SUCCESS);
      } else if (newState == BluetoothProfile.STATE_CONNECTED) {
        retrying = true;
        gatt.disconnect();
        handler.postDelayed(retryTask, 500L);
      } else {
        if (canRetry()) {
          closeGatt();
          handler.postDelayed(retryConnectTask, 2000L);
        } else {
          finish(BoltResultCode.FAILED);
        }
      }
      Log.e(actionName, "onConnectionStateChange() - connect failed - status=" + status + " newStatus=" + newState);
    }
  }

  @Override
  protected final void onTimeout() {
    cancelCallbacks();
    closeGatt();
    finish(BoltResultCode.TIME_OUT);
  }
  //endregion

  //region private listeners
  private BoltDeviceListener scanListener = new BoltDeviceListener() {
    @Override
    public final void onDeviceEvent(BoltScanner boltScanner, BoltDevice scannedDevice, int eventId) {
      // Events from any scanner other than the current one are ignored, so a replaced scanner
      // cannot start a connection.
      if (boltScanner == scanner) {
        if (device.getAddress().equals(scannedDevice.getAddress())) {
          boltScanner.stopScan();
          ConnectAction.this.post(new Runnable() {
            @Override
            public void run() {
              connect();
            }
          }, 0L);
        }
      }
    }
  };

  private final Runnable connectTimeoutTask = new Runnable() {
    @Override
    public void run() {
      // After attempts reaches 2, the scheduled retryConnectTask does nothing, so no further
      // connect is made from this path.
      connecting = false;
      retrying = false;
      closeGatt();
      handler.postDelayed(retryConnectTask, 2000L);
    }
  };

  private final Runnable retryTask = new Runnable() {

    @Override
    public void run() {
      connecting = false;
      retrying = false;
      closeGatt();
      handler.postDelayed(retryConnectTask, 2000L);
    }
  };

  private final Runnable retryConnectTask = new Runnable() {
    @Override
    public void run() {
      if (canRetry()) {
        attempts++;
        connect();
      }
    }
  };
  //endregion

  //region helper
  private void cancelCallbacks() {
    if (connecting) {
      handler.removeCallbacks(connectTimeoutTask);
    }

    if (retrying) {
      handler.removeCallbacks(retryTask);
    }

    connecting = false;
    retrying = false;
  }

  private Boolean canRetry() {
    return attempts < 2;
  }
  //endregion
}
