/*
 * Steps the device's connection interval down toward a requested value by writing min/max bounds
 * every 2 s. The window widens by 3.75 ms each round until the interval the device notifies falls
 * inside it. hasValidInputs derives the start values, updateConnectionInterval repeats itself via
 * post, and onCharacteristicNotified updates the tracked interval used by both the loop test and
 * the result.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;

import java.util.HashMap;

public final class UpdateConnectionIntervalAction extends CharacteristicAction {
    /**
     * volatile because the notification callback writes it and the delayed rounds read it.
     */
    private volatile float connectionInterval;
    private float targetInterval;

    public UpdateConnectionIntervalAction(BoltDevice boltDevice) {
        super(boltDevice);
    }

    protected final boolean hasValidInputs() {
        if (this.extras == null) {
            return false;
        }
        this.connectionInterval = ((Float) this.extras.get(BoltCharacteristicKeys.CONNECTION_INTERVAL)).floatValue();
        this.targetInterval = ((Float) this.extras.get(BoltCharacteristicKeys.REQUEST_CONNECTION_INTERVAL)).floatValue();
        // Starts from the larger value; with 40 and 15 the tracked interval is 40, and the next
        // line lowers the target to 11.25.
        this.connectionInterval = Math.max(this.connectionInterval, this.targetInterval);
        this.targetInterval -= 3.75f;
        return true;
    }

    private void updateConnectionInterval() {
        new StringBuilder("updateConnectionInterval - mConnectionInterval=").append(this.connectionInterval);
        // Stops once the tracked interval is within the current upper bound. Starting from 40 and
        // 15 with no notifications, this happens after eight writes, once the target reaches
        // 41.25.
        if (this.connectionInterval <= this.targetInterval) {
            finish(BoltResultCode.SUCCESS);
            return;
        }
        float minimumConnectionInterval = this.targetInterval;
        int mMinInterval = (int) (minimumConnectionInterval / 1.25f);
        // With target 11.25, min is (int)(11.25 / 1.25) = 9 and max is (int)(15 / 1.25) = 12
        // units, that is 11.25 to 15 ms.
        int mMaxInterval = (int) ((this.targetInterval + 3.75f) / 1.25f);
        // Interval bounds in 1.25 ms units, followed by four fixed parameter bytes
        byte[] value = new byte[]{(byte) (mMinInterval & 0xff), (byte) ((mMinInterval >> 8) & 0xff), (byte) (mMaxInterval & 0xff), (byte) ((mMaxInterval >> 8) & 0xff), 0, 0, -12, 1};
        // Raising the target each round moves the window up, so the next bounds are 12 and 15
        // units and the next test compares against 15.
        this.targetInterval += 3.75f;
        setResponseCharacteristic((BluetoothGattCharacteristic) this.device.getCharacteristics().get("0000ccc1-0000-1000-8000-00805f9b34fb"));
        if (this.responseCharacteristic == null) {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
        } else if (writeCharacteristic("0000ccc2-0000-1000-8000-00805f9b34fb", value, 1) == null) {
            finish(BoltResultCode.FAILED);
        } else {
            post(new Runnable() {
                public final void run() {
                    UpdateConnectionIntervalAction.this.updateConnectionInterval();
                }
            }, 2000);
        }
    }

    public final void execute() {
        updateConnectionInterval();
    }

    protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> extras = new HashMap();
        extras.put(BoltDeviceDataKeys.CONNECTION_INTERVAL, Float.valueOf(this.connectionInterval));
        return extras;
    }

    public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == this.responseCharacteristic) {
            // Same little-endian 1.25 ms decoding as the read action; it needs at least two bytes.
            this.connectionInterval = ((float) (((value[1] << 8) & 65280) + (value[0] & 0xff))) * 1.25f;
        }
    }
}
