/*
 * Legacy image transfer that sends 18-byte packets (a 2-byte index plus 16 data bytes) in windows
 * of up to 126 packages, starting at the package the device last requested. SendWindowRunnable
 * writes one packet per speed-controller interval and stops at the window end, arming a 10 s error
 * timer. Each notification cancels that timer, advances the window and restarts the loop from the
 * requested package. A notification also triggers a resend when a request has stayed unchanged for
 * a second, and a rewind when the speed controller asks for one. Notification values 0xffff and
 * 0xfffd end the action with success and failure.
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

import java.util.Date;
import java.util.TimerTask;

public final class SendBinaryPackagesLegacyAction extends CharacteristicAction
{
    private byte[] binaryData;
    private float connectionInterval;
    private ActionByteListener progressListener;
    private int packageCount;
    private volatile int requestedPackage;
    private float progressStep;
    private byte progressIndex;
    /**
     * Counts writes since the last speed-controller rewind, resends included, and is passed to
     * checkSpeed.
     */
    private int sentCount;
    private SpeedController speedController;
    private SendWindowRunnable sendRunnable;
    private int currentPackage;
    private int sendWindowEnd;
    private int lastRequestedPackage;
    /**
     * Set when the send loop has stopped at the window end, so the next notification restarts it.
     */
    private boolean restartPending;
    /**
     * Time in ms of the last change of the requested package, or of the last resend.
     */
    private long lastChangeTime;

    public SendBinaryPackagesLegacyAction(BoltDevice boltDevice)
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
        Float interval = (Float) extras.get(BoltCharacteristicKeys.CONNECTION_INTERVAL);
        connectionInterval = interval == null ? 0.0f : interval.floatValue();
        requestedPackage = ByteUtils.unboxOrDefault((Integer) extras.get(BoltCharacteristicKeys.REQUEST_PACKAGE), 0);
        progressListener = (ActionByteListener) extras.get(BoltCharacteristicKeys.OAD_CALLBACK);

        if(binaryData == null || progressListener == null || callback == null)
        {
            return false;
        }

        // Integer division: 2000 bytes give 125 packages and a progressStep of 1.25 packages per
        // percent.
        packageCount = binaryData.length / 16;
        progressStep = packageCount / 100.0f;
        progressIndex = 0;
        lastRequestedPackage = requestedPackage;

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

        progressIndex = 0;
        sentCount = 0;
        restartPending = false;
        lastChangeTime = new Date().getTime();
        currentPackage = requestedPackage;
        // Starting below any valid index makes the next call always set the window.
        sendWindowEnd = -1;
        updateSendWindow();
        speedController = SpeedController.create(connectionInterval, requestedPackage);
        sendRunnable = new SendWindowRunnable();
        if(!post(sendRunnable, (long) speedController.getPackageInterval()))
        {
            Log.e(actionName, "internalExecute() - can't post runnable");
            finish(BoltResultCode.FAILED);
        }
    }

    private void updateSendWindow()
    {
        if(requestedPackage <= sendWindowEnd)
        {
            return;
        }

        // The window covers the requested package and the next 125, clipped to the last package:
        // with 300 packages, request 0 gives 125 and request 250 gives 299. It only moves forward,
        // once the request passes the current end.
        sendWindowEnd = Math.min(packageCount - 1, requestedPackage + 125);
    }

    private void sendPacket(final int packageManagerIndex)
    {
        if(packageManagerIndex < 0 || packageManagerIndex >= packageCount)
        {
            return;
        }
        // 2-byte little-endian package index followed by 16 data bytes
        byte[] characteristicByteDataWritePackage = new byte[18];
        characteristicByteDataWritePackage[0] = (byte) (packageManagerIndex & 0xff);
        characteristicByteDataWritePackage[1] = (byte) (packageManagerIndex >> 8 & 0xff);
        System.arraycopy(binaryData, packageManagerIndex * 16, characteristicByteDataWritePackage, 2, 16);
        writeCharacteristic("f000ffc1-0451-4000-b000-000000000000", characteristicByteDataWritePackage, 1);
        sentCount++;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if(newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Losing the link only unregisters, without calling finish.
            unregister();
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
        StringBuilder sb = new StringBuilder("onCharacteristicChanged() - mRequestPackage=").append(requestedPackage);

        // The reply is read as a 16-bit value: 0xffff finishes with success and 0xfffd with
        // failure, before any resend or window logic runs.
        if(requestedPackage == 0xffff)
        {
            finish(BoltResultCode.SUCCESS);
            return;
        }

        if(requestedPackage == 0xfffd)
        {
            Log.e(actionName, "onCharacteristicChanged() - Bolt announces that OAD failed.");
            finish(BoltResultCode.FAILED);
            return;
        }

        long now = new Date().getTime();
        boolean needToSend = false;
        // A request that stays the same for at least 1 s triggers one resend: request 40 at 0 ms
        // and again at 600 ms sends nothing, but at 1100 ms it resends 40 and resets the clock, so
        // the next resend waits until 2100 ms.
        if(lastRequestedPackage != requestedPackage)
        {
            lastRequestedPackage = requestedPackage;
            lastChangeTime = now;
        }
        else
        {
            if(now - lastChangeTime >= 1000)
            {
                needToSend = true;
                lastChangeTime = now;
            }
        }

        if(needToSend)
        {
            sendPacket(requestedPackage);
        }

        // When the speed controller reports true, the write count restarts and sending rewinds to
        // the requested package.
        if(speedController.checkSpeed(requestedPackage, sentCount))
        {
            sentCount = 0;
            currentPackage = requestedPackage;
        }

        updateSendWindow();
        // The loop was parked at the window end, so this cancels the 10 s error timer, rewinds to
        // the requested package and restarts sending. A failed post ends the action.
        if(restartPending)
        {
            if(timeoutTask != null)
            {
                try
                {
                    timeoutTask.cancel();
                    timeoutTask = null;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            restartPending = false;
            currentPackage = requestedPackage;
            if(!post(sendRunnable, (long) speedController.getPackageInterval()))
            {
                Log.e(actionName, "onCharacteristicChanged() - Can't post runnable");
                finish(BoltResultCode.FAILED);
            }
        }
    }

    final class SendWindowRunnable implements Runnable
    {
        @Override public void run()
        {
            // Progress follows packets sent, not packets acknowledged, and rises at most one
            // percent per tick: with step 1.25, package 2 moves the index from 0 to 1.
            if(currentPackage > (progressIndex + 1) * progressStep)
            {
                progressIndex ++;
                progressListener.onActionByte(SendBinaryPackagesLegacyAction.this, progressIndex);
            }

            if(started)
            {
                if(currentPackage <= packageCount - 1)
                {
                    sendPacket(currentPackage);
                    currentPackage++;
                }
            }

            // Past the window end the runnable is not re-posted, so sending pauses until a
            // notification restarts it or the timer fails the action.
            if(currentPackage > sendWindowEnd)
            {
                // if Bolt does not request the first package within 10 sec, terminate
                restartPending = true;

                // The timeout will be canceled when a notification is received from bolt.
                // This will restart the window
                timeoutTask = new ErrorTimeoutTask();
                BoltDevice.kTimer.schedule(timeoutTask, 10000);
            }
            else if(!post(sendRunnable, (long) speedController.getPackageInterval()))
            {
                Log.e(actionName, "<SendBinaryPackagesRunnable - run()> Can't post runnable");
                finish(BoltResultCode.FAILED);
            }
        }
    }

    final class ErrorTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // The timer runs on its own thread, so finish is posted rather than called directly.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    finish(BoltResultCode.BLUETOOTH_GATT_ERROR);
                }
            }, 0);
        }
    }
}
