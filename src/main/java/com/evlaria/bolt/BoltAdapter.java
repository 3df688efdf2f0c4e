/*
 * Keeps one process-wide adapter that wraps the system Bluetooth manager, a scanner and a
 * background executor, plus a static registry of devices keyed by address. Scan results pass
 * through getOrCreateDevice into that registry and reach the registered callback through
 * scanListener. A broadcast receiver registered in the constructor watches adapter state: when
 * Bluetooth goes off it marks every known device invalid, stops a running scan and reports the
 * unexpected stop, then reports the new state. BoltSetup must already hold an application context
 * when getBoltAdapter is first called, because the constructor reads it.
 */
package com.evlaria.bolt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evlaria.bolt.listener.BoltDeviceListener;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltAdapterRetrieveConnectedDevicesCallback;
import com.evlaria.bolt.utilities.BackgroundHandler;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

public class BoltAdapter {

    /**
     * Address-keyed registry; the static synchronized methods and the state receiver all lock on
     * BoltAdapter.class while using it, so they share one lock.
     */
    public static HashMap<String, BoltDevice> devices = new HashMap<String, BoltDevice>();
    private static final String logTag = BoltAdapter.class.getSimpleName();
    private BoltAdapterCallback callback;
    /**
     * Volatile so the unlocked fast path in getBoltAdapter sees a fully constructed instance.
     */
    private static volatile BoltAdapter instance = null;
    BluetoothAdapter bluetoothAdapter = null;
    private BluetoothManager bluetoothManager = null;
    BackgroundHandler executor = null;
    private BoltScanner scanner;

    /**
     * Forwards each device the scanner accepted, with its RSSI, to the callback; results are
     * dropped while no callback is set.
     */
    private BoltDeviceListener scanListener = new BoltDeviceListener() {

        @Override
        public void onDeviceEvent(BoltScanner scanner, BoltDevice device, int rssi) {
            if (callback != null) {
                callback.onDiscovered(device, rssi);
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls to the default branch and counts as
                // valid.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                boolean isBluetoothAdapterValid = true;
                // Only STATE_OFF and STATE_TURNING_OFF count as invalid, so devices are flagged as
                // soon as the adapter starts shutting down.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        isBluetoothAdapterValid = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_ON:
                        break;
                    default:
                        break;
                }
                if (!isBluetoothAdapterValid) {
                    synchronized (BoltAdapter.class) {
                        if (devices != null && devices.size() > 0) {
                            for (BoltDevice device : devices.values()) {
                                // isDeviceInvalid reads this flag; getOrCreateDevice clears it
                                // when the device is seen again.
                                device.invalid = true;
                            }
                        }
                    }
                    // The unexpected-stop callback fires only if a scan was actually running.
                    if (scanner.scanning) {
                        stopScan();
                        if (callback != null) {
                            callback.onDidStopScanningUnexpectedly();
                        }
                    }
                }
                // The state is reported in every case, after any invalidation and scan stop.
                if (callback != null) {
                    callback.onBluetoothStateChanged(state);
                }
            }
        }
    };

    /**
     * Private, so the only way to get an instance is getBoltAdapter.
     */
    private BoltAdapter() {
        bluetoothManager = (BluetoothManager) BoltSetup.getApplicationContext().getSystemService(
                Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanner = new BoltScanner(scanListener);
        executor = new BackgroundHandler(logTag);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        BoltSetup.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    /**
     * Answers true unless the address maps to a registered device without the invalid flag; a null
     * address or an unknown address both give true.
     */
    public static synchronized boolean isDeviceInvalid(String address) {
        boolean isInvalidated = true;
        if (devices != null && address != null) {
            BoltDevice device = devices.get(address);
            if (device == null || device.isInvalid()) {
                isInvalidated = true;
            } else {
                isInvalidated = false;
            }
        }
        return isInvalidated;
    }

    /**
     * Returns the same object for an address on every call, so scans and connected-device queries
     * share state, and clears the invalid flag each time. The device must be non-null since its
     * address is read.
     */
    public static synchronized BoltDevice getOrCreateDevice(BluetoothDevice device) {
        BoltDevice dev = null;
        if (devices.containsKey(device.getAddress())) {
            dev = devices.get(device.getAddress());
        } else {
            dev = new AdapterDevice(device);
            devices.put(device.getAddress(), dev);
        }
        dev.invalid = false;
        return dev;
    }

    public BoltAdapterCallback getCallback() {
        return callback;
    }

    public void setCallback(BoltAdapterCallback callback) {
        this.callback = callback;
    }

    public boolean isScanning() {

        new StringBuilder("isScanning: ").append(scanner.scanning);
        // Reads the scanner's volatile flag without taking this object's lock.
        return scanner.scanning;
    }

    public boolean isEnabled() {
        new StringBuilder("isEnabled() - ").append(bluetoothAdapter.isEnabled());
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Double-checked locking: once built, callers return without locking; the class lock makes
     * racing first callers construct only one instance.
     */
    public static BoltAdapter getBoltAdapter() {
        if (instance != null) {
            return instance;
        }
        synchronized (BoltAdapter.class) {
            if (instance == null) {
                instance = new BoltAdapter();
            }
            return instance;
        }
    }

    public synchronized boolean startScan() {
        Log.i(logTag, "startScan() - mIsScanning=" + scanner.scanning);
        // False when Bluetooth is disabled, a scan is already running, or the platform refuses to
        // start.
        return scanner.startScan();
    }

    public synchronized void stopScan() {
        Log.i(logTag, "stopScan() - mIsScanning=" + scanner.scanning);
        // The executor is stopped only when the scanner reports a running scan was ended, so a
        // repeated stopScan leaves it alone.
        if (scanner.stopScan()) {
            executor.stop();
        }
    }

    public synchronized void retrieveConnectedDevices(final BoltAdapterRetrieveConnectedDevicesCallback callback) {
        Log.i(logTag, "retrieveConnectedDevices()");
        // Throws AssertionFailedError on a null callback, before anything is posted.
        Assert.assertNotNull("Callback must be not null.", callback);
        // The connected-device query and the callback both run on the executor thread, not the
        // caller's.
        executor.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<BluetoothDevice> bluetoothDeviceList = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                // A null list is passed to the callback as null rather than as an empty list.
                if (bluetoothDeviceList == null) {
                    callback.onCompleted(null);
                } else {
                    List<BoltDevice> boltDeviceList = new ArrayList<BoltDevice>();
                    for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                        // Filtered without a scan record; each accepted device is registered or
                        // reused and revalidated through getOrCreateDevice.
                        if (ByteUtils.isBoltAdvertisement(bluetoothDevice, null)) {
                            boltDeviceList.add(BoltAdapter.getOrCreateDevice(bluetoothDevice));
                        }
                    }
                    callback.onCompleted(boltDeviceList);

                }
            }
        }, 0L);
    }

}
