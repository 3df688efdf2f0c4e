/*
 * Runs a Bluetooth LE scan through the platform scanner on API 21 and later and through the legacy
 * LeScanCallback below that, and turns raw results into registry devices. Each platform callback
 * only posts a ScanResultTask onto the adapter executor, so filtering and registry work happen off
 * the callback thread. The task keeps results that isBoltAdvertisement accepts, fetches or creates
 * the device through BoltAdapter, and hands it with its RSSI to the listener. The scanning flag
 * makes a second startScan return false and makes stopScan act only while a scan runs; a platform
 * scan failure clears it too.
 */
package com.evlaria.bolt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import com.evlaria.bolt.listener.BoltDeviceListener;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.Date;

import junit.framework.Assert;

public class BoltScanner {

    private static final String logTag = BoltScanner.class.getSimpleName();
    private BoltDeviceListener listener;
    /**
     * Volatile because it is written from scan callbacks and read by BoltAdapter on other threads.
     */
    volatile boolean scanning;
    private long scanStartTime;
    private long scanStopTime;

    public BoltScanner(BoltDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * The Class ScanResultTask.
     */
    final class ScanResultTask implements Runnable {

        /** The device. */
        private BluetoothDevice device;

        /** The scan record. */
        private byte[] scanRecord;

        /** The rssi. */
        private int rssi;

        /**
         * Instantiates a new scan result task.
         *
         * @param device the device
         * @param scanRecord the scan record
         * @param rssi the rssi
         */
        public ScanResultTask(BluetoothDevice device, byte[] scanRecord, int rssi) {
            this.device = device;
            this.scanRecord = scanRecord;
            this.rssi = rssi;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Results that fail the advertisement check are dropped without reaching the listener.
            if (ByteUtils.isBoltAdvertisement(device, scanRecord)) {
                // The return value is discarded; the call only makes sure the singleton adapter
                // exists before the registry is used.
                BoltAdapter.getBoltAdapter();
                BoltDevice boltDevice = BoltAdapter.getOrCreateDevice(device);
                if (listener != null) {
                    listener.onDeviceEvent(BoltScanner.this, boltDevice, rssi);
                }
            }
        }
    }

    /**
     * Legacy callback; it posts with zero delay so work is queued behind earlier results in order.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BoltAdapter.getBoltAdapter().executor.postDelayed(new ScanResultTask(device, scanRecord, rssi), 0L);
        }
    };

    /** The lollipop callback. */
    private ScanCallback lollipopCallback;

    /**
     * The Class LollipopScanCallback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class LollipopScanCallback extends ScanCallback {

        /**
         * Created lazily in startScan and kept, so stopScan passes the same object the scan was
         * started with.
         */
        private LollipopScanCallback() {}

        /* (non-Javadoc)
         * @see android.bluetooth.le.ScanCallback#onScanResult(int, android.bluetooth.le.ScanResult)
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Either assertion throws AssertionFailedError, so a result without a scan record
            // never gets posted.
            Assert.assertNotNull("ScanResult must be not null.", result);
            Assert.assertNotNull("ScanRecord must be not null.", result.getScanRecord());
            BoltAdapter.getBoltAdapter().executor.postDelayed(new ScanResultTask(result.getDevice(),
                    result.getScanRecord().getBytes(), result.getRssi()), 0L);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(logTag, "Scan failed with error code " + errorCode);
            // Clearing the flag lets a later startScan try again; the listener is not told of the
            // failure.
            scanning = false;
        }

    }

    public final boolean startScan() {
        boolean result = true;
        // Returns false without touching the platform scanner when Bluetooth is off or a scan
        // already runs.
        if (!BoltAdapter.getBoltAdapter().isEnabled() || scanning) {
            result = false;
        } else {
            // Set before the platform call and rolled back on every failure path below.
            scanning = true;
            scanStartTime = new Date().getTime();
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (lollipopCallback == null) {
                        lollipopCallback = new LollipopScanCallback();
                    }
                    // getBluetoothLeScanner returns null when Bluetooth is off; the resulting
                    // exception is caught below and undoes the flag.
                    BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner()
                            .startScan(lollipopCallback);
                } else {
                    // The legacy call reports refusal by returning false rather than throwing.
                    if (!BoltAdapter.getBoltAdapter().bluetoothAdapter.startLeScan(leScanCallback)) {
                        scanning = false;
                        result = false;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                scanning = false;
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when a scan was running; BoltAdapter uses this to decide whether to stop its
     * executor.
     */
    public final boolean stopScan() {
        boolean result = false;
        if (scanning) {
            result = true;
            scanStopTime = new Date().getTime();
            // Cleared before the platform call, so the scanner reads as stopped even if that call
            // fails.
            scanning = false;
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner() != null) {
                        BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner().stopScan(lollipopCallback);
                    }
                } else {
                    BoltAdapter.getBoltAdapter().bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } catch (NullPointerException exception) {
                Log.wtf("stopScan()", "Unexpected null pointer exception when stop scan bluetooth");
            }
        }
        return result;
    }
}
