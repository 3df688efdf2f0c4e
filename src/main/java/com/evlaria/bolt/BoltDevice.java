/*
 * Wraps one Bluetooth LE bulb in a state machine that runs one request at a time. Each public
 * command builds an action object, attaches a result listener and starts it only when the current
 * state allows; while it runs, the state is BUSY, CONNECTING, PREPARING or UPDATING. Platform GATT
 * callbacks are copied onto a per-device background queue and forwarded there to whichever action
 * is current, so actions see events in arrival order on one thread. When an action reports, its
 * listener confirms under a private lock that it is still current, sets the next state, clears the
 * slot, then maps the internal result code to a public result and an optional data map for the
 * caller. The expected order is connect, then prepare, then READY-gated commands; disconnect() or
 * an address-keyed notification tears the connection down and returns the device to DISCONNECTED.
 */
package com.evlaria.bolt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.BulbCommandAction;
import com.evlaria.bolt.action.CharacteristicReadAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.action.basic.ConnectAction;
import com.evlaria.bolt.action.basic.FirmwareVersionAction;
import com.evlaria.bolt.action.basic.ReadDeviceInfoAction;
import com.evlaria.bolt.action.basic.ReadNameAction;
import com.evlaria.bolt.action.basic.WriteDeviceNameAction;
import com.evlaria.bolt.action.oad.OadAction;
import com.evlaria.bolt.action.version3_7_8.DeviceInfoAction;
import com.evlaria.bolt.action.version3_7_8.PinCodeAction;
import com.evlaria.bolt.action.version3_7_8.SerialNumberAction;
import com.evlaria.bolt.action.version3_7_8.SetPinCodeAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltInfoCommand;
import com.evlaria.bolt.enums.BoltLedMode;
import com.evlaria.bolt.enums.BoltOadMode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.PinCodeOperation;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.enums.external.BoltProximityMode;
import com.evlaria.bolt.internal.action.BoltActionFactory;
import com.evlaria.bolt.internal.action.BoltProximityActions;
import com.evlaria.bolt.internal.action.BoltSettingsActions;
import com.evlaria.bolt.listener.ActionByteListener;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.listener.ReadyCheck;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.listener.external.BoltDeviceCallback;
import com.evlaria.bolt.listener.external.BoltDeviceOADCallback;
import com.evlaria.bolt.listener.external.BoltDeviceReadRSSICallback;
import com.evlaria.bolt.struct.external.BLINK;
import com.evlaria.bolt.struct.external.CONNECTION_PARAMETERS_REQUEST;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.BackgroundHandler;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.NotificationCenter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import junit.framework.Assert;

/**
 * Provides methods to connect to a Bolt device and interact with it.
 */
public class BoltDevice implements Parcelable, Observer {

    /**
     * One Timer shared by every instance in the process. A java.util.Timer runs all of its
     * scheduled tasks one after another on a single background thread, so a slow task delays every
     * task queued behind it, whichever device scheduled it.
     */
    public static final Timer kTimer = new Timer();

    /**
     * Restores a device from a parcel by looking up its address.
     */
    public static final Creator<BoltDevice> CREATOR = new Creator<BoltDevice>() {
        // Only the address is read back, which matches writeToParcel. Unparceling therefore
        // returns the instance already registered with the adapter under that address instead of
        // constructing a new device, so object identity, callbacks and connection state carry over
        // to the receiving component. The registry read happens while the adapter class monitor is
        // held.
        @Override
        public BoltDevice createFromParcel(Parcel source) {
            String address = source.readString();
            synchronized (BoltAdapter.class) {
                // The registry value is cast to BoltDevice here; if the registry held an object of
                // another type under this address, the cast would throw ClassCastException at this
                // point.
                return (BoltDevice) BoltAdapter.devices.get(address);
            }
        }

        @Override
        public BoltDevice[] newArray(int size) {
            // Parcelable.Creator requires this to build typed arrays for parceled collections; the
            // elements of the new array start as null.
            return new BoltDevice[size];
        }
    };

    /**
     * Private monitor for the transitions of currentAction, previousAction and state made by
     * startAction, by every completion listener and by the disconnect teardown. It is separate
     * from the instance monitor taken by the synchronized public methods, so a listener can finish
     * an action while another thread holds the instance monitor outside a lock block.
     */
    private final Object lock = new Object();
    protected volatile String name;
    /**
     * Read by the prepare() listener when the firmware check succeeds: the two NORMAL_MODE values
     * lead to READY and any other value leads to OAD. Nothing in this class assigns it, so
     * whatever code sets it has to do so before that listener runs; a field still null at that
     * moment compares unequal to both normal modes and sends the device to OAD.
     */
    protected volatile BoltOadMode firmwareMode;
    /**
     * String-keyed map exposed by getCharacteristics and getCharacteristicsUUIDs. It is not
     * assigned anywhere in this class, and getCharacteristicsUUIDs returns null while it is unset.
     */
    protected volatile HashMap<String, BluetoothGattCharacteristic> characteristics;
    /**
     * Connection handle that the GATT callbacks compare against by identity, so events from any
     * other handle are dropped. disconnect() closes the handle it captured but leaves this field
     * set, and readRSSI calls it directly.
     */
    protected volatile BluetoothGatt gatt;
    /**
     * Per-device queue that runs GATT events, disconnect teardown and RSSI delivery. Created in
     * the constructor and replaced by disconnect(), which stops the old queue after teardown.
     */
    protected volatile BackgroundHandler taskQueue = null;

    /**
     * Source of the address used for the log tag, the NotificationCenter subscription, getAddress
     * and parceling.
     */
    protected volatile BluetoothDevice bluetoothDevice;
    /**
     * Current lifecycle state. It is volatile because ReadyCheck bodies, listeners and queue
     * runnables read it on different threads, and it is written in several places: under the
     * instance monitor, under the lock, and in the unexpected-disconnect runnable without any
     * lock.
     */
    private volatile BoltDeviceState state;
    /**
     * Receives onDisconnectUnexpectedly from two paths, the connection-state callback when no
     * action is running and update(); a null value is allowed and only produces a log line.
     */
    private BoltDeviceCallback deviceCallback;
    /**
     * Callback of the most recently started action. startAction overwrites it on each start, which
     * is why listeners first check that their action is still current before reading it; a late
     * result for an older action is dropped before it could reach the newer caller.
     */
    private BoltDeviceActionCallback actionCallback;
    /**
     * Set by readRSSI and read on the task queue when an RSSI result arrives. A second readRSSI
     * before the first result replaces it, so both results then go to the newer callback.
     */
    private BoltDeviceReadRSSICallback rssiCallback;
    /**
     * The action that GATT events are forwarded to and whose result is accepted; null while idle.
     * Listeners compare the reporting action with this field by identity, so results from any
     * other action object are ignored.
     */
    private BoltAction currentAction;
    /**
     * Last finished action, kept for getPreActionName; the disconnect teardown sets it back to
     * null.
     */
    private BoltAction previousAction;
    private String logTag;

    /**
     * Lifecycle flag returned by isInvalid; the constructor sets it false and this class does not
     * change it afterwards.
     */
    volatile boolean invalid;

    /**
     * Platform callback object for the connection. Every method either posts a runnable to
     * taskQueue with zero delay or does nothing, so action code runs on the device queue rather
     * than on the Bluetooth binder thread, and events keep their arrival order there.
     */
    protected BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Unlike the other callbacks, this one is not filtered by handle identity, so a state
        // change from any connection is handled. A running action receives it, which is how
        // connection steps inside actions learn the outcome. With no action, a disconnect or a
        // non-success status closes the current handle, sets DISCONNECTED and raises
        // onDisconnectUnexpectedly, while a successful connected event with no action is ignored.
        @Override
        public void onConnectionStateChange(
                final BluetoothGatt gatt,
                final int status,
                final int newState) {

            // Hand the callback over to the device's task queue
            taskQueue.postDelayed(
                    new Runnable() {
                        // Runs on the device queue. Because disconnect() installs a new queue, an
                        // event arriving after a disconnect call is handled on the new queue,
                        // possibly before the old queue has finished its teardown.
                        @Override
                        public void run() {
                            // currentAction is read when the runnable runs, not when the event
                            // arrived, so an action started in between receives the event, and one
                            // that finished in between does not.
                            if (currentAction != null) {
                                currentAction.onConnectionStateChange(gatt, status, newState);
                            } else if (
                                    newState == BluetoothProfile.STATE_DISCONNECTED
                                            || status != BluetoothGatt.GATT_SUCCESS) {
                                // Closes whatever handle the field holds when this runs, which can
                                // differ from the gatt argument if another connection replaced it
                                // after the event was posted.
                                if (BoltDevice.this.gatt != null) {
                                    BoltDevice.this.gatt.close();
                                }
                                // Set without the lock. Because DISCONNECTED is the state
                                // connect() requires, the caller can start a new connection
                                // straight from the disconnect notification.
                                state = BoltDeviceState.DISCONNECTED;
                                // A device with no registered callback still ends DISCONNECTED;
                                // only the notification is lost, and the loss is logged at the
                                // highest severity.
                                if (deviceCallback == null) {
                                    Log.wtf(
                                            logTag,
                                            "onConnectionStateChange() - can't send callback "
                                                    + "disconnect unexpectedly");
                                } else {
                                    Log.i(
                                            logTag,
                                            "onConnectionStateChange() - send callback disconnect "
                                                    + "unexpectedly");
                                    // The device itself is passed, so a caller handling several
                                    // devices with one callback can tell which one dropped.
                                    deviceCallback.onDisconnectUnexpectedly(BoltDevice.this);
                                }
                            }
                        }
                    }, 0);
        }

