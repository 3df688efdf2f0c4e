/*
 * Builds and runs single reads of a GATT characteristic chosen by the UUID string in extras, and
 * hands the raw bytes on under DATA. hasValidInputs must run before execute, because execute looks
 * up the characteristic with the characteristicUuid that only hasValidInputs sets. execute starts
 * the read, and onCharacteristicRead stores the bytes and finishes the action. getResultExtras
 * then exposes those bytes. The static factories preset the UUID, timeout and validator, and wrap
 * the caller's listener in a callback that turns DATA into a typed value: connection parameters or
 * the image A firmware version.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.listener.NameFilter;
import com.evlaria.bolt.struct.external.CONNECTION_PARAMETERS;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.checkingcompatible.MinStringFilter;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads one characteristic, looked up by UUID, and reports its raw bytes under DATA. The result is
 * settled only by onCharacteristicRead for that same characteristic, or by an early failure in
 * execute.
 */
public final class CharacteristicReadAction extends CharacteristicAction {
    /**
     * Copied from extras by hasValidInputs, and used by execute as the key into the device's
     * characteristic map.
     */
    private String characteristicUuid;
    /**
     * Holds the bytes passed to onCharacteristicRead on a successful read, stored as given, and
     * stays null otherwise, so a failed read reports DATA mapped to null.
     */
    private byte[] value;

