/*
 * Reads the device's current BLE connection interval and reports it in milliseconds under
 * CONNECTION_INTERVAL. execute seeds a 40 ms default and a retry budget, then
 * readConnectionInterval asks for a GATT read and retries when the read is refused. The value
 * arrives through onCharacteristicRead. Running out of retries and the timeout both end with
 * SUCCESS, so in those cases the caller receives the default.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.HashMap;

public final class GetConnectionIntervalAction extends CharacteristicAction {
    /**
     * Result in milliseconds; it stays at the 40 ms default unless a read response arrives.
     */
    private float connectionInterval;
    private int retryCount;
    private int retryDelay;

    public GetConnectionIntervalAction(BoltDevice boltDevice) {
        super(boltDevice);
    }

    private void readConnectionInterval() {
        new StringBuilder("getConnectionInterval() - mNumRetry = ").append(this.retryCount);
        // The decrement comes before the test, so from 5 this allows five read attempts and the
        // sixth call finds -1.
        this.retryCount--;
        if (this.retryCount < 0) {
            finish(BoltResultCode.SUCCESS);
            return;
        }
        setResponseCharacteristic((BluetoothGattCharacteristic) this.device.getCharacteristics().get("0000ccc1-0000-1000-8000-00805f9b34fb"));
        if (this.responseCharacteristic == null) {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
        } else if (this.device.getGatt() == null) {
            finish(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
        } else if (this.device.getGatt().readCharacteristic(this.responseCharacteristic)) {
            this.timeoutTask = new TimeoutTask();
            BoltDevice.kTimer.schedule(this.timeoutTask, 10000);
        } else {
            post(new Runnable() {
                public final void run() {
                    GetConnectionIntervalAction.this.readConnectionInterval();
                }
            }, (long) this.retryDelay);
        }
    }

    public final void execute() {
        super.execute();
        this.retryCount = 5;
        this.retryDelay = 2000;
        this.connectionInterval = 40.0f;
        readConnectionInterval();
    }

    protected final void onTimeout() {
        finish(BoltResultCode.SUCCESS);
    }

    protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> extras = new HashMap<>();
        extras.put(BoltDeviceDataKeys.CONNECTION_INTERVAL, Float.valueOf(this.connectionInterval));
        return extras;
    }

    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status) {
        if (characteristic == this.responseCharacteristic) {
            new StringBuilder("convertToConnectionInterval() - value=").append(ByteUtils.toDisplayString((Object) data));
            // Two bytes, little-endian, in 1.25 ms units: bytes {0x20, 0x00} give 32 × 1.25 = 40.0
            // ms. This needs at least two bytes in data.
            this.connectionInterval = ((float) (((data[1] << 8) & 65280) + (data[0] & 0xff))) * 1.25f;
            finish(BoltResultCode.SUCCESS);
        }
    }
}
