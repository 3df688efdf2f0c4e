/*
 * Adds characteristic writes and notification routing to an action. setResponseCharacteristic
 * switches notifications off on every characteristic the device knows and on for the one response
 * characteristic, so notifications come only from it. writeCharacteristic looks up a
 * characteristic by key, sets its value and write type, and asks the gatt to write it, returning
 * null on any failure.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.utilities.ByteUtils;

public class CharacteristicAction extends BoltAction
{
    public BluetoothGattCharacteristic responseCharacteristic;
    
    /**
     * Passing null clears the field and leaves notification settings untouched; they also stay
     * untouched when the map is empty or the gatt is null.
     */
    public final void setResponseCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        this.responseCharacteristic = characteristic;
        if (responseCharacteristic != null)
        {
            new StringBuilder("setResponseCharacteristic() - ").append(ByteUtils.toDisplayString(responseCharacteristic.getUuid()));
            if (device.getCharacteristics() != null && device.getCharacteristics().size() > 0 && device.getGatt() != null)
            {
                // only the response characteristic keeps notifications enabled
                for (BluetoothGattCharacteristic characteristic2 : device.getCharacteristics().values())
                {
                    device.getGatt().setCharacteristicNotification(characteristic2, false);
                }
                // Enabled after the loop, so it ends up on even when the response characteristic
                // is one of the map's entries; only the local setting changes, no descriptor is
                // written.
                device.getGatt().setCharacteristicNotification(responseCharacteristic, true);
            }
        }
    }
    
    public CharacteristicAction(BoltDevice device)
    {
        super(device);
    }
    
    public final BluetoothGattCharacteristic writeString(String characteristicKey, String data)
    {
        // Uses the platform default charset, so "AB" becomes two bytes; a null string throws
        // before any write.
        return writeCharacteristic(characteristicKey, data.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
    
    public final BluetoothGattCharacteristic writeCharacteristic(String key, byte[] data, int writeType)
    {
        // A missing characteristic map returns null without logging.
        if (device.getCharacteristics() == null)
        {
            return null;
        }
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) device.getCharacteristics().get(key);
        BluetoothGatt gatt = device.getGatt();
        // Each step runs only if the previous one passed, and the first failing step is logged.
        boolean success = true;
        if (gatt == null)
        {
            Log.e(actionName, "writeCharacteristic()- gatt is null");
            success = false;
        }
        else if (characteristic == null)
        {
            Log.e(actionName, "writeCharacteristic() - characteristic is null");
            success = false;
        }
        else if (!characteristic.setValue(data))
        {
            Log.e(actionName, "writeCharacteristic() - can't set value for characteristic=" + ByteUtils.toDisplayString(characteristic.getUuid().toString()));
            success = false;
        }
        else
        {
            // The write type is set only after the value was accepted, so a failed setValue leaves
            // it unchanged.
            characteristic.setWriteType(writeType);
            // A false return means the gatt did not accept the write request, and the method
            // reports failure.
            if (!gatt.writeCharacteristic(characteristic))
            {
                Log.e(actionName, "writeCharacteristic() - can't write value for characteristic=" + ByteUtils.toDisplayString(characteristic.getUuid()));
                success = false;
            }
            else
            {
                new StringBuilder("writeCharacteristic() - wrote successfully - gatt=").append( ByteUtils.toDisplayString(gatt)).append( " characteristic=").append( ByteUtils.toDisplayString(characteristic.getUuid())).append(" value=").append( ByteUtils.toDisplayString((Object) data)).append( " type=").append( ByteUtils.toDisplayString(Integer.valueOf(writeType)));
            }
        }
        if (!success)
        {
            // Callers test for null; on success the returned object is the same one held in the
            // device map, now carrying the new value.
            characteristic = null;
        }
        return characteristic;
    }
}
