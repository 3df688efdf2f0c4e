/*
 * Enables notifications for a queue of characteristic UUIDs, one at a time. Each execute call
 * takes the next UUID, enables local notification delivery and writes the enable value to that
 * characteristic's descriptor. onDescriptorWrite then calls execute again, so only one descriptor
 * write is pending at once. The action succeeds when the queue runs empty and stops at the first
 * characteristic or descriptor that fails.
 */
package com.evlaria.bolt.action.prepare;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public final class SubscribeCharacteristicsAction extends CharacteristicAction
{
    private Queue<String> pendingCharacteristics;

    public SubscribeCharacteristicsAction(BoltDevice boltDevice)
    {
        super(boltDevice);
    }

    @Override
    protected boolean hasValidInputs()
    {
        super.hasValidInputs();
        if(extras == null)
        {
            return false;
        }

        Queue<String> characteristicList = (Queue<String>) extras.get(BoltCharacteristicKeys.LIST_CHARACTERISTIC_UUID);
        if(characteristicList == null)
        {
            return false;
        }

        // The list is copied so that polling entries does not drain the caller's queue.
        pendingCharacteristics = new LinkedList<String>(characteristicList);
        return true;
    }

    @Override
    protected void execute()
    {
        // This ends the chain driven by onDescriptorWrite, and an empty list at the outset
        // succeeds without any write.
        if(pendingCharacteristics.size() <= 0)
        {
            finish(BoltResultCode.SUCCESS);
            return;
        }

        // poll removes the head, so each UUID is tried once, in queue order.
        String characteristicUUID = pendingCharacteristics.poll();
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) device.getCharacteristics().get(characteristicUUID);

        if(characteristic == null)
        {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }

        if(device.getGatt() == null)
        {
            finish(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
            return;
        }

        // setCharacteristicNotification only changes local delivery; the descriptor write below is
        // what asks the device to send notifications.
        device.getGatt().setCharacteristicNotification(characteristic, true);

        boolean writeDescriptorStatus = false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if(descriptor != null)
        {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            writeDescriptorStatus = device.getGatt().writeDescriptor(descriptor);
        }

        // A missing descriptor and a rejected write are reported with the same code.
        if(!writeDescriptorStatus)
        {
            finish(BoltResultCode.PREPARE_CAN_NOT_WRITE_DESCRIPTOR);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("subscribeCharacteristic() - ");
        sb.append("descriptor=").append("00002902-0000-1000-8000-00805f9b34fb").append(" ");
        sb.append("characteristic=").append(ByteUtils.toDisplayString(characteristicUUID));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        if(status != BluetoothGatt.GATT_SUCCESS)
        {
            Log.e(actionName, "onDescriptorWrite() - write description failed");
            finish(BoltResultCode.FAILED);
            return;
        }

        // Only a successful write moves on to the next characteristic.
        execute();
    }
}
