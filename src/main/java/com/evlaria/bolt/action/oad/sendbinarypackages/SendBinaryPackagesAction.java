/*
 * Streams a binary image to the device as 18-byte writes, each a 2-byte package index and 16 data
 * bytes, steered by notifications that name the package the device wants next. SendPacketRunnable
 * re-posts itself at the speed controller's package interval and writes currentPackage each time.
 * SpeedCheckRunnable runs every 500 ms and either rewinds currentPackage to the requested package
 * when the speed controller says so, or fails after ten checks without progress. Once the last
 * package is requested the transfer is marked complete. A disconnect then finishes with success,
 * and a 30 s timer finishes with a time-out.
 */
package com.evlaria.bolt.action.oad.sendbinarypackages;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionByteListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.speedcontroller.SpeedController;

import java.util.TimerTask;

public final class SendBinaryPackagesAction extends CharacteristicAction
{
    private byte[] binaryData;
    private float connectionInterval;
    /**
     * Last package index the device asked for. It is written from the notification callback and
     * read by the posted runnables, hence volatile.
     */
    private volatile int requestedPackage;
    private ActionByteListener progressListener;
    private int packageCount;
    private float progressStep;
    private byte progressIndex;
    /**
     * Set once the device requests the last package. It decides whether a disconnect means
     * success, and it stops the speed checks.
     */
    private boolean transferComplete;
    private SpeedController speedController;
    private SendPacketRunnable sendRunnable;
    private int currentPackage;
    private int retryCount;

    public SendBinaryPackagesAction(BoltDevice boltDevice)
    {
        super(boltDevice);
    }

    @Override
    protected boolean hasValidInputs()
    {
        if(extras == null)
        {
            return false;
        }

        binaryData = (byte[]) extras.get(BoltCharacteristicKeys.DATA);
        connectionInterval = (Float) extras.get(BoltCharacteristicKeys.CONNECTION_INTERVAL);
        requestedPackage = ByteUtils.unboxOrDefault((Integer) extras.get(BoltCharacteristicKeys.REQUEST_PACKAGE), 0);
        progressListener = (ActionByteListener) extras.get(BoltCharacteristicKeys.OAD_CALLBACK);

        if(binaryData == null || progressListener == null || callback == null)
        {
            return false;
        }

        // Integer division, so only whole 16-byte blocks are indexed: 4096 bytes and 4100 bytes
        // both give 256 packages. progressStep is then packages per percent, 2.56 here.
        packageCount = binaryData.length / 16;
        progressStep = packageCount / 100.0f;
        progressIndex = 0;
        currentPackage = requestedPackage;

        return true;
    }

    @Override
    public void execute()
    {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) device.getCharacteristics().get("f000ffc2-0451-4000-b000-000000000000");
        setResponseCharacteristic(characteristic);

        if(responseCharacteristic == null)
        {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }

        // Ten checks 500 ms apart allow about 5 s without progress before the action fails.
        retryCount = 10;
        speedController = SpeedController.createFast(connectionInterval, requestedPackage);
        transferComplete = false;
        sendRunnable = new SendPacketRunnable();
        // The send loop and the speed check are posted separately, and each stops rescheduling
        // once started turns false.
        post(sendRunnable, (long) speedController.getPackageInterval());
        post(new SpeedCheckRunnable(), 500);

        StringBuilder sb = new StringBuilder();
        sb.append("internalExecute() - startSendBinaryPackages").append(" ");
        sb.append("mPackageInterval=").append(speedController.getPackageInterval()).append(" ");
        sb.append("connectionInterval=").append(connectionInterval);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if(newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Losing the link before the last package was requested only unregisters, without
            // calling finish. After that request, the disconnect counts as success.
            if(!transferComplete)
            {
                unregister();
            }
            else
            {
                finish(BoltResultCode.SUCCESS);
            }
        }
    }

    @Override
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        if(characteristic != responseCharacteristic)
        {
            return;
        }

        requestedPackage = ByteUtils.unsignedShortFromBytes(value);

        // Progress moves at most one percent per notification: with progressStep 2.56 and
        // progressIndex 0, a request for package 3 exceeds 2.56 and reports 1.
        if(requestedPackage > (progressIndex + 1) * progressStep)
        {
            progressIndex ++;
            progressListener.onActionByte(this, progressIndex);
        }

        // A request for the last package, e.g. 255 of 256, marks completion and replaces any
        // pending timeout with a fresh 30 s one, so a repeated request restarts it. It also sends
        // one more packet at once.
        if(requestedPackage == packageCount - 1)
        {
            transferComplete = true;
            if(timeoutTask != null)
            {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            timeoutTask = new TimeoutTask();
            BoltDevice.kTimer.schedule(timeoutTask, 30000);
            sendNextPacket();
        }
    }

    private void sendNextPacket()
    {
        if(!started)
        {
            return;
        }

        // Near the end, sending rewinds to the requested package if that is behind: with 256
        // packages, currentPackage 254 and request 250, sending resumes at 250.
        if(currentPackage >= packageCount - 2)
        {
            currentPackage = Math.min(currentPackage, requestedPackage);
        }

        // 2-byte little-endian package index followed by 16 data bytes
        final int packageManagerIndex = currentPackage;
        // Past the last package nothing is written and currentPackage is not advanced, so the send
        // loop idles until a rewind.
        if(packageManagerIndex < 0 || packageManagerIndex >= packageCount)
        {
            return;
        }
        byte[] characteristicByteDataWritePackage = new byte[18];
        characteristicByteDataWritePackage[0] = (byte) (packageManagerIndex & 0xff);
        characteristicByteDataWritePackage[1] = (byte) (packageManagerIndex >> 8 & 0xff);
        System.arraycopy(binaryData, packageManagerIndex * 16, characteristicByteDataWritePackage, 2, 16);
        writeCharacteristic("f000ffc2-0451-4000-b000-000000000000", characteristicByteDataWritePackage, 1);
        currentPackage ++;
    }

    final class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // The timer fires on its own thread, so finish is handed back through post like the
            // other runnables.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    finish(BoltResultCode.TIME_OUT);
                }
            }, 0);
        }
    }

    final class SendPacketRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if(started)
            {
                sendNextPacket();
                if (!post(sendRunnable, (long) speedController.getPackageInterval()))
                {
                    Log.e(actionName, "SendBinaryPackagesRunnable - run() - can't post runnable");
                    finish(BoltResultCode.FAILED);
                }
            }
        }
    }

    final class SpeedCheckRunnable implements Runnable
    {
        public void run()
        {
            if(started && !transferComplete)
            {
                // If the speed controller's last package count still equals the requested package,
                // this check counts as one without progress.
                if (speedController.getLastPackageCount() == requestedPackage)
                {
                    retryCount--;
                }
                else
                {
                    retryCount = 10;
                }

                if (retryCount <= 0)
                {
                    finish(BoltResultCode.BLUETOOTH_GATT_ERROR);
                }
                else
                {
                    // This is the number of packages sent past the controller's last count, plus
                    // one: currentPackage 120 and last count 100 give 21. A true result rewinds
                    // sending to the requested package.
                    int newSendWindowEnd = currentPackage - speedController.getLastPackageCount() + 1;
                    if(speedController.checkSpeed(requestedPackage, newSendWindowEnd))
                    {
                        currentPackage = requestedPackage;
                    }
                    post(this, 500);
                }
            }
        }
    }
}
