/*
 * Reads the serial number on firmware whose version starts with "A". It writes an info command and
 * takes the first notification on the written characteristic as the result.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltInfoCommand;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.HashMap;

public final class SerialNumberAction extends CharacteristicAction {
    private String serialNumber;

    public SerialNumberAction(BoltDevice device) {
        super(device);
    }

    @Override
    protected boolean isSupported() {
        // Only versions starting with "A" qualify, and they must then sort lexicographically at or
        // after "A1.0.0".
        return device.getFirmwareVersion() != null
                && device.getFirmwareVersion().startsWith("A")
                && device.getFirmwareVersion().compareTo("A1.0.0") >= 0;
    }

    @Override
    public void execute() {
        super.execute();
        // The written characteristic doubles as the response characteristic. A null from
        // writeString leaves it null and fails the action.
        setResponseCharacteristic(writeString("0000ccc5-0000-1000-8000-00805f9b34fb",
                BoltInfoCommand.SERIAL_NUMBER.command));
        if (responseCharacteristic == null) {
            Log.e(actionName, "internalExecute() - can't find characteristic READ_SERIAL_NUMBER");
            finish(BoltResultCode.FAILED);
            return;
        }
    }

    @Override
    protected HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> data = new HashMap<>();
        data.put(BoltDeviceDataKeys.SERIAL_NUMBER, serialNumber);
        return data;
    }

    @Override
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] characteristicValue) {
        if (responseCharacteristic == characteristic) {
            // There is no length check: the whole notification, of any size, is hex-formatted with
            // ':' separators and lower-cased.
            serialNumber = ByteUtils.bytesToHex(characteristicValue, ":").toLowerCase();
            finish(BoltResultCode.SUCCESS);
        }
    }
}