        // Posts only if an action exists on arrival and re-checks inside the runnable, because the
        // action may have finished or been stopped by disconnect before the queue reaches it; a
        // discovery result with nothing running is dropped.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Identity comparison with the field: results from any handle other than the one
            // stored now are discarded without touching the current action.
            if (gatt == BoltDevice.this.gatt) {
                // Hand the callback over to the device's task queue
                if (currentAction != null) {
                    taskQueue.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Second check on the queue thread: between posting and
                                    // running, a listener or the disconnect teardown may have
                                    // cleared currentAction.
                                    if (currentAction != null) {
                                        currentAction.onServicesDiscovered(gatt, status);
                                    }
                                }
                            }, 0);
                }
            }
        }

        // The snapshot is passed next to the characteristic. The characteristic object is shared
        // with the Bluetooth stack, so when the runnable runs, its getValue() may already hold
        // newer bytes; action code should use the separate value argument. A null characteristic
        // or a null value produces a null snapshot.
        @Override
        public void onCharacteristicRead(
                final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic,
                final int status) {
            if (gatt == BoltDevice.this.gatt) {
                // Copy the value before handing it to another thread
                final byte[] value =
                        characteristic == null || characteristic.getValue() == null
                                ? null
                                : (byte[]) characteristic.getValue().clone();

                // Hand the callback over to the device's task queue
                if (currentAction != null) {
                    // The runnable captures the handle, the characteristic, the snapshot and the
                    // status as final locals, so later callbacks cannot overwrite what this event
                    // delivers.
                    taskQueue.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (currentAction != null) {
                                        currentAction.onCharacteristicRead(
                                                gatt, characteristic, value, status);
                                    }
                                }
                            }, 0);
                }
            }
        }

        // Write completions carry only the status; nothing is copied, so an action that needs the
        // written bytes reads them from the characteristic when the runnable runs.
        @Override
        public void onCharacteristicWrite(
                final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic,
                final int status) {
            if (gatt == BoltDevice.this.gatt) {
                // Hand the callback over to the device's task queue
                if (currentAction != null) {
                    // Same zero-delay posting as the other callbacks, so a write completion cannot
                    // overtake a notification that arrived before it.
                    taskQueue.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (currentAction != null) {
                                        currentAction.onCharacteristicWrite(
                                                gatt, characteristic, status);
                                    }
                                }
                            }, 0);
                }
            }
        }

        // Notifications are forwarded as onCharacteristicNotified with a copy taken on arrival.
        // When several arrive quickly, each runnable keeps its own copy, so the action sees every
        // payload in order rather than only the most recent one.
        @Override
        public void onCharacteristicChanged(
                final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (gatt == BoltDevice.this.gatt) {
                // Copy the value before handing it to another thread
                final byte[] value =
                        characteristic == null
                                ? null
                                : (byte[]) characteristic.getValue().clone();

                // Hand the callback over to the device's task queue
                if (currentAction != null) {
                    taskQueue.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (currentAction != null) {
                                        currentAction.onCharacteristicNotified(
                                                gatt, characteristic, value);
                                    }
                                }
                            }, 0);
                }
            }
        }

        // Descriptor write results reach the current action under the same identity and null
        // checks as the other callbacks.
        @Override
        public void onDescriptorWrite(
                final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                final int status) {
            if (gatt == BoltDevice.this.gatt) {
                // Hand the callback over to the device's task queue
                if (currentAction != null) {
                    taskQueue.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (currentAction != null) {
                                        currentAction.onDescriptorWrite(gatt, descriptor, status);
                                    }
                                }
                            }, 0);
                }
            }
        }

        // RSSI results bypass the action machinery: they go to rssiCallback even while an action
        // is running, and they do not change state. The status argument is not examined, so the
        // callback receives the rssi value the platform supplied whatever the status.
        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            if (gatt == BoltDevice.this.gatt) {
                taskQueue.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // A null callback drops the value. readRSSI is the only method
                                // that sets this private field and nothing clears it, so the last
                                // registered callback keeps receiving any later RSSI result.
                                if (rssiCallback != null) {
                                    rssiCallback.onCompleted(BoltDevice.this, rssi);
                                }
                            }
                        }, 0);
            }
        }
    };

    // ##############################################################################
    // Public

    /**
     * Creates an instance of the Java class
     *
     * @param bluetoothDevice BluetoothDevice
     * @see BluetoothDevice
     **/

    BoltDevice(BluetoothDevice bluetoothDevice) {
        // Throws before any field is set, so a null device never gets a queue or a notification
        // subscription.
        Assert.assertNotNull("Device must be not null.", bluetoothDevice);
        // Embedding the address lets log lines from several devices be told apart; the same tag is
        // handed to each BackgroundHandler this class creates.
        logTag = BoltDevice.class.getSimpleName() + " - " + bluetoothDevice.getAddress();
        this.bluetoothDevice = bluetoothDevice;
        // DISCONNECTED is the state connect() requires, so a new device goes through connect and
        // then prepare before any READY-gated command can start.
        this.state = BoltDeviceState.DISCONNECTED;
        // Starts false; isInvalid reports it.
        this.invalid = false;
        this.taskQueue = new BackgroundHandler(logTag);

        // Subscribe to notifications for this device address
        NotificationCenter.subscribe(bluetoothDevice.getAddress(), this);
    }

    /**
     * Returns the live map, not a copy, so callers see later changes and can change it themselves;
     * the instance monitor is held only for the read.
     */
    public synchronized HashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public BoltDeviceCallback getCallback() {
        return deviceCallback;
    }

    /**
     * Subscribe to device event
     *
     * @param callback BoltDeviceCallback
     */
    public void setCallback(BoltDeviceCallback callback) {
        // No lock is taken; the new callback applies to the next unexpected-disconnect report,
        // including one already posted to the queue but not yet run.
        this.deviceCallback = callback;
    }

    /**
     * Get current Bolt state
     */
    public BoltDeviceState getState() {
        return state;
    }

    /**
     * Gets the address of the Bolt device.
     *
     * @return A string representing the address in X:X:X:X:X:X format.
     */
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Indicates whether Bolt device life cycle is end or not
     *
     * @return Lifecycle is end or not
     */
    public boolean isInvalid() {
        return invalid;
    }

    public String getCurrentActionName() {
        // Reads the action slot without the lock, so the name may be stale by the time it is used;
        // null means no action is running.
        return currentAction == null ? null : currentAction.actionName;
    }

    public String getPreActionName() {
        // Null before any action has finished and again after the disconnect teardown clears it.
        return previousAction == null ? null : previousAction.actionName;
    }



    // ##############################################################################
    // Run action
    private boolean runModeAction(BoltInfoCommand mode, BoltDeviceActionCallback callback) {
        // The MODE extra tells the shared device-info action which single item to fetch.
        // getMacAddress, getImageBFirmwareVersion and getSerialNumber from READY all come through
        // here.
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.MODE, mode);

        // Timeouts in this class are passed in milliseconds, as the setConfig and readConfig
        // parameter docs state, so this is ten seconds.
        BoltAction action = new ReadDeviceInfoAction(this).setTimeout(10000);

        // The extras map is assigned after construction and before runAction, so the action can
        // find MODE when start() is called.
        action.extras = extras;
        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // READY for every result code, including a time-out, so a
                                        // failed info read leaves the device able to take the next
                                        // command.
                                        return BoltDeviceState.READY;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        HashMap<BoltDeviceActionKeys, Object> data =
                                                new HashMap<>();
                                        BoltDeviceActionKeys key;
                                        // Chooses the public key for the single INFO value:
                                        // FIRMWARE_VERSION maps to IMAGE_B_FIRMWARE_VERSION,
                                        // SERIAL_NUMBER to SERIAL_NUMBER, and every other mode,
                                        // MAC_ADDRESS included, falls to MAC_ADDRESS. A new
                                        // BoltInfoCommand routed here without its own case would
                                        // be reported under the MAC key.
                                        switch (mode) {
                                            case FIRMWARE_VERSION:
                                                key =
                                                        BoltDeviceActionKeys
                                                                .IMAGE_B_FIRMWARE_VERSION;
                                                break;
                                            case SERIAL_NUMBER:
                                                key = BoltDeviceActionKeys.SERIAL_NUMBER;
                                                break;
                                            default:
                                                key = BoltDeviceActionKeys.MAC_ADDRESS;
                                                break;
                                        }
                                        // The INFO value is passed through untouched. outputData
                                        // is a HashMap, so a missing entry yields null and the
                                        // caller's map holds the key with a null value.
                                        data.put(key, outputData.get(BoltDeviceDataKeys.INFO));

                                        return data;
                                    }
                                };

                        // The identity check drops a result from an action that disconnect stopped
                        // or that a newer start replaced, so a late report cannot overwrite the
                        // state set for the current one.
                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            // Moving the action to previousAction serves getPreActionName;
                            // clearing currentAction makes the GATT forwarders stop delivering
                            // events to it.
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        // Everything from here on runs after the lock is released, so other
                        // threads can finish or start actions while caller code in the callback
                        // executes.
                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            // Six codes pass through by name; any other internal code, such as
                            // INVALID_RESPONSE or a group or passcode code, reaches the caller as
                            // FAILED.
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            // Result data is built only on SUCCESS. For every other result the
                            // callback receives a null map, so callers must not read data after a
                            // failure or time-out.
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);

                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        // The READY check happens in runAction; in any other state the built action is discarded
        // unstarted and false comes back.
        return runAction(action, callback);
    }

    /**
     * Entry point for ordinary commands: only a READY device accepts them, and it stays BUSY until
     * the listener sets the next state. Holding the instance monitor makes the state check and the
     * start atomic with respect to the other synchronized public methods.
     */
    private synchronized boolean runAction(BoltAction action,
            BoltDeviceActionCallback callback) {
        if (state != BoltDeviceState.READY) {
            return false;
        }

        return startAction(action, callback, BoltDeviceState.BUSY);
    }

    /**
     * Variant for lifecycle steps that start from other states and move to a custom one, for
     * example connect from DISCONNECTED to CONNECTING or updateFirmware from OAD or READY to
     * UPDATING. The ReadyCheck is evaluated while the instance monitor is held, so the check and
     * the start cannot interleave with another public call.
     */
    private synchronized boolean runActionWhen(BoltAction action,
            BoltDeviceState nextState,
            ReadyCheck condition,
            BoltDeviceActionCallback callback) {
        if (!condition.isReady()) {
            return false;
        }

        return startAction(action, callback, nextState);
    }

    /**
     * Last step of every action start. It records the callback and the action, switches to
     * nextState and starts the action inside the lock, so no result can be processed before
     * currentAction points at the action. Example: from READY with a fresh action and nextState
     * BUSY, lastState is READY, state becomes BUSY, start() runs and true is returned.
     */
    private boolean startAction(BoltAction action,
            BoltDeviceActionCallback callback,
            BoltDeviceState nextState) {
        // The assertion fires before any field changes, so a null callback throws and leaves the
        // state and the action slot as they were.
        Assert.assertNotNull("Action callback must be not null", callback);

        synchronized (lock) {
            actionCallback = callback;
            currentAction = action;

            BoltDeviceState lastState = state;
            state = nextState;

            // A null action, or one that reports it has already started, is refused. The previous
            // state is restored unless nextState is DISCONNECTED, in which case the device stays
            // DISCONNECTED. Example: passing an already started action from READY with BUSY puts
            // the state back to READY and returns false.
            if (currentAction == null || currentAction.started) {
                if (state != BoltDeviceState.DISCONNECTED) {
                    state = lastState;
                }

                return false;
            }

            // start() runs while the lock is held. Java monitors are reentrant, so a listener
            // invoked synchronously from start() on this thread can enter the lock again, and it
            // will find currentAction already set to this action.
            action.start();
            return true;
        }
    }

    /**
     * Shared listener for commands that report only success or failure: next state READY and no
     * result data. A new instance is made per call, and its identity check uses the action handed
     * to it, so the listener is not bound to one particular action object.
     */
    private ActionResultListener createCompletionListener() {
        return new ActionResultListener() {
            @Override
            public void onActionResult(final BoltAction action,
                    final BoltResultCode resultCode,
                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                // Initialize results data for specific cases
                ActionOutcome outcome =
                        new ActionOutcome() {
                            @Override
                            public BoltDeviceState getNextState() {
                                // READY whatever the result code, so a failed simple command
                                // leaves the device ready for a retry.
                                return BoltDeviceState.READY;
                            }

                            @Override
                            public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                // Null even for SUCCESS, so callers of these commands receive a
                                // null data map for every result and learn the outcome only from
                                // the result code.
                                return null;
                            }
                        };

                synchronized (lock) {
                    if (action != currentAction) {
                        return;
                    }

                    // Generic paths for all action
                    state = outcome.getNextState();
                    previousAction = currentAction;
                    currentAction = null;
                }

                // startAction asserts that the callback is non-null before storing it, so this
                // branch only guards the case of a report arriving when no callback has been
                // stored.
                if (actionCallback == null) {
                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                } else {
                    BoltDeviceActionResult result;
                    switch (resultCode) {
                        case TIME_OUT:
                            result = BoltDeviceActionResult.TIME_OUT;
                            break;
                        case SUCCESS:
                            result = BoltDeviceActionResult.SUCCESS;
                            break;
                        case BLUETOOTH_OFF:
                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                            break;
                        case UNSUPPORTED:
                            result = BoltDeviceActionResult.UNSUPPORTED;
                            break;
                        case INPUTS_INVALIDED:
                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                            break;
                        case BLUETOOTH_GATT_ERROR:
                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                            break;
                        default:
                            result = BoltDeviceActionResult.FAILED;
                            break;
                    }
                    HashMap<BoltDeviceActionKeys, Object> data = null;
                    if (result == BoltDeviceActionResult.SUCCESS) {
                        data = outcome.getResultData();
                    }
                    Log.i(
                            logTag,
                            "completedAction() - send callback - action=" + action.getClass()
                                    .toString()
                                    + " result=" + result);
                    actionCallback.onActionCompletion(BoltDevice.this, result, data);
                }
            }
        };
    }

    /**
     * Listener used by every setScheduler overload and by setSchedulerSunrise. On SUCCESS the
     * action's SCHEDULER_ID output is returned under the public key of the same name; otherwise
     * the caller gets a null map.
     */
    private ActionResultListener createSchedulerIdListener() {
        return new ActionResultListener() {
            @Override
            public void onActionResult(final BoltAction action,
                    final BoltResultCode resultCode,
                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                // Initialize results data for specific cases
                ActionOutcome outcome =
                        new ActionOutcome() {
                            @Override
                            public BoltDeviceState getNextState() {
                                // READY for every outcome, so a rejected schedule leaves the
                                // device ready for another command.
                                return BoltDeviceState.READY;
                            }

                            @Override
                            public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                // A fresh map per SUCCESS result; if the action stored no id, the
                                // key is still present with a null value.
                                HashMap<BoltDeviceActionKeys, Object> data = new HashMap<>();
                                data.put(
                                        BoltDeviceActionKeys.SCHEDULER_ID,
                                        outputData.get(BoltDeviceDataKeys.SCHEDULER_ID));

                                return data;
                            }
                        };

                synchronized (lock) {
                    if (action != currentAction) {
                        return;
                    }

                    // Generic paths for all action
                    state = outcome.getNextState();
                    previousAction = currentAction;
                    currentAction = null;
                }

                if (actionCallback == null) {
                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                } else {
                    BoltDeviceActionResult result;
                    switch (resultCode) {
                        case TIME_OUT:
                            result = BoltDeviceActionResult.TIME_OUT;
                            break;
                        case SUCCESS:
                            result = BoltDeviceActionResult.SUCCESS;
                            break;
                        case BLUETOOTH_OFF:
                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                            break;
                        case UNSUPPORTED:
                            result = BoltDeviceActionResult.UNSUPPORTED;
                            break;
                        case INPUTS_INVALIDED:
                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                            break;
                        case BLUETOOTH_GATT_ERROR:
                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                            break;
                        default:
                            result = BoltDeviceActionResult.FAILED;
                            break;
                    }
                    HashMap<BoltDeviceActionKeys, Object> data = null;
                    if (result == BoltDeviceActionResult.SUCCESS) {
                        data = outcome.getResultData();
                    }
                    Log.i(
                            logTag,
                            "completedAction() - send callback - action=" + action.getClass()
                                    .toString()
                                    + " result=" + result);
                    actionCallback.onActionCompletion(BoltDevice.this, result, data);
                }
            }
        };
    }

    // ##############################################################################
    // Bolt action
    /**
     * Connects to the Bolt device.
     *
     * @param callback BoltDeviceActionCallback
     * @return {@code true} if the action was started, {@code false} otherwise.
     * @see BoltDeviceActionCallback
     */
    public synchronized boolean connect(BoltDeviceActionCallback callback) {
        Log.i(logTag, "connect()");

        // 26 000 ms bounds the whole connect action, much longer than the ten seconds used for
        // simple reads.
        BoltAction action = new ConnectAction(this).setTimeout(26000);

        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // Success leads to CONNECTED, the state prepare()
                                        // requires; every other code returns to DISCONNECTED, the
                                        // state connect() requires, so a failed attempt can be
                                        // retried directly.
                                        return resultCode == BoltResultCode.SUCCESS
                                                ? BoltDeviceState.CONNECTED : BoltDeviceState
                                                .DISCONNECTED;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        // Connecting returns no data; the caller learns the
                                        // outcome from the result code and the device state.
                                        return null;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            // The caller is told after the state has already moved, so code inside
                            // the callback can call prepare() straight away on success or
                            // connect() again on failure.
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        // Only a DISCONNECTED device may connect. While the attempt runs the state is CONNECTING,
        // so a second connect, prepare or any READY-gated command returns false.
        return runActionWhen(
                action,
                BoltDeviceState.CONNECTING,
                new ReadyCheck() {
                    @Override
                    public boolean isReady() {
                        return state == BoltDeviceState.DISCONNECTED;
                    }
                },
                callback);
    }

    /**
     * Prepares a connected device and detects its firmware mode.
     */
    public synchronized boolean prepare(BoltDeviceActionCallback callback) {
        Log.i(logTag, "prepare()");

        // No timeout is set here, unlike connect and the ten-second reads, so the action's own
        // default applies.
        BoltAction action = new FirmwareVersionAction(this);
        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    // Beyond the two normal modes, two cases matter: a
                                    // firmwareMode still null after a successful check also gives
                                    // OAD, and any failure or time-out gives CONNECTED, so prepare
                                    // can run again without reconnecting.
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // Any firmware mode other than the two normal modes
                                        // puts the device into OAD state
                                        return resultCode == BoltResultCode.SUCCESS
                                                ? firmwareMode
                                                != BoltOadMode.NORMAL_MODE_NEW
                                                && firmwareMode
                                                != BoltOadMode.NORMAL_MODE_OLD
                                                ? BoltDeviceState.OAD
                                                : BoltDeviceState.READY : BoltDeviceState.CONNECTED;

                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        // Preparing returns no data; callers read getState() after
                                        // the callback to see whether the device is READY or OAD.
                                        return null;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        // Gated on CONNECTED, so connect must have succeeded first; while the firmware check runs,
        // the state is PREPARING.
        return runActionWhen(
                action,
                BoltDeviceState.PREPARING,
                new ReadyCheck() {
                    @Override
                    public boolean isReady() {
                        return state == BoltDeviceState.CONNECTED;
                    }
                },
                callback);
    }

    /**
     * Disconnects from the Bolt device.
     */
    public synchronized void disconnect() {
        Log.i(logTag, "disconnect()");

        // A second call returns here because the first already set DISCONNECTED, so teardown is
        // not queued twice.
        if (state == BoltDeviceState.DISCONNECTED) {
            // Already disconnected, nothing to do
            return;
        }

        // Mark as disconnected now; stop the action and close the connection on the task queue
        state = BoltDeviceState.DISCONNECTED;

        // The action, the handle and the queue are captured now because the fields can change
        // before the teardown runs, for example when a reconnect installs a new handle or starts a
        // new action.
        final BoltAction actionToStop;
        synchronized (lock) {
            actionToStop = currentAction;
        }
        // The field is read once; the teardown closes this captured handle even if a later
        // connection stores a different one before the runnable runs.
        final BluetoothGatt gattToClose = gatt;
        final BackgroundHandler queueToStop = taskQueue;
        // The new queue is installed before the old one is used, so GATT events and a reconnect
        // issued after this point go to the new queue, while events already posted to the old
        // queue run before the teardown.
        taskQueue = new BackgroundHandler(logTag);

        // Posting the teardown behind the events already queued means those events are still
        // delivered to the current action before it is stopped.
        queueToStop.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // The action is stopped only while it is still the one captured here.
                            // If it already finished, or a reconnect started a different action
                            // meanwhile, the newer action is left running.
                            if (actionToStop != null && currentAction == actionToStop) {
                                currentAction.stop();
                                currentAction = null;
                            }
                        }

                        // Closing the captured handle rather than the field leaves a handle from a
                        // later connection open.
                        if (gattToClose != null) {
                            gattToClose.close();
                        }

                        // Written outside the lock; getPreActionName returns null afterwards.
                        previousAction = null;

                        // The old queue is stopped from inside its own last posted task, after the
                        // action has been stopped and the handle closed.
                        queueToStop.stop();
                    }
                }, 0);
    }

    /**
     * Switch Bulb on/off
     *
     * @param on       status.
     * @param callback BoltDeviceActionCallback.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean switchBulb(boolean on, BoltDeviceActionCallback callback) {
        // The flag is logged as 1 or 0, the same format the other boolean parameters use in these
        // log lines.
        Log.i(logTag, "switchBulb() - on=" + (on ? 1 : 0));

        // The factory builds the bulb command and attaches the no-data listener; as with the other
        // simple setters, the callback gets a null map on success.
        BoltAction action = BulbCommandAction.switchBulb(this, on, createCompletionListener
                ());

        // false means the device was not READY, or the action was refused by startAction, and no
        // command was sent.
        return runAction(action, callback);
    }

    /**
     * Set RGB color with LED brightness..
     *
     * @param color      RGB color.
     * @param brightness brightness value.
     * @param ack        boolean value.
     * @param callback   BoltDeviceActionCallback.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setRGBColor(
            RGB color,
            byte brightness,
            boolean ack,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "setRGBColor() - color=" + color.toString()
                        + " brightness=" + brightness + "ack=" + (ack ? 1 : 0));

        // Brightness and the ack flag go to the factory as given; no range check happens in this
        // method.
        BoltAction action =
                BulbCommandAction.setRgbColor(this, color, brightness, ack,
                        createCompletionListener());

        // State goes READY to BUSY to READY around the write, whatever the result code.
        return runAction(action, callback);
    }

    /**
     * Set color temperature for LED.
     *
     * @param colorTemperature color temperature.
     * @param brightness       brightness value.
     * @param ack              boolean value.
     * @param callback         BoltDeviceActionCallback.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setColorTemperature(
            short colorTemperature,
            byte brightness,
            boolean ack,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "setColorTemperature() - colorTemperature=" + colorTemperature + " brightness="
                        + brightness + " ack=" + (ack ? 1 : 0));

        // The temperature is a signed Java short, passed unchanged. A caller holding a larger int
        // must cast it, and the cast wraps: for example (short) 40000 becomes -25536.
        BoltAction action =
                BulbCommandAction.setColorTemperature(this, colorTemperature, brightness, ack,
                        createCompletionListener());

        return runAction(action, callback);
    }

    /**
     * Turn on gradual mode.
     *
     * @param gradual  status.
     * @param callback BoltDeviceActionCallback.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean switchGradualMode(boolean gradual, BoltDeviceActionCallback
            callback) {
        Log.i(logTag, "switchGradualMode() - on=" + (gradual ? 1 : 0));

        // Same path as switchBulb: factory command, no-data listener, READY required.
        BoltAction action =
                BulbCommandAction.switchGradualMode(this, gradual, createCompletionListener());

        return runAction(action, callback);
    }

    /**
     * Sets the default color.
     *
     * @param callback BoltDeviceActionCallback
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setDefaultColor(BoltDeviceActionCallback callback) {
        Log.i(logTag, "setDefaultColor()");

        // This overload takes no color and uses the bulb factory's default-color command; the RGB
        // and temperature overloads further down go through BoltActionFactory instead.
        BoltAction action = BulbCommandAction.setDefaultColor(this, createCompletionListener
                ());

        return runAction(action, callback);
    }

    /**
     * Sets the device name.
     *
     * @param name     String
     * @param callback BoltDeviceActionCallback
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setName(String name, BoltDeviceActionCallback callback) {
        Log.i(logTag, "setName() - name=" + name);

        // The name is stored in the extras as given, with no length or null check in this method.
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.NAME, name);

        // WriteDeviceNameAction reads NAME from the extras; ten seconds bound the write.
        BoltAction action = new WriteDeviceNameAction(this).setTimeout(10000);
        action.extras = extras;
        // The no-data listener means a successful rename does not echo the name back; getName
        // reads it again.
        action.callback = createCompletionListener();

        return runAction(action, callback);
    }

    /**
     * Reads the device name.
     *
     * @param callback Callback for Bolt Device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getName(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getName()");

        // Reading the name uses its own action with the same ten-second timeout as the write.
        BoltAction action = new ReadNameAction(this).setTimeout(10000);

        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // READY on every result, as with the other reads.
                                        return BoltDeviceState.READY;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        HashMap<BoltDeviceActionKeys, Object> data =
                                                new HashMap<>();
                                        // Only NAME is returned; after a failure the caller gets a
                                        // null map, not an empty name.
                                        data.put(
                                                BoltDeviceActionKeys.NAME,
                                                outputData.get(BoltDeviceDataKeys.NAME));

                                        return data;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        return runAction(action, callback);
    }

    /**
     * Reads the current color status.
     *
     * @param callback Callback for Bolt Device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getColorStatus(BoltDeviceActionCallback callback) {
        // The color status is fetched through the write-and-response action, not a plain
        // characteristic read, with this method's own listener built inline.
        Log.i(logTag, "getColorStatus()");

        // Run specific action
        BoltAction action =
                CharacteristicWriteAction.getColorStatus(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // READY on every result code, so polling the color
                                                // status leaves the device usable between polls.
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // The three outputs are copied key for key; values
                                                // the action did not supply become null entries, so
                                                // a SUCCESS map holds all three keys.
                                                data.put(
                                                        BoltDeviceActionKeys.MODE,
                                                        outputData.get(BoltDeviceDataKeys.MODE));
                                                data.put(
                                                        BoltDeviceActionKeys.COLOR,
                                                        outputData.get(BoltDeviceDataKeys.COLOR));
                                                data.put(
                                                        BoltDeviceActionKeys.BRIGHTNESS,
                                                        outputData
                                                                .get(BoltDeviceDataKeys.BRIGHTNESS));

                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        });

        return runAction(action, callback);
    }

    /**
     * Method to get mac address of Bolt
     *
     * @param callback Callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getMacAddress(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getMacAddress()");

        // Takes the default branch of the key switch in runModeAction, so the address arrives
        // under MAC_ADDRESS.
        return runModeAction(BoltInfoCommand.MAC_ADDRESS, callback);
    }

    /**
     * Reads the image B firmware version.
     *
     * @param callback Callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getImageBFirmwareVersion(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getImageBFirmwareVersion()");

        // The FIRMWARE_VERSION command is reported as IMAGE_B_FIRMWARE_VERSION; image A is read
        // separately by getImageAFirmwareVersion through a characteristic read.
        return runModeAction(BoltInfoCommand.FIRMWARE_VERSION, callback);
    }

    /**
     * Method to update firmware.
     *
     * @param firmwareData     byte[]
     * @param boltOADMode      BoltOADMode
     * @param enableLightShow  boolean
     * @param deviceOADCallback BoltDeviceOADCallback
     * @param callback         BoltDeviceActionCallback
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean updateFirmware(
            final byte[] firmwareData,
            BoltOADMode boltOADMode,
            boolean enableLightShow,
            final BoltDeviceOADCallback deviceOADCallback,
            BoltDeviceActionCallback callback) {
        // The log line includes the OAD mode and the light-show flag, so a failed update can be
        // matched to the options it ran with.
        Log.i(
                logTag,
                "updateFirmware() - data=" + new String(firmwareData) + " boltOADMode="
                        + boltOADMode + " lightShowMode="
                        + enableLightShow);
        // Both assertions run before any extras are built; startAction checks the action callback
        // once more.
        Assert.assertNotNull("OADCallback must be not null.", deviceOADCallback);
        Assert.assertNotNull("ActionCallback must be not null.", callback);

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // The firmware array is stored by reference, not copied.
        extras.put(BoltCharacteristicKeys.DATA, firmwareData);
        extras.put(
                BoltCharacteristicKeys.OAD_CALLBACK,
                new ActionByteListener() {
                    // Progress arrives as a percent byte through this listener, separate from the
                    // final result listener below.
                    @Override
                    public void onActionByte(BoltAction action, byte percent) {
                        // Progress is forwarded only while this OAD action is current, so progress
                        // reported after disconnect stopped it does not reach the caller. The
                        // comparison reads currentAction without taking the lock.
                        if (action == currentAction) {
                            deviceOADCallback.onUpdateOADProgress(BoltDevice.this, percent);
                        }
                    }
                });
        // The flag is boxed to Boolean in the extras map.
        extras.put(BoltCharacteristicKeys.ENABLE_LIGHT_SHOW_MODE, enableLightShow);
        // The external BoltOADMode enum goes to the action unchanged under MODE; the action
        // interprets it.
        extras.put(BoltCharacteristicKeys.MODE, boltOADMode);

        // Run specific action
        BoltAction action = new OadAction(this);
        // Four entries: DATA, OAD_CALLBACK, ENABLE_LIGHT_SHOW_MODE and MODE.
        action.extras = extras;
        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // The connection is closed while the next state is
                                        // computed inside the lock, for every result code; after
                                        // an update, successful or not, the device is DISCONNECTED
                                        // and has to go through connect and prepare again.
                                        gatt.close();
                                        return BoltDeviceState.DISCONNECTED;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        // No data on success; during an update the caller receives
                                        // only progress through deviceOADCallback and the final
                                        // result code.
                                        return null;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        // During the transfer the state is UPDATING, which blocks every READY-gated command and a
        // second update.
        return runActionWhen(
                action,
                BoltDeviceState.UPDATING,
                new ReadyCheck() {
                    @Override
                    public boolean isReady() {
                        // READY and OAD are the two states a successful prepare() ends in, so an
                        // update can start after prepare whichever firmware mode was found.
                        return state == BoltDeviceState.OAD || state == BoltDeviceState.READY;
                    }
                },
                callback);
    }

    /**
     * Method to get serial Number of Bolt
     *
     * @param callback Callback for Bolt Device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getSerialNumber(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getSerialNumber()");

        // Run specific action
        boolean result = false;
        // Only READY and OAD are accepted; in any other state false is returned without building
        // an action.
        if (state == BoltDeviceState.OAD || state == BoltDeviceState.READY) {
            if (state == BoltDeviceState.READY) {
                // From READY the device-info route is used and the device returns to READY.
                result = runModeAction(BoltInfoCommand.SERIAL_NUMBER, callback);
            } else {
                // From OAD a dedicated serial-number action is used, and it is started through
                // startAction directly because runAction would refuse a device that is not READY.
                BoltAction action = new SerialNumberAction(this).setTimeout(10000);
                action.callback =
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // Returning OAD rather than READY keeps the device
                                                // in update mode after the read, whatever the
                                                // result, so updateFirmware can still start from
                                                // OAD.
                                                return BoltDeviceState.OAD;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // Both branches report the serial under the same
                                                // public SERIAL_NUMBER key, so callers need not know
                                                // which path ran.
                                                data.put(
                                                        BoltDeviceActionKeys.SERIAL_NUMBER,
                                                        outputData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .SERIAL_NUMBER));

                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        };
                // The device is BUSY during the read; the listener above puts it back to OAD.
                result = startAction(action, callback, BoltDeviceState.BUSY);
            }
        }

        // false unless one of the two start paths accepted the action.
        return result;
    }

    /**
     * Method to update connection parameters
     *
     * @param parameters CONNECTION_PARAMETERS_REQUEST
     * @param callback   callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean updateConnectionParameters(final CONNECTION_PARAMETERS_REQUEST
            parameters,
            BoltDeviceActionCallback callback) {
        // The parameter object goes to the factory as given; this method does not inspect it.
        Log.i(logTag, "UpdateConnectionParameters()");

        // Run specific action
        BoltAction action =
                CharacteristicWriteAction.updateConnectionInterval(
                        this,
                        parameters,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // READY whatever the device answered, so a rejected
                                                // parameter update still leaves the device usable.
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // Returns the same CONNECTION_PARAMETERS output key
                                                // as getConnectionParameters, so after a successful
                                                // update the caller sees what the action reported
                                                // back.
                                                data.put(
                                                        BoltDeviceActionKeys.CONNECTION_PARAMETERS,
                                                        outputData.get(
                                                                BoltDeviceDataKeys
                                                                        .CONNECTION_PARAMETERS));

                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        });

        // READY-gated like the other commands; false means nothing was sent.
        return runAction(action, callback);
    }

    /**
     * Method to get connection parameter of Bolt
     *
     * @param callback callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getConnectionParameters(BoltDeviceActionCallback callback) {
        // Reading uses CharacteristicReadAction rather than the write-and-response path used by
        // updateConnectionParameters; the result key is the same.
        Log.i(logTag, "GetConnectionParameters()");

        // Run specific action
        BoltAction action =
                CharacteristicReadAction.getConnectionParameters(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // A SUCCESS map holds the single
                                                // CONNECTION_PARAMETERS entry, null if the action
                                                // stored none.
                                                data.put(
                                                        BoltDeviceActionKeys.CONNECTION_PARAMETERS,
                                                        outputData.get(
                                                                BoltDeviceDataKeys
                                                                        .CONNECTION_PARAMETERS));

                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        });

        // The same READY precondition applies, so parameters cannot be read during PREPARING or
        // UPDATING.
        return runAction(action, callback);
    }

    /**
     * Method to get All Information of Bolt
     *
     * @param callback Callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getAllInfo(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getAllInfo()");

        // DeviceInfoAction gathers several values in one action, with a ten-second timeout for the
        // whole set.
        BoltAction action = new DeviceInfoAction(this).setTimeout(10000);

        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> outputData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        // READY for every outcome; a partial failure inside the
                                        // action surfaces only as its result code.
                                        return BoltDeviceState.READY;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        HashMap<BoltDeviceActionKeys, Object> data =
                                                new HashMap<>();
                                        // Every key is put even when the action produced no value
                                        // for it, since HashMap.get returns null for a missing
                                        // key; callers should null-check each entry rather than
                                        // rely on containsKey.
                                        data.put(
                                                BoltDeviceActionKeys.BRIGHTNESS,
                                                outputData.get(BoltDeviceDataKeys.BRIGHTNESS));
                                        data.put(
                                                BoltDeviceActionKeys.COLOR,
                                                outputData.get(BoltDeviceDataKeys.COLOR));
                                        data.put(
                                                BoltDeviceActionKeys.MODE,
                                                outputData.get(BoltDeviceDataKeys.MODE));
                                        // Both firmware image versions are included under the same
                                        // keys used by getImageAFirmwareVersion and
                                        // getImageBFirmwareVersion, so one call covers both.
                                        data.put(
                                                BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION,
                                                outputData
                                                        .get(
                                                                BoltDeviceDataKeys
                                                                        .IMAGE_A_FIRMWARE_VERSION));
                                        data.put(
                                                BoltDeviceActionKeys.IMAGE_B_FIRMWARE_VERSION,
                                                outputData
                                                        .get(
                                                                BoltDeviceDataKeys
                                                                        .IMAGE_B_FIRMWARE_VERSION));
                                        data.put(
                                                BoltDeviceActionKeys.NAME,
                                                outputData.get(BoltDeviceDataKeys.NAME));
                                        data.put(
                                                BoltDeviceActionKeys.SERIAL_NUMBER,
                                                outputData.get(BoltDeviceDataKeys.SERIAL_NUMBER));
                                        data.put(
                                                BoltDeviceActionKeys.MAC_ADDRESS,
                                                outputData.get(BoltDeviceDataKeys.MAC_ADDRESS));
                                        return data;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        return runAction(action, callback);
    }

    /**
     * Method to start light show of Bolt
     *
     * @param lightShow LIGHTSHOW
     * @param callback  callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean startLightShow(
            LIGHTSHOW lightShow,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "startLightShow()");
        // A null light show fails here, before the action is built or the state changes.
        Assert.assertNotNull("Light show must be not null", lightShow);

        // The light show object goes to the factory, which builds the bulb command from it; the
        // no-data listener reports only the result code.
        BoltAction action =
                BulbCommandAction.startLightShow(this, lightShow,
                        createCompletionListener());

        return runAction(action, callback);
    }

    /**
     * Method to set brightness of light show of Bolt
     *
     * @param brightness byte
     * @param callback   callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setLightShowBrightness(byte brightness,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "setLightShowBrightness()");

        // The brightness byte is passed unchanged, with no range check here.
        BoltAction action =
                BulbCommandAction.setLightShowBrightness(this, brightness,
                        createCompletionListener());

        return runAction(action, callback);
    }

    /**
     * Method to reset PinCode of Bolt
     *
     * @param callback callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean resetPinCode(BoltDeviceActionCallback callback) {
        Log.i(logTag, "resetPinCode()");

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // Reset and verify share PinCodeAction and are told apart by the MODE extra; reset sends
        // no PIN_CODE.
        extras.put(BoltCharacteristicKeys.MODE, PinCodeOperation.RESET);

        // Ten-second timeout, the same as the other PIN operations.
        BoltAction action = new PinCodeAction(this).setTimeout(10000);

        action.extras = extras;
        // The no-data listener: the caller learns only whether the reset succeeded.
        action.callback = createCompletionListener();

        return runAction(action, callback);
    }

    /**
     * Method to set PinCode of Bolt
     *
     * @param pinCode  PinCode of Bolt (String)
     * @param callback callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setPinCode(String pinCode, BoltDeviceActionCallback callback) {
        Log.i(logTag, "setPinCode()");

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // Setting uses its own SetPinCodeAction, which receives only PIN_CODE; there is no MODE
        // extra on this path.
        extras.put(BoltCharacteristicKeys.PIN_CODE, pinCode);

        // The PIN string is stored as given, without length or null checks in this method.
        BoltAction action = new SetPinCodeAction(this).setTimeout(10000);

        action.extras = extras;
        action.callback = createCompletionListener();

        return runAction(action, callback);
    }

    /**
     * Method to Verify PinCode of Bolt
     *
     * @param pincode  PinCode of Bolt (String)
     * @param callback callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean verifyPinCode(String pincode,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "verifyPinCode()");

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // VERIFY plus the PIN to check; the outcome reaches the caller only as a result code
        // through the shared listener, with no data map.
        extras.put(BoltCharacteristicKeys.MODE, PinCodeOperation.VERIFY);
        extras.put(BoltCharacteristicKeys.PIN_CODE, pincode);

        // A new PinCodeAction per call; an action object is not reused across calls.
        BoltAction action = new PinCodeAction(this).setTimeout(10000);

        action.extras = extras;
        action.callback = createCompletionListener();

        return runAction(action, callback);
    }

    /**
     * Reads the image A firmware version.
     *
     * @param callback Callback for Bolt device
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getImageAFirmwareVersion(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getImageAFirmwareVersion()");

        // Stays false when the state is neither OAD nor READY, and nothing is started.
        boolean result = false;

        // Run specific action
        if (state == BoltDeviceState.OAD || state == BoltDeviceState.READY) {
            // The starting state is captured so the listener can return to it: from OAD the device
            // goes BUSY and back to OAD, from READY it goes BUSY and back to READY, for every
            // result code.
            final BoltDeviceState currentState = state;

            // startAction is called directly, skipping the READY check in runAction, which is what
            // lets this read run in OAD.
            result =
                    startAction(
                            CharacteristicReadAction.readImageAFirmwareVersion(
                                    this,
                                    new ActionResultListener() {
                                        @Override
                                        public void onActionResult(
                                                final BoltAction action,
                                                final BoltResultCode resultCode,
                                                final HashMap<BoltDeviceDataKeys, Object>
                                                        outputData) {
                                            // Initialize results data for specific cases
                                            ActionOutcome outcome =
                                                    new ActionOutcome() {
                                                        @Override
                                                        public BoltDeviceState getNextState() {
                                                            // currentState is final and captured at start, so
                                                            // the listener writes back the state from before the
                                                            // read even if something else changed the field
                                                            // while the read ran.
                                                            return currentState;
                                                        }

                                                        @Override
                                                        public HashMap<BoltDeviceActionKeys,
                                                                Object> getResultData() {
                                                            HashMap<BoltDeviceActionKeys, Object>
                                                                    data =
                                                                    new HashMap<>();
                                                            // Returned under IMAGE_A_FIRMWARE_VERSION, the key
                                                            // getAllInfo also uses for this value.
                                                            data.put(
                                                                    BoltDeviceActionKeys
                                                                            .IMAGE_A_FIRMWARE_VERSION,
                                                                    outputData
                                                                            .get(
                                                                                    BoltDeviceDataKeys
                                                                                            .IMAGE_A_FIRMWARE_VERSION));

                                                            return data;
                                                        }
                                                    };

                                            synchronized (lock) {
                                                if (action != currentAction) {
                                                    return;
                                                }

                                                // Generic paths for all action
                                                state = outcome.getNextState();
                                                previousAction = currentAction;
                                                currentAction = null;
                                            }

                                            if (actionCallback == null) {
                                                Log.e(
                                                        logTag,
                                                        "Can't send callback - mActionCallback="
                                                                + "NULL");
                                            } else {
                                                BoltDeviceActionResult result;
                                                switch (resultCode) {
                                                    case TIME_OUT:
                                                        result = BoltDeviceActionResult.TIME_OUT;
                                                        break;
                                                    case SUCCESS:
                                                        result = BoltDeviceActionResult.SUCCESS;
                                                        break;
                                                    case BLUETOOTH_OFF:
                                                        result =
                                                                BoltDeviceActionResult
                                                                        .BLUETOOTH_OFF;
                                                        break;
                                                    case UNSUPPORTED:
                                                        result =
                                                                BoltDeviceActionResult.UNSUPPORTED;
                                                        break;
                                                    case INPUTS_INVALIDED:
                                                        result =
                                                                BoltDeviceActionResult
                                                                        .INPUTS_INVALIDED;
                                                        break;
                                                    case BLUETOOTH_GATT_ERROR:
                                                        result =
                                                                BoltDeviceActionResult
                                                                        .BLUETOOTH_GATT_ERROR;
                                                        break;
                                                    default:
                                                        result = BoltDeviceActionResult.FAILED;
                                                        break;
                                                }
                                                HashMap<BoltDeviceActionKeys, Object> data = null;
                                                if (result == BoltDeviceActionResult.SUCCESS) {
                                                    data = outcome.getResultData();
                                                }
                                                Log.i(
                                                        logTag,
                                                        "completedAction() - send callback - "
                                                                + "action="
                                                                + action.getClass().toString()
                                                                + " result="
                                                                + result);
                                                actionCallback.onActionCompletion(
                                                        BoltDevice.this, result, data);
                                            }
                                        }
                                    }),
                            callback,
                            BoltDeviceState.BUSY);
        }

        // true only when startAction accepted the read action.
        return result;
    }


    /**
     * Method to get Bolt RSSI value.
     *
     * @param callback Callback to get result
     * @return {@code true} if successful,
     * {@code false} otherwise.
     * @see BoltDeviceReadRSSICallback
     */
    public synchronized boolean readRSSI(BoltDeviceReadRSSICallback callback) {
        boolean result = false;
        // Allowed from CONNECTED and any state whose getValue() is at least CONNECTED's, and only
        // while a handle exists. No action is started and the state does not change.
        if (state.getValue() >= BoltDeviceState.CONNECTED.getValue() && gatt != null) {
            // Replaced before the request, so this request's result reaches this callback; a
            // result for an earlier pending request would also arrive here.
            rssiCallback = callback;
            // The value comes back later through onReadRemoteRssi on the task queue; true here
            // means the request call was made.
            gatt.readRemoteRssi();
            result = true;
        }

        return result;
    }

    /**
     * Assign group for Bolt
     */
    public synchronized boolean assignGroup(byte groupId, BoltDeviceActionCallback callback) {
        Log.i(logTag, "assignGroup()");

        // The action and its listener are built before runAction checks the state, so in any state
        // other than READY they are created and then discarded.
        return runAction(
                BoltSettingsActions.assignGroup(
                        this,
                        groupId,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                BoltResultCode newResultCode = resultCode;
                                // FAILED is logged and passed on. GROUP_FULL_SLOT is renamed to
                                // FAILED, which the default branch of the mapping below would
                                // produce anyway, so the caller sees FAILED in both cases and only
                                // the log line tells them apart.
                                if (newResultCode == BoltResultCode.FAILED) {
                                    Log.e(
                                            logTag,
                                            "<assignGroup()> onCompleted() - invalid response.");
                                } else if (
                                        newResultCode == BoltResultCode.GROUP_FULL_SLOT) {
                                    Log.e(logTag, "<assignGroup()> onCompleted() - full slot.");
                                    newResultCode = BoltResultCode.FAILED;
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // READY for every outcome, including a full-slot
                                                // rejection, so the device stays usable after the
                                                // device refuses a group.
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                return null;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (newResultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Remove group for Bolt.
     */
    public synchronized boolean removeGroup(byte groupId, BoltDeviceActionCallback callback) {
        Log.i(logTag, "removeGroup()");

        return runAction(
                BoltSettingsActions.removeGroup(
                        this,
                        groupId,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                BoltResultCode newResultCode = resultCode;
                                // FAILED is logged as an invalid response; GROUP_NOT_FOUND is
                                // folded into FAILED with its own log line, in the same way
                                // assignGroup handles a full slot.
                                if (newResultCode == BoltResultCode.FAILED) {
                                    Log.e(
                                            logTag,
                                            "<removeGroup()> onCompleted() - invalid response.");
                                } else if (
                                        newResultCode == BoltResultCode.GROUP_NOT_FOUND) {
                                    Log.e(logTag, "<removeGroup()> onCompleted() - group not found.");
                                    newResultCode = BoltResultCode.FAILED;
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // READY whatever the outcome; a missing group does
                                                // not block later commands.
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                return null;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (newResultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Get assigned groups of Bolt.
     */
    public synchronized boolean getGroups(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getGroups()");

        return runAction(
                BoltSettingsActions.getGroups(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                // FAILED is only logged here; there is no other code to remap, and
                                // data stays null because the result is not SUCCESS.
                                if (resultCode == BoltResultCode.FAILED) {
                                    Log.e(logTag, "<getGroups()> onCompleted() - invalid response.");
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                // The groups come back as the raw byte array under
                                                // ASSIGN_GROUPS. The cast throws ClassCastException
                                                // if the action stored another type there; a missing
                                                // entry gives a null array.
                                                byte[] data =
                                                        (byte[]) responseData.get(
                                                                BoltDeviceDataKeys.ASSIGN_GROUPS);

                                                HashMap<BoltDeviceActionKeys, Object> result =
                                                        new HashMap<>();
                                                // The array is passed by reference under GROUPS, so
                                                // the caller receives the same array object the
                                                // action stored.
                                                result.put(BoltDeviceActionKeys.GROUPS, data);

                                                return result;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Set passcode for Bolt.
     */
    public synchronized boolean setPasscode(byte[] passcode, BoltDeviceActionCallback callback) {
        Log.i(logTag, "setPasscode()");
        // A null passcode throws here, before the action is built or the state changes.
        Assert.assertNotNull("Passcode must be not null.", passcode);

        return runAction(
                BoltSettingsActions.setPasscode(
                        this,
                        passcode,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                BoltResultCode newResultCode = resultCode;
                                // Both passcode error codes are logged separately but reported to
                                // the caller as FAILED, so the caller cannot tell an invalid
                                // passcode from one of the wrong length.
                                if (newResultCode == BoltResultCode.PASSCODE_INVALID) {
                                    Log.e(logTag, "<setPasscode()> onCompleted() - invalid "
                                            + "response.");
                                    newResultCode = BoltResultCode.FAILED;
                                } else if (
                                        newResultCode == BoltResultCode.PASSCODE_LENGTH_INVALID) {
                                    Log.e(logTag, "<setPasscode()> onCompleted() - invalid "
                                            + "passcode length.");
                                    newResultCode = BoltResultCode.FAILED;
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                // No data on success; the caller reads the stored
                                                // passcode back with getPasscode.
                                                return null;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (newResultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Get passcode for Bolt.
     */
    public synchronized boolean getPasscode(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getGroups()");

        return runAction(
                BoltSettingsActions.getPasscode(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                // FAILED is only logged; the data map stays null for it because it
                                // is not SUCCESS.
                                if (resultCode == BoltResultCode.FAILED) {
                                    Log.e(
                                            logTag,
                                            "<getPasscode()> onCompleted() - invalid response.");
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> result =
                                                        new HashMap<>();
                                                // The passcode is returned under PASSCODE as the
                                                // action stored it, with no conversion here.
                                                result.put(
                                                        BoltDeviceActionKeys.PASSCODE,
                                                        responseData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .PASSCODE));

                                                return result;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Disable Proximity Mode of Bolt.
     */
    public synchronized boolean disableProximity(BoltDeviceActionCallback callback) {
        Log.i(logTag, "disableProximity()");

        // The proximity setters all start with the same three fixed bytes followed by a mode byte;
        // here the mode is NOTHING and no payload follows, giving a four-byte command.
        byte[] disable = new byte[] {2, 1, 1, BoltProximityMode.NOTHING.getValue()};

        return runProximityAction(disable, callback);
    }

    /**
     * Set Proximity Color RGB for Bolt.
     */
    public synchronized boolean setProximityColorRGB(RGB color, byte brightness,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "setProximityColorRGB()");

        // Same three leading bytes, with the RGB mode byte as the fourth.
        byte[] proximity = new byte[] {2, 1, 1, BoltProximityMode.RGB.getValue()};

        // Eight bytes: four header bytes, the bytes of color.toBytes() and one brightness byte.
        // That leaves room for three color bytes; a longer array makes put throw
        // BufferOverflowException, and a shorter one leaves zero bytes at the end.
        ByteBuffer proxCommand = ByteBuffer.allocate(8);
        proxCommand.put(proximity);
        proxCommand.put(color.toBytes());
        proxCommand.put(brightness);

        // array() returns the whole backing array regardless of the buffer position, so all eight
        // bytes are sent, including any unwritten trailing zeros.
        return runProximityAction(proxCommand.array(), callback);
    }

    /**
     * Set Proximity Blink for Bolt.
     */
    public synchronized boolean setProximityBlink(BLINK blink, BoltDeviceActionCallback callback) {
        Log.i(logTag, "setProximityBlink()");

        // Same three leading bytes with the BLINK mode byte.
        byte[] proximity = new byte[] {2, 1, 1, BoltProximityMode.BLINK.getValue()};

        // Ten bytes: the four-byte header and up to six bytes from blink.toBytes(); more would
        // overflow, and unused space stays zero in the returned array.
        ByteBuffer proxCommand = ByteBuffer.allocate(10);
        proxCommand.put(proximity);
        proxCommand.put(blink.toBytes());

        return runProximityAction(proxCommand.array(), callback);
    }

    /**
     * Set Proximity LightShow for Bolt.
     */
    public synchronized boolean setProximityLightShow(LIGHTSHOW lightShow,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "setProximityLightShow()");

        // Same three leading bytes with the LIGHTSHOW mode byte.
        byte[] proximity = new byte[] {2, 1, 1, BoltProximityMode.LIGHTSHOW.getValue()};

        // Eighteen bytes: the header plus up to fourteen bytes from lightShow.toBytes(), with the
        // same overflow and zero-padding behaviour as the other setters.
        ByteBuffer proxCommand = ByteBuffer.allocate(18);
        proxCommand.put(proximity);
        proxCommand.put(lightShow.toBytes());

        return runProximityAction(proxCommand.array(), callback);
    }

    /**
     * Get Proximity State/Mode of Bolt.
     */
    public synchronized boolean getProximity(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getProximity()");

        // Three bytes: the first two match the setters' header, the third differs, and no mode
        // byte follows.
        byte[] getProximity = new byte[] {2, 1, 2};

        // getProximity needs its own factory call and listener because it returns mode,
        // configuration and brightness; the setters share runProximityAction.
        return runAction(
                BoltProximityActions.getProximity(
                        this, getProximity,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                // INVALID_RESPONSE is only logged here, not remapped; the default
                                // branch of the mapping below still reports it to the caller as
                                // FAILED with a null map.
                                if (resultCode == BoltResultCode.INVALID_RESPONSE) {
                                    Log.e(logTag, "getProximity() - invalid response data");
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public
                                            HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // MODE, PROXIMITY_CONFIG and BRIGHTNESS are copied
                                                // as the action parsed them; their types are
                                                // whatever the proximity action stored.
                                                data.put(
                                                        BoltDeviceActionKeys.MODE,
                                                        responseData.get(BoltDeviceDataKeys.MODE));
                                                data.put(
                                                        BoltDeviceActionKeys.PROXIMITY_CONFIG,
                                                        responseData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .PROXIMITY_CONFIG));
                                                data.put(
                                                        BoltDeviceActionKeys.BRIGHTNESS,
                                                        responseData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .BRIGHTNESS));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Get GATT characteristics of Bolt.
     *
     * @return List<String>.
     */
    public synchronized List<String> getCharacteristicsUUIDs() {
        // Returns a new list copied from the key set, so callers can change it freely; element
        // order follows HashMap iteration and is unspecified. Null while no characteristic map is
        // set.
        return getCharacteristics() == null
                ? null
                : new ArrayList<String>(getCharacteristics().keySet());
    }

    /**
     * Write config to Bolt.
     *
     * @param characteristicUUID Characteristic UUID to write to.
     * @param data               byte[] data to write.
     * @param writeType          GATT write type.
     * @param timeout            ms to time out the write command.
     * @param callback           Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setConfig(
            String characteristicUUID,
            byte[] data,
            int writeType,
            int timeout,
            BoltDeviceActionCallback callback) {
        // ByteUtils formats the UUID and data for the log only; the raw values go into the extras.
        Log.i(
                logTag,
                "setConfig() - characteristicUUID=" + ByteUtils.toDisplayString(characteristicUUID)
                        + " value=" + ByteUtils.toDisplayString((Object) data) + " writeType="
                        + writeType + " timeout=" + timeout + " callback=" + callback);

        // Generic write: the caller chooses the characteristic, the bytes and the write type. The
        // timeout goes to setTimeout unchecked.
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.DATA, data);
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, characteristicUUID);
        // The int write type is stored as a boxed Integer in the extras map.
        extras.put(BoltCharacteristicKeys.WRITE_TYPE, writeType);

        // BulbCommandAction serves as the generic writer here through the UUID, data and
        // write-type extras; the result carries no data.
        BoltAction action = new BulbCommandAction(this).setTimeout(timeout);
        action.extras = extras;
        action.callback = createCompletionListener();

        return runAction(action, callback);
    }

    /**
     * Write a command to Bolt and read the response.
     *
     * @param characteristicUUID         Characteristic UUID to write to.
     * @param responseCharacteristicUUID Characteristic UUID to receive result from.
     * @param data               byte[] data to write.
     * @param writeType          GATT write type.
     * @param timeout            ms to time out the write command.
     * @param callback           Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getConfig(
            String characteristicUUID,
            String responseCharacteristicUUID,
            byte[] data,
            int writeType,
            int timeout,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "getConfig() - characteristicUUID=" + ByteUtils.toDisplayString(
                        characteristicUUID)
                        + " responseCharacteristicUUID=" + responseCharacteristicUUID + " value="
                        + ByteUtils.toDisplayString((Object) data) + " writeType=" + writeType
                        + " timeout=" + timeout + " callback=" + callback);

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // RESPONSE_CHARACTERISTIC_UUID names where the reply is expected, separate from the
        // characteristic being written.
        extras.put(
                BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID,
                responseCharacteristicUUID);
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, characteristicUUID);
        extras.put(BoltCharacteristicKeys.DATA, data);
        extras.put(BoltCharacteristicKeys.WRITE_TYPE, writeType);

        // CharacteristicWriteAction performs the write and collects the reply; the caller's
        // timeout covers both.
        BoltAction action = new CharacteristicWriteAction(this).setTimeout(timeout);
        action.extras = extras;
        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> responseData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        return BoltDeviceState.READY;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        HashMap<BoltDeviceActionKeys, Object> data =
                                                new HashMap<>();
                                        // The reply is returned under DATA exactly as the action
                                        // stored it.
                                        data.put(
                                                BoltDeviceActionKeys.DATA,
                                                responseData.get(BoltDeviceDataKeys.DATA));
                                        return data;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        return runAction(action, callback);
    }

    /**
     * Read config from Bolt.
     *
     * @param characteristicUUID Characteristic UUID to read from.
     * @param timeout            ms to time out the read command.
     * @param callback           Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean readConfig(
            String characteristicUUID, int timeout, BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "readConfig() - characteristicUUID=" + ByteUtils.toDisplayString(characteristicUUID)
                        + " timeout=" + timeout
                        + " callback=" + callback);

        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // A read needs only the UUID; there is no data or write type.
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, characteristicUUID);

        // The caller's timeout, in milliseconds, bounds the read.
        BoltAction action = new CharacteristicReadAction(this).setTimeout(timeout);
        action.extras = extras;
        action.callback =
                new ActionResultListener() {
                    @Override
                    public void onActionResult(
                            final BoltAction action,
                            final BoltResultCode resultCode,
                            final HashMap<BoltDeviceDataKeys, Object> responseData) {
                        // Initialize results data for specific cases
                        ActionOutcome outcome =
                                new ActionOutcome() {
                                    @Override
                                    public BoltDeviceState getNextState() {
                                        return BoltDeviceState.READY;
                                    }

                                    @Override
                                    public HashMap<BoltDeviceActionKeys, Object> getResultData() {
                                        HashMap<BoltDeviceActionKeys, Object> data =
                                                new HashMap<>();
                                        // The value read comes back under DATA; null if the action
                                        // stored nothing.
                                        data.put(
                                                BoltDeviceActionKeys.DATA,
                                                responseData.get(BoltDeviceDataKeys.DATA));
                                        return data;
                                    }
                                };

                        synchronized (lock) {
                            if (action != currentAction) {
                                return;
                            }

                            // Generic paths for all action
                            state = outcome.getNextState();
                            previousAction = currentAction;
                            currentAction = null;
                        }

                        if (actionCallback == null) {
                            Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                        } else {
                            BoltDeviceActionResult result;
                            switch (resultCode) {
                                case TIME_OUT:
                                    result = BoltDeviceActionResult.TIME_OUT;
                                    break;
                                case SUCCESS:
                                    result = BoltDeviceActionResult.SUCCESS;
                                    break;
                                case BLUETOOTH_OFF:
                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                    break;
                                case UNSUPPORTED:
                                    result = BoltDeviceActionResult.UNSUPPORTED;
                                    break;
                                case INPUTS_INVALIDED:
                                    result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                    break;
                                case BLUETOOTH_GATT_ERROR:
                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                    break;
                                default:
                                    result = BoltDeviceActionResult.FAILED;
                                    break;
                            }
                            HashMap<BoltDeviceActionKeys, Object> data = null;
                            if (result == BoltDeviceActionResult.SUCCESS) {
                                data = outcome.getResultData();
                            }
                            Log.i(
                                    logTag,
                                    "completedAction() - send callback - action=" + action
                                            .getClass()
                                            .toString() + " result=" + result);
                            actionCallback.onActionCompletion(BoltDevice.this, result, data);
                        }
                    }
                };

        return runAction(action, callback);
    }

    /**
     * Pause Light Show for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean pauseLightShow(BoltDeviceActionCallback callback) {
        Log.i(logTag, "pauseLightShow() - callback=" + callback);

        // Pause and resume carry no data and share the completion listener, so the caller sees
        // only the result code.
        return runAction(
                BoltActionFactory.pauseLightShow(this, createCompletionListener()),
                callback);
    }

    /**
     * Resume Light Show for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean resumeLightShow(BoltDeviceActionCallback callback) {
        Log.i(logTag, "resumeLightShow() - callback=" + callback);

        // Same READY precondition as pause; resuming a show that is not paused is left to the
        // device to handle.
        return runAction(
                BoltActionFactory.resumeLightShow(this, createCompletionListener()),
                callback);
    }

    /**
     * Get light show configurations for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getLightShowConfig(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getLightShowConfig() - callback=" + callback);

        return runAction(
                BoltActionFactory.getLightShowConfig(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // IS_PLAYING and LIGHTSHOW_CONFIG are copied from
                                                // the action output; either may be null in a SUCCESS
                                                // map if the action did not set it.
                                                data.put(
                                                        BoltDeviceActionKeys.IS_PLAYING,
                                                        outputData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .IS_PLAYING));
                                                data.put(
                                                        BoltDeviceActionKeys.LIGHTSHOW_CONFIG,
                                                        outputData
                                                                .get(
                                                                        BoltDeviceDataKeys
                                                                                .LIGHTSHOW_CONFIG));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Set default color for Bolt.
     *
     * @param color      RGB.
     * @param brightness byte.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setDefaultColor(RGB color, byte brightness,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "setDefaultColor() - color=" + color.toString() + " brightness=" + brightness
                        + " callback=" + callback);

        // The RGB overload passes BoltColorMode.RGB with the color object; the temperature
        // overload below passes TEMPERATURE with a boxed Short in the same argument position, and
        // the factory receives the mode alongside it.
        return runAction(
                BoltActionFactory.setDefaultColor(
                        this,
                        BoltColorMode.RGB,
                        color,
                        brightness,
                        createCompletionListener()),
                callback);
    }

    /**
     * Set default color for Bolt.
     *
     * @param color      Color temperature.
     * @param brightness byte.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setDefaultColor(short color, byte brightness,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "setDefaultColor() - color=" + color + " brightness=" + brightness + " callback="
                        + callback);

        // Boxing the short lets the temperature travel in the same parameter slot as the RGB
        // object.
        return runAction(
                BoltActionFactory.setDefaultColor(
                        this,
                        BoltColorMode.TEMPERATURE,
                        Short.valueOf(color),
                        brightness,
                        createCompletionListener()),
                callback);
    }

    /**
     * Get default color for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getDefaultColor(BoltDeviceActionCallback callback) {
        Log.i(logTag, "getDefaultColor() - callback=" + callback);

        return runAction(
                BoltActionFactory.getDefaultColor(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // The same three keys as getColorStatus, so callers
                                                // can read current and default color with one
                                                // handler.
                                                data.put(
                                                        BoltDeviceActionKeys.MODE,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.MODE));
                                                data.put(
                                                        BoltDeviceActionKeys.COLOR,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.COLOR));
                                                data.put(
                                                        BoltDeviceActionKeys.BRIGHTNESS,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.BRIGHTNESS));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Set brightness for Bolt.
     *
     * @param brightness byte.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setBrightness(byte brightness, BoltDeviceActionCallback callback) {
        Log.i(logTag, "setBrightness() - brightness=" + brightness + " callback=" + callback);

        // Brightness is sent with BoltLedMode.DEFAULT, the same mode the brightness scheduler
        // passes.
        return runAction(
                BoltActionFactory.setBrightness(
                        this, BoltLedMode.DEFAULT, brightness, createCompletionListener()),
                callback);
    }

    /**
     * Play candle effect for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean playCandleEffect(BoltDeviceActionCallback callback) {
        Log.i(logTag, "playCandleEffect()");

        // Play and stop share the no-data listener; getCandleEffectStatus reports whether the
        // effect is running.
        return runAction(
                BoltActionFactory.playCandleEffect(this, createCompletionListener()),
                callback);
    }

    /**
     * Stop candle effect for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean stopCandleEffect(BoltDeviceActionCallback callback) {
        Log.i(logTag, "StopCandleEffect");

        // Stopping goes through the same READY gate as playing.
        return runAction(
                BoltActionFactory.stopCandleEffect(this, createCompletionListener()),
                callback);
    }

    /**
     * Get candle effect status for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getCandleEffectStatus(BoltDeviceActionCallback callback) {
        Log.i(logTag, "GetCandleEffectStatus");

        return runAction(
                BoltActionFactory.getCandleEffect(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // Only IS_PLAYING is returned.
                                                data.put(
                                                        BoltDeviceActionKeys.IS_PLAYING,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.IS_PLAYING));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Get sunrise status for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getSunriseStatus(BoltDeviceActionCallback callback) {
        Log.i(logTag, "GetSunriseStatus");

        return runAction(
                BoltActionFactory.getSunriseStatus(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // Four sunrise outputs are copied: whether it is
                                                // playing, remaining time, running time and sunrise
                                                // time, each null if the action did not set it.
                                                data.put(
                                                        BoltDeviceActionKeys.IS_PLAYING,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.IS_PLAYING));
                                                data.put(
                                                        BoltDeviceActionKeys.REMAINING_TIME,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.REMAINING_TIME));
                                                data.put(
                                                        BoltDeviceActionKeys.RUNNING_TIME,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.RUNNING_TIME));
                                                data.put(
                                                        BoltDeviceActionKeys.SUNRISE_TIME,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.SUNRISE_TIME));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Stop sunrise for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean stopSunrise(BoltDeviceActionCallback callback) {
        Log.i(logTag, "StopSunrise");

        // Stopping the sunrise returns only a result code.
        return runAction(
                BoltActionFactory.stopSunrise(this, createCompletionListener()),
                callback);
    }

    /**
     * Set scheduler for Bolt.
     *
     * @param color      RGB.
     * @param brightness byte.
     * @param time       int.
     * @param repeatTime int.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setScheduler(
            RGB color, byte brightness, int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(
                logTag,
                "SetScheduler - RGB=" + color.toString()
                        + " brightness=" + brightness + " time=" + time + " repeatTime="
                        + repeatTime);

        // The factory takes the schedule values first and the device after them, unlike the public
        // signature; the scheduler-id listener returns the new id on success.
        return runAction(
                BoltActionFactory.scheduleRgb(
                        color, brightness, time, repeatTime, this, createSchedulerIdListener()),
                callback);
    }

    /**
     * Set scheduler for Bolt.
     *
     * @param blink      BLINK.
     * @param time       int.
     * @param repeatTime int.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setScheduler(
            BLINK blink, int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "SetScheduler - Blink=" + blink.toString() + " time=" + time + " repeatTime="
                + repeatTime);

        // Blink schedules use the same id-returning listener as the other scheduler setters.
        return runAction(
                BoltActionFactory.scheduleBlink(
                        blink, time, repeatTime, this, createSchedulerIdListener()),
                callback);
    }

    /**
     * Set scheduler for Bolt.
     *
     * @param colorTemperature short.
     * @param brightness       byte.
     * @param time             int.
     * @param repeatTime       int.
     * @param callback         Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setScheduler(
            short colorTemperature, byte brightness, int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "SetScheduler - temperature=" + colorTemperature + " time=" + time
                + " repeatTime=" + repeatTime);

        // Temperature and brightness are passed in the same order as the public parameters, before
        // time and repeat time.
        return runAction(
                BoltActionFactory.scheduleColorTemperature(
                        colorTemperature,
                        brightness,
                        time,
                        repeatTime,
                        this, createSchedulerIdListener()),
                callback);
    }

    /**
     * Set scheduler for Bolt.
     *
     * @param lightShow  LIGHTSHOW.
     * @param time       int.
     * @param repeatTime int.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setScheduler(
            LIGHTSHOW lightShow, int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "SetScheduler - lightShow=" + lightShow.toString() + " time=" + time
                + " repeatTime="
                + repeatTime);

        // The light show object goes to the factory unchanged.
        return runAction(
                BoltActionFactory.scheduleLightShow(
                        lightShow, time, repeatTime, this, createSchedulerIdListener()),
                callback);
    }

    /**
     * Set scheduler for Bolt.
     *
     * @param brightness byte.
     * @param time       int.
     * @param repeatTime int.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setScheduler(
            byte brightness,
            int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag,
                "SetScheduler - brightness=" + brightness + " time=" + time + " repeatTime="
                        + repeatTime);

        // Brightness schedules pass BoltLedMode.DEFAULT, as setBrightness does.
        return runAction(
                BoltActionFactory.scheduleBrightness(
                        BoltLedMode.DEFAULT, brightness, time, repeatTime, this,
                        createSchedulerIdListener()),
                callback);
    }

    /**
     * Set scheduler sunrise for Bolt.
     *
     * @param time       int.
     * @param repeatTime int.
     * @param callback   Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean setSchedulerSunrise(
            int time, int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "SetScheduler - time=" + time + " repeatTime=" + repeatTime);

        // The sunrise schedule takes only time and repeat time, and returns its id like the
        // others.
        return runAction(
                BoltActionFactory.scheduleSunrise(
                        time, repeatTime, this, createSchedulerIdListener()), callback);
    }

    /**
     * Get scheduler for Bolt.
     *
     * @param schedulerId byte.
     * @param callback    Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getScheduler(byte schedulerId, BoltDeviceActionCallback callback) {
        Log.i(logTag, "GetScheduler - schedulerId=" + schedulerId);

        return runAction(
                BoltActionFactory.getScheduler(
                        schedulerId,
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public
                                            HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // Five outputs are copied: brightness, mode,
                                                // remaining time, repeat time and the scheduler
                                                // configuration.
                                                data.put(
                                                        BoltDeviceActionKeys.BRIGHTNESS,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.BRIGHTNESS));
                                                data.put(
                                                        BoltDeviceActionKeys.MODE,
                                                        outputData.get(BoltDeviceDataKeys.MODE));
                                                data.put(
                                                        BoltDeviceActionKeys.REMAINING_TIME,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.REMAINING_TIME));
                                                data.put(
                                                        BoltDeviceActionKeys.REPEAT_TIME,
                                                        outputData.get(
                                                                BoltDeviceDataKeys.REPEAT_TIME));
                                                data.put(
                                                        BoltDeviceActionKeys.SCHEDULER_CONFIG,
                                                        outputData.get(
                                                                BoltDeviceDataKeys
                                                                        .SCHEDULER_CONFIG));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    /**
     * Update scheduler time for Bolt.
     *
     * @param schedulerId byte.
     * @param time        int.
     * @param callback    Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean updateSchedulerTime(
            byte schedulerId, int time,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "UpdateSchedulerTime - schedulerId=" + schedulerId + " time=" + time);

        // Passes the new time with true and a zero repeat value with false;
        // updateSchedulerRepeatTime passes the mirror image through the same factory method.
        return runAction(
                BoltActionFactory.updateSchedulerTime(
                        time,
                        true,
                        0,
                        false,
                        schedulerId,
                        this,
                        createCompletionListener()),
                callback);
    }

    /**
     * Update scheduler repeat time for Bolt.
     *
     * @param schedulerId byte.
     * @param repeatTime  int.
     * @param callback    Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean updateSchedulerRepeatTime(
            byte schedulerId,
            int repeatTime,
            BoltDeviceActionCallback callback) {
        Log.i(logTag,
                "UpdateSchedulerRepeatTime - schedulerId=" + schedulerId + " repeatTime="
                        + repeatTime);

        // Zero time with false and the repeat time with true: the opposite pairing to
        // updateSchedulerTime.
        return runAction(
                BoltActionFactory.updateSchedulerTime(
                        0,
                        false,
                        repeatTime,
                        true,
                        schedulerId,
                        this,
                        createCompletionListener()),
                callback);
    }

    /**
     * Remove scheduler for Bolt.
     *
     * @param schedulerId byte.
     * @param callback    Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean removeScheduler(byte schedulerId,
            BoltDeviceActionCallback callback) {
        Log.i(logTag, "RemoveScheduler - schedulerId=" + schedulerId);

        // Removal reports only a result code; the caller can refresh the list with
        // getListSchedulerId.
        return runAction(
                BoltActionFactory.removeScheduler(
                        schedulerId, this, createCompletionListener()),
                callback);
    }

    /**
     * Get scheduler ID list for Bolt.
     *
     * @param callback Result callback for this call.
     * @return {@code true} if the action was started, {@code false} otherwise.
     */
    public synchronized boolean getListSchedulerId(BoltDeviceActionCallback callback) {
        Log.i(logTag, "GetListSchedulerId");

        return runAction(
                BoltActionFactory.getSchedulerIdList(
                        this,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    BoltAction action,
                                    BoltResultCode resultCode,
                                    HashMap<BoltDeviceDataKeys, Object> outputData) {
                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public
                                            HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                HashMap<BoltDeviceActionKeys, Object> data =
                                                        new HashMap<>();
                                                // The id list is returned under LIST_SCHEDULER_ID as
                                                // the action stored it.
                                                data.put(
                                                        BoltDeviceActionKeys.LIST_SCHEDULER_ID,
                                                        outputData.get(
                                                                BoltDeviceDataKeys
                                                                        .LIST_SCHEDULER_ID));
                                                return data;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (resultCode) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    // ##############################################################################
    // Private
    private boolean runProximityAction(byte[] proxCommand, BoltDeviceActionCallback callback) {
        // Shared by the four proximity setters, each of which passes its fully built command
        // bytes.
        return runAction(
                BoltProximityActions.setProximity(this, proxCommand,
                        new ActionResultListener() {
                            @Override
                            public void onActionResult(
                                    final BoltAction action,
                                    final BoltResultCode resultCode,
                                    final HashMap<BoltDeviceDataKeys, Object> responseData) {
                                BoltResultCode newResult = resultCode;
                                // INVALID_RESPONSE becomes FAILED with its own log line, and
                                // FAILED is logged as a failed set, so the caller sees FAILED for
                                // both while the log keeps the cause.
                                if (newResult == BoltResultCode.INVALID_RESPONSE) {
                                    Log.e(logTag, "setProximity() - invalid response data");
                                    newResult = BoltResultCode.FAILED;
                                } else if (newResult == BoltResultCode.FAILED) {
                                    Log.e(logTag, "setProximity() - set proximity failed");
                                }

                                // Initialize results data for specific cases
                                ActionOutcome outcome =
                                        new ActionOutcome() {
                                            @Override
                                            public BoltDeviceState getNextState() {
                                                // READY for every outcome, so a rejected proximity
                                                // setting leaves the device usable.
                                                return BoltDeviceState.READY;
                                            }

                                            @Override
                                            public HashMap<BoltDeviceActionKeys, Object>
                                            getResultData() {
                                                return null;
                                            }
                                        };

                                synchronized (lock) {
                                    if (action != currentAction) {
                                        return;
                                    }

                                    // Generic paths for all action
                                    state = outcome.getNextState();
                                    previousAction = currentAction;
                                    currentAction = null;
                                }

                                if (actionCallback == null) {
                                    Log.e(logTag, "Can't send callback - mActionCallback=NULL");
                                } else {
                                    BoltDeviceActionResult result;
                                    switch (newResult) {
                                        case TIME_OUT:
                                            result = BoltDeviceActionResult.TIME_OUT;
                                            break;
                                        case SUCCESS:
                                            result = BoltDeviceActionResult.SUCCESS;
                                            break;
                                        case BLUETOOTH_OFF:
                                            result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                            break;
                                        case UNSUPPORTED:
                                            result = BoltDeviceActionResult.UNSUPPORTED;
                                            break;
                                        case INPUTS_INVALIDED:
                                            result = BoltDeviceActionResult.INPUTS_INVALIDED;
                                            break;
                                        case BLUETOOTH_GATT_ERROR:
                                            result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                            break;
                                        default:
                                            result = BoltDeviceActionResult.FAILED;
                                            break;
                                    }
                                    HashMap<BoltDeviceActionKeys, Object> data = null;
                                    if (result == BoltDeviceActionResult.SUCCESS) {
                                        data = outcome.getResultData();
                                    }
                                    Log.i(
                                            logTag,
                                            "completedAction() - send callback - action="
                                                    + action.getClass()
                                                    .toString() + " result=" + result);
                                    actionCallback.onActionCompletion(
                                            BoltDevice.this, result, data);
                                }
                            }
                        }),
                callback);
    }

    // ##############################################################################
    // Inherited methods
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the address is written; CREATOR turns it back into the registered instance, so
        // reading the parcel relies on the adapter still holding a device for that address.
        dest.writeString(bluetoothDevice.getAddress());
    }

    /**
     * Called by NotificationCenter for the address subscribed in the constructor. disconnect()
     * runs first; it returns early if the device is already disconnected, but the notification
     * below is still sent.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Tear down the connection and report the unexpected disconnect
        disconnect();

        // Sent on the caller's thread, not on the task queue, so it can reach the caller before
        // the queued teardown has closed the connection.
        if (deviceCallback != null) {
            deviceCallback.onDisconnectUnexpectedly(BoltDevice.this);
        }
    }

    /**
     * Per-listener strategy. getNextState is called inside the lock and decides the next state for
     * every result code; getResultData is called only for SUCCESS, after the lock is released.
     */
    interface ActionOutcome {
        /**
         * May have side effects: the firmware-update listener closes the connection here.
         */
        BoltDeviceState getNextState();

        /**
         * May return null for commands with no output; the caller then receives a null map even on
         * SUCCESS.
         */
        HashMap<BoltDeviceActionKeys, Object> getResultData();
    }
}
