/*
 * Sends the device a padded TRANSFER_OTA mode code, then treats the link dropping as success. A
 * specific two-byte notification on the response characteristic instead ends it with FAILED.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltModeCode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

public class TransferOtaAction extends CharacteristicAction {
    private static final String logTag = TransferOtaAction.class.getSimpleName();

    public TransferOtaAction(BoltDevice boltDevice) {
        super(boltDevice);
    }

    public final void execute() {
        super.execute();
        String modeCode = ByteUtils.padWith(new StringBuilder(BoltModeCode.TRANSFER_OTA.toString()), ",", (byte) 2);
        // The response characteristic is resolved first because notifications are matched against
        // it by identity.
        setResponseCharacteristic((BluetoothGattCharacteristic) this.device.getCharacteristics().get("f000ffc2-0451-4000-b000-000000000000"));
        if (this.responseCharacteristic == null) {
            Log.e(logTag, "setUp() - Can't find block request characteristic.");
            finish(BoltResultCode.CAN_NOT_WRITE_CHARACTERISTIC);
            return;
        }
        // A null return from writeString means the write was not sent.
        if (writeString("0000fffc-0000-1000-8000-00805f9b34fb", modeCode) == null) {
            Log.e(logTag, "setUp() - Can't write value to characteristic.");
            finish(BoltResultCode.FAILED);
        }
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // newState 0 is STATE_DISCONNECTED; the disconnect is the success signal, and status is
        // not looked at.
        if (newState == 0) {
            finish(BoltResultCode.SUCCESS);
        }
    }

    public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        // The first two bytes are read high byte first; the check needs at least two bytes and the
        // exact value 65279.
        if (this.responseCharacteristic != null && characteristic == this.responseCharacteristic && data.length >= 2 && ((data[0] & 0xff) << 8) + (data[1] & 0xff) == 65279) {
            Log.e(logTag, "onCharacteristicChanged() - Invalid image A");
            finish(BoltResultCode.FAILED);
        }
    }
}
