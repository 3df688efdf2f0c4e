/*
 * Base for one asynchronous GATT operation on a device; as a BluetoothGattCallback it also
 * receives that device's GATT events. start() marks the action started, schedules an optional
 * timeout on the shared BoltDevice.kTimer, and posts onto the device executor a runnable that
 * checks the precondition, then the inputs, then calls execute. finish() goes through stop(),
 * which cancels the timeout, stops any chained nextAction, runs onStop and clears started; the
 * callback fires only when stop reports the action was running, so a result is delivered at most
 * once per start. A timeout fires on the timer thread and reposts onTimeout onto the executor, so
 * it runs serialized with the action's other work.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import com.evlaria.bolt.AdapterDevice;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.listener.NameFilter;
import com.evlaria.bolt.utilities.NotificationCenter;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * Base for one GATT operation on a device. start() schedules it on the device executor, and stop()
 * or finish() ends it. Subclasses override execute and the GATT callbacks.
 */
public class BoltAction extends BluetoothGattCallback {
    /**
     * When set, replaces isSupported entirely as the precondition check.
     */
    protected NameFilter validator;
    /**
     * Stopped together with this action whenever stop runs.
     */
    public BoltAction nextAction;
    public TimerTask timeoutTask;
    public ActionResultListener callback;
    /**
     * Milliseconds; zero means no timeout is scheduled.
     */
    public int timeout;
    public AdapterDevice device;
    public Handler handler = new Handler(Looper.getMainLooper());
    public String actionName;
    public boolean started;
    /**
     * Handshake flag between the thread calling start and the executor thread.
     */
    private volatile boolean ready;
    public HashMap<BoltCharacteristicKeys, Object> extras;
    protected long startTime;
    protected long endTime;

    /**
     * Runs on the timer thread and only reposts onTimeout to the executor; if the device has no
     * executor, post returns false and the timeout is dropped.
     */
    public final class TimeoutTask extends TimerTask {
        @Override
        public final void run() {
            post(new Runnable() {
                public final void run() {
                    onTimeout();
                }
            }, 0);
        }
    }

    public BoltAction(BoltDevice device) {
        // Throws AssertionFailedError on null; the cast throws ClassCastException for any device
        // that is not an AdapterDevice.
        Assert.assertNotNull("Device must be not null.", device);
        this.device = (AdapterDevice) device;
        this.timeout = 0;
        this.validator = null;
        this.callback = null;
        this.extras = null;
        this.actionName = getClass().getSimpleName();
        this.nextAction = null;
        this.timeoutTask = null;
        this.startTime = 0L;
        this.endTime = 0L;
    }

    /**
     * Called once per delivered result; the default is an empty map, and subclasses override to
     * add their results.
     */
    protected HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        return new HashMap<BoltDeviceDataKeys, Object>();
    }

    public final BoltAction setTimeout(int timeout) {
        // Negative values clamp to zero, so setTimeout(-5) disables the timer.
        this.timeout = Math.max(0, timeout);
        return this;
    }

    public final BoltAction setValidator(NameFilter validator) {
        this.validator = validator;
        return this;
    }

    public final BoltAction start() {
        // A second start while running does nothing and returns this.
        if (!started) {
            started = true;
            startTime = new Date().getTime();
            if (BoltDevice.kTimer == null) {
                // started is already true here, so finish's stop succeeds and the callback still
                // receives the error code.
                finish(BoltResultCode.TIMER_INVALIDED);
            } else if (device.getExecutor() == null) {
                finish(BoltResultCode.HANDLER_INVALIDED);
            } else {
                if (timeout > 0) {
                    if (timeoutTask != null) {
                        // Cancels a leftover task and purges cancelled tasks from the shared timer
                        // queue.
                        timeoutTask.cancel();
                        BoltDevice.kTimer.purge();
                    }
                    timeoutTask = new TimeoutTask();
                    BoltDevice.kTimer.schedule(timeoutTask, timeout);
                }
                // Reset before posting and set after, and the runnable spins until it sees true,
                // so the work begins only once start has finished scheduling it.
                ready = false;
                device.getExecutor().postDelayed(new Runnable() {
                    public final void run() {
                        // wait until the posting thread has finished setting up
                        while (!ready);
                        // Checked in order: a failed precondition gives UNSUPPORTED before inputs
                        // are checked; bad inputs give INPUTS_INVALIDED.
                        if (!checkPrecondition()) {
                            finish(BoltResultCode.UNSUPPORTED);
                        } else if (!hasValidInputs()) {
                            finish(BoltResultCode.INPUTS_INVALIDED);
                        } else {
                            BoltAction.this.execute();
                        }
                    }
                }, 0);
                ready = true;
            }
        }
        return this;
    }

    protected void execute() {}

    protected boolean hasValidInputs() {
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // newState 0 is STATE_DISCONNECTED and status 0 is GATT_SUCCESS, so a disconnect or any
        // failing status ends the action through unregister, without the result callback.
        if (newState == 0 || status != 0) {
            unregister();
        }
    }

    protected final boolean checkPrecondition() {
        if (validator == null) {
            return isSupported();
        }
        // The validator sees the firmware version string the device stores as its name.
        return validator.matches(device.getFirmwareVersion());
    }

    protected boolean isSupported() {
        return true;
    }

    public final void closeGatt() {
        try {
            // Any exception, such as a null gatt, is printed and swallowed.
            device.getGatt().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean refreshGatt() {
        boolean ok;
        try {
            // Calls the gatt's refresh method reflectively; any exception, including a missing
            // method or null gatt, yields false.
            Method localMethod = device.getGatt().getClass().getMethod("refresh",
                    new Class[0]);
            if (localMethod == null) {
                return false;
            }
            ok = ((Boolean) localMethod.invoke(device.getGatt(), new Object[0])).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Returns true only on the first call after start; timeout and next action are torn down even
     * when the action never started.
     */
    public final boolean stop() {
        boolean stopped = false;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (nextAction != null) {
            nextAction.stop();
            nextAction = null;
        }
        // Runs on every call, whether or not the action was started.
        onStop();
        if (started) {
            endTime = new Date().getTime();
            started = false;
            stopped = true;
        }
        return stopped;
    }

    protected void onStop() {}

    public final void unregister() {
        // Publishes this action under the device address only when stop actually ended it; publish
        // errors are printed and swallowed.
        if (stop()) {
            try {
                NotificationCenter.publish(this.device.getAddress(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onTimeout() {
        // Default handling ends the action with TIME_OUT; subclasses may override it.
        finish(BoltResultCode.TIME_OUT);
    }

    public final void finish(BoltResultCode resultCode) {
        // A later finish finds started false, so it neither invokes the callback nor builds
        // extras.
        if (stop() && callback != null) {
            new StringBuilder("finish() - invoke callback - result=")
                    .append(resultCode);
            callback.onActionResult(this, resultCode, getResultExtras());
        }
    }

    /**
     * Returns false without posting when there is no device or executor; delay is in milliseconds.
     */
    public final boolean post(Runnable runnable, long delay) {
        if (device == null || device.getExecutor() == null) {
            return false;
        }
        device.getExecutor().postDelayed(runnable, delay);
        return true;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {}

    /**
     * Empty hook carrying the read bytes; subclasses override it.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status) {}

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    /**
     * Empty hook carrying the notified bytes; subclasses override it.
     */
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {}

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
}