    public CharacteristicReadAction(BoltDevice bolt) {
        super(bolt);
    }
    /**
     * Reads the connection-parameters characteristic and reports a CONNECTION_PARAMETERS object
     * instead of raw bytes; a null listener means nothing is parsed or reported.
     */
    public static BoltAction getConnectionParameters(BoltDevice bolt, ActionResultListener listener) {
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc1-0000-1000-8000-00805f9b34fb");

        BoltAction action = new CharacteristicReadAction(bolt).setTimeout(10000);
        action.extras = extras;
        action.actionName = "GetConnectionParametersAction";
        BoltAction validated = action.setValidator(new MinStringFilter("B3.7.8"));
        validated.callback = new ActionResultListener() {
                    @Override
                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
                        // Stays null unless the listener is non-null, the read succeeded and DATA
                        // held bytes, so the parsing block below only runs when there is a
                        // listener to tell.
                        byte[] response = null;
                        if (listener != null) {
                            if (result != BoltResultCode.SUCCESS)
                                listener.onActionResult(action, result, data);
                            else {
                                response = (byte[])data.get(BoltDeviceDataKeys.DATA);
                                if (response == null) {
                                    Log.e(action.actionName, "Response value is invalid.");
                                    listener.onActionResult(action, BoltResultCode.FAILED, null);
                                }
                            }
                        }
                        if (response != null) {
                            HashMap<BoltDeviceDataKeys, Object> resultData = null;
                            try {
                                // Three 2-byte unsigned fields: the first is scaled by 1.25 and
                                // the third by 10, so values of 24 and 400 become 30.0 and 4000.
                                // copyOfRange zero-pads a slice that runs past a short response
                                // but throws when the slice starts beyond its end, and the catch
                                // turns that into FAILED.
                                CONNECTION_PARAMETERS parameter = new CONNECTION_PARAMETERS(1.25f * (float)ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(response, 0, 2)),
                                        ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(response, 2, 4)),
                                        ByteUtils.safeUnsignedShortFromBytes(Arrays.copyOfRange(response, 4, 6)) * 10);
                                resultData = new HashMap<>();
                                resultData.put(BoltDeviceDataKeys.CONNECTION_PARAMETERS, parameter);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Overwriting the callback parameter makes the finally block
                                // report FAILED with null data instead of the original SUCCESS.
                                result = BoltResultCode.FAILED;
                                resultData = null;
                            } finally {
                                // The listener is always told, also when parsing throws
                                listener.onActionResult(action, result, resultData);
                            }
                        }
                    }
                };
        return validated;
    }

    /**
     * Reads the image A firmware version characteristic and reports its text under
     * IMAGE_A_FIRMWARE_VERSION.
     */
    public static BoltAction readImageAFirmwareVersion(BoltDevice bolt, ActionResultListener listener) {
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc3-0000-1000-8000-00805f9b34fb");

        BoltAction action = new CharacteristicReadAction(bolt).setTimeout(10000);
        action.extras = extras;
        action.actionName = "ReadImageAFirmwareVersionAction";
        BoltAction validated = action.setValidator(new NameFilter() {
                    @Override
                    public boolean matches(String deviceName) {
                        // An unknown version is not filtered out
                        if (deviceName == null)
                            return true;
                        // String comparison is lexicographic: "A1.2.0" passes as an A name at or
                        // above "A1.0.0", "B3.7.0" fails because it sorts below "B3.7.8", and
                        // "B4.0.0" passes through the second test.
                        boolean isA = deviceName.startsWith("A");
                        boolean is1 = deviceName.compareTo("A1.0.0") >= 0;
                        boolean is2 = deviceName.compareTo("B3.7.8") >= 0;
                        return (isA && is1) || is2;
                    }
                });
        validated.callback = new ActionResultListener() {
                    @Override
                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
                        byte[] response = null;
                        if (listener != null) {
                            if (result != BoltResultCode.SUCCESS)
                                listener.onActionResult(action, result, data);
                            else {
                                response = (byte[])data.get(BoltDeviceDataKeys.DATA);
                                if (response == null) {
                                    Log.e(action.actionName, "Response value is invalid.");
                                    listener.onActionResult(action, BoltResultCode.FAILED, null);
                                }
                            }
                        }
                        if (response != null) {
                            // Decodes the bytes as ASCII and strips every NUL, so a zero-padded
                            // reply such as "1.2.3" followed by two zero bytes becomes "1.2.3".
                            String firmwareVersion = new String(response, Charset.forName("US-ASCII")).replaceAll("\0", "");
                            HashMap<BoltDeviceDataKeys, Object> resultData = new HashMap<>();
                            resultData.put(BoltDeviceDataKeys.IMAGE_A_FIRMWARE_VERSION, firmwareVersion);
                            // result is SUCCESS on this path, because response is only set after
                            // that check.
                            listener.onActionResult(action, result, resultData);
                        }
                    }
                };
        return validated;
    }

    @Override
    protected boolean hasValidInputs() {
        // Without extras there is no UUID to look up, so the action is rejected before execute.
        if (extras == null)
            return false;
        // A value under CHARACTERISTIC_UUID that is not a String throws ClassCastException here
        // instead of returning false.
        characteristicUuid = (String)extras.get(BoltCharacteristicKeys.CHARACTERISTIC_UUID);
        return characteristicUuid != null;
    }

    @Override
    protected void execute() {
        // Each early exit below finishes with its own result code, so no read is started and no
        // callback is awaited.
        if (device.getGatt() == null) {
            finish(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
            return;
        }

        if (device.getCharacteristics() == null) {
            finish(BoltResultCode.CHARACTERISTICS_INVALIDED);
            return;
        }

        // Stored in the inherited field so that onCharacteristicRead can match the callback by
        // identity.
        responseCharacteristic = device.getCharacteristics().get(characteristicUuid);

        if (responseCharacteristic == null) {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }

        // When the request is accepted, completion comes later through onCharacteristicRead or
        // the action's timeout.
        if (!device.getGatt().readCharacteristic(responseCharacteristic))
            finish(BoltResultCode.CAN_NOT_READ_CHARACTERISTIC);
    }

    @Override
    protected HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> extras = new HashMap<>();
        extras.put(BoltDeviceDataKeys.DATA, value);
        return extras;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Identity comparison means reads of any other characteristic that reach this callback are
        // ignored and leave the action running.
        if (characteristic == responseCharacteristic) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(this.actionName, "Can't read characteristic - characteristic=" + characteristic.getUuid().toString() + " status=" + status);
                finish(BoltResultCode.FAILED);
            } else {
                // The bytes are stored before finish, so anything finish reads through
                // getResultExtras already sees them.
                this.value = value;
                finish(BoltResultCode.SUCCESS);
            }
        }
    }
}
