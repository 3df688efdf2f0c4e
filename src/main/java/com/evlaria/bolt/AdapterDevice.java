package com.evlaria.bolt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.enums.BoltOadMode;
import com.evlaria.bolt.utilities.BackgroundHandler;

import java.util.HashMap;

/**
 * The Class AdapterDevice.
 */
public final class AdapterDevice extends BoltDevice {
    
    /**
     * Instantiates a new adapter device.
     *
     * @param device the device
     */
    AdapterDevice(BluetoothDevice device) {
        // Package-private; BoltAdapter.getOrCreateDevice builds one of these per address.
        super(device);
    }

    /**
     * Gets the firmware mode.
     *
     * @return the firmware mode
     */
    public synchronized BoltOadMode getFirmwareMode() {
        return firmwareMode;
    }

    /**
     * Sets the firmware mode.
     *
     * @param firmwareMode the new firmware mode
     */
    public synchronized void setFirmwareMode(BoltOadMode firmwareMode) {
        this.firmwareMode = firmwareMode;
    }

    /**
     * Gets the gatt.
     *
     * @return the gatt
     */
    public synchronized BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Sets the gatt, closing the previous one.
     *
     * @param gatt the new gatt
     */
    public synchronized void setGatt(BluetoothGatt gatt) {
        // Closes the previous gatt before replacing it. On the first assignment there is none; the
        // resulting exception is caught and logged, so the new gatt is still stored.
        try {
            this.gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.gatt = gatt;
    }

    /**
     * Gets the device.
     *
     * @return the device
     */
    public synchronized BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns the stored map itself, not a copy; CharacteristicAction iterates it directly.
     */
    @Override
    public synchronized HashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * Sets the characteristics.
     *
     * @param characteristicss the characteristicss
     */
    public synchronized void setCharacteristics(
            HashMap<String, BluetoothGattCharacteristic> characteristicss) {
        // Stores the given map reference as is; later changes by the caller show through here.
        this.characteristics = characteristicss;
    }

    /**
     * Gets the firmware version string kept as the device name.
     *
     * @return the firmware version
     */
    public synchronized String getFirmwareVersion() {
        return name;
    }

    /**
     * Sets the device name.
     *
     * @param name the new device name
     */
    public synchronized void setDeviceName(String name) {
        this.name = name;
    }

    /**
     * Gets the executor.
     *
     * @return the executor
     */
    public synchronized BackgroundHandler getExecutor() {
        return taskQueue;
    }

    /**
     * Gets the gatt callback.
     *
     * @return the gatt callback
     */
    public synchronized BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

}
