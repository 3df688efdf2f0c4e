/*
 * Starts GATT service discovery and turns its asynchronous outcome into a result code: execute
 * only starts discovery, and the action finishes later in onServicesDiscovered.
 */
package com.evlaria.bolt.action.prepare;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.enums.BoltResultCode;

public final class DiscoverServicesAction extends BoltAction
{
    public DiscoverServicesAction(BoltDevice boltDevice)
    {
        super(boltDevice);
    }

    @Override
    protected void execute()
    {
        BluetoothGatt gatt = device.getGatt();
        if(gatt == null)
        {
            // Without a GATT connection discovery cannot start, so the action ends at once.
            finish(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
            return;
        }

        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            finish(BoltResultCode.SUCCESS);
        }
        else
        {
            // Any status other than GATT_SUCCESS maps to FAILED, and the status is logged.
            Log.e(actionName, "onServiceDiscovered() - can't discover services - status=" + status);
            finish(BoltResultCode.FAILED);
        }
    }
}
