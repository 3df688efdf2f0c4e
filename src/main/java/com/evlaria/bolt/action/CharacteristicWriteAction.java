/*
 * Writes a payload to one characteristic and completes when a notification arrives on a separate
 * response characteristic, whose bytes become DATA. hasValidInputs copies payload, UUIDs and write
 * type out of extras, and execute then registers the response characteristic and performs the
 * write. onCharacteristicNotified stores the reply and finishes the action. The static factories
 * preset those extras, and parseResponse and extractData let callbacks and the listener classes
 * turn the raw reply into typed values through a ResponseParser.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.struct.external.CONNECTION_PARAMETERS_REQUEST;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.checkingcompatible.MinStringFilter;

import java.util.HashMap;

public class CharacteristicWriteAction extends CharacteristicAction {
    /**
     * Fills the given map from the reply bytes and returns a code; parseResponse drops the map on
     * any non-SUCCESS code and turns a thrown exception into FAILED.
     */
    public static interface ResponseParser {
        BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result);
    }


    /**
     * Payload to write, taken from DATA in extras; required by hasValidInputs.
     */
    private byte[] data;
    private String characteristicUuid;
    /**
     * UUID of the characteristic whose notification ends the action; it may equal
     * characteristicUuid, as in createWriteAction.
     */
    private String responseUuid;
    /**
     * Bytes of the matching notification, null until one arrives.
     */
    private byte[] responseData;
    private int writeType;

    public CharacteristicWriteAction(BoltDevice bolt) {
        super(bolt);
    }

    /**
     * Writes the request to one characteristic without a write response and takes the reply from a
     * notification on a different one.
     */
    public static BoltAction updateConnectionInterval(BoltDevice bolt, CONNECTION_PARAMETERS_REQUEST request, final ActionResultListener listener) {
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.DATA, request.toData());
        extras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc2-0000-1000-8000-00805f9b34fb");
        extras.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "0000ccc1-0000-1000-8000-00805f9b34fb");

        BoltAction action = new CharacteristicWriteAction(bolt).setTimeout(10000);
        action.extras = extras;
        action.actionName = "UpdateConnectionInterval";
        BoltAction validated = action.setValidator(new MinStringFilter("B3.7.8"));
        validated.callback = new ActionResultListener() {
                    @Override
                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
                        CharacteristicWriteAction.parseResponse(action, result, data, listener, new ResponseParser() {
                            @Override
                            public BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result) {
                                // Little-endian unsigned 16-bit value times 1.25: bytes 0x18, 0x00
                                // give 24 and then 30.0. A reply shorter than two bytes throws
                                // here, and parseResponse reports that as FAILED.
                                float connectionParameter = 1.25f * ((response[0] & 0xFF) + ((response[1] & 0xFF) << 8));
                                result.put(BoltDeviceDataKeys.CONNECTION_PARAMETERS, connectionParameter);
                                return BoltResultCode.SUCCESS;
                            }
                        });
                    }
                };
        return validated;
    }

    /**
     * Unlike the other factories, this one sets no validator, so the action is returned without a
     * version check.
     */
    public static BoltAction getColorStatus(BoltDevice bolt, final ActionResultListener listener) {
        String query = "S";
        query = ByteUtils.padWith(new StringBuilder(query), ",", (byte) 1);
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        // getBytes uses the platform default charset.
        extras.put(BoltCharacteristicKeys.DATA, query.getBytes());
        extras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff5-0000-1000-8000-00805f9b34fb");
        extras.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "0000fff6-0000-1000-8000-00805f9b34fb");

        BoltAction action = new CharacteristicWriteAction(bolt).setTimeout(10000);
        action.extras = extras;
        action.actionName = "GetColorStatusAction";
        action.callback = new ActionResultListener() {
                    @Override
                    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
                        CharacteristicWriteAction.parseResponse(action, result, data, listener, new ResponseParser() {
                            @Override
                            public BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result) {
                                // The reply is comma-separated text: "CLTMP 4000,80" gives
                                // TEMPERATURE mode, color 4000 and brightness 80, and
                                // "255,128,0,50" gives RGB(255,128,0) with brightness 50.
                                // Byte.parseByte rejects values above 127, and any bad or missing
                                // field throws, which parseResponse turns into FAILED.
                                String[] values = new String(response).split(",");
                                if (values[0].startsWith("CLTMP ")) {
                                    result.put(BoltDeviceDataKeys.MODE, BoltColorMode.TEMPERATURE);
                                    result.put(BoltDeviceDataKeys.COLOR, Short.parseShort(values[0].substring(6)));
                                    result.put(BoltDeviceDataKeys.BRIGHTNESS, Byte.parseByte(values[1]));
                                } else {
                                    result.put(BoltDeviceDataKeys.MODE, BoltColorMode.RGB);
                                    short rValue = Short.parseShort(values[0]);
                                    short gValue = Short.parseShort(values[1]);
                                    short bValue = Short.parseShort(values[2]);
                                    RGB color = new RGB(rValue, gValue, bValue);
                                    result.put(BoltDeviceDataKeys.COLOR, color);
                                    result.put(BoltDeviceDataKeys.BRIGHTNESS, Byte.parseByte(values[3]));
                                }
                                return BoltResultCode.SUCCESS;
                            }
                        });
                    }
                };
        return action;
    }

    /**
     * Reports to the listener at most once: extractData reports failures itself, and this method
     * reports only when it gets bytes back; a null listener means nothing is reported.
     */
    public static void parseResponse(BoltAction action, BoltResultCode result,
                                      HashMap<BoltDeviceDataKeys, Object> data,
                                      ActionResultListener listener,
                                      ResponseParser parser){
        byte[] rawData = extractData(action, result, data, listener);
        if (rawData != null) {
            HashMap<BoltDeviceDataKeys, Object> resultData = new HashMap<>();
            try {
                result = parser.parse(rawData, resultData);
                if (result != BoltResultCode.SUCCESS)
                    resultData = null;
            } catch (Exception e) {
                Log.e(action.actionName, "Parsing data is failed.");
                resultData = null;
                result = BoltResultCode.FAILED;
            } finally {
                // The listener is always told, also when parsing throws
                listener.onActionResult(action, result, resultData);
            }

        }


    }
    /**
     * Returns the reply bytes only for a SUCCESS result with a non-null listener; any other result
     * is passed to the listener at once, with null data instead of the original map.
     */
    public static byte[] extractData(BoltAction action, BoltResultCode result,
                                      HashMap<BoltDeviceDataKeys, Object> data,
                                      ActionResultListener listener) {
        byte[] rawData = null;
        if (listener != null) {
            if (result != BoltResultCode.SUCCESS)
                listener.onActionResult(action, result,null);
            else {
                rawData = (byte[])data.get(BoltDeviceDataKeys.DATA);
            }
        }
        return rawData;
    }

    /**
     * The same characteristic is both written and watched for the reply, and the listener becomes
     * the callback directly, so it receives raw DATA unless it parses the reply itself.
     */
    public static BoltAction createWriteAction(BoltDevice bolt, String name, String requiredVersion, byte[] bytes, ActionResultListener listener) {
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.DATA, bytes);
        extras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        extras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000ccc5-0000-1000-8000-00805f9b34fb");
        extras.put(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID, "0000ccc5-0000-1000-8000-00805f9b34fb");

        BoltAction action = new CharacteristicWriteAction(bolt).setTimeout(10000);
        action.actionName = name;
        BoltAction validated = action.setValidator(new MinStringFilter(requiredVersion));
        validated.extras = extras;
        validated.callback = listener;

        return validated;
    }

    @Override
    protected final boolean hasValidInputs() {
        super.hasValidInputs();
        if (extras == null)
            return false;

        data = (byte[])extras.get(BoltCharacteristicKeys.DATA);
        characteristicUuid = (String)extras.get(BoltCharacteristicKeys.CHARACTERISTIC_UUID);
        responseUuid = (String)extras.get(BoltCharacteristicKeys.RESPONSE_CHARACTERISTIC_UUID);
        // WRITE_TYPE is optional, with WRITE_TYPE_DEFAULT passed as the fallback.
        writeType = ByteUtils.unboxOrDefault((Integer)extras.get(BoltCharacteristicKeys.WRITE_TYPE), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // Payload, target UUID and response UUID are all required; a missing write type does not
        // reject the action.
        return data != null && characteristicUuid != null && responseUuid != null;
    }

    @Override
    protected final void execute() {
        BluetoothGattCharacteristic responseCharacteristic;
        BluetoothGattCharacteristic characteristic;

        if (device.getCharacteristics() == null) {
            finish(BoltResultCode.CHARACTERISTICS_INVALIDED);
            return;
        }

        responseCharacteristic = device.getCharacteristics().get(responseUuid);

        if (responseCharacteristic == null) {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }

        // Registered before the write so onCharacteristicNotified can match a reply that arrives
        // right after it.
        setResponseCharacteristic(responseCharacteristic);

        characteristic = writeCharacteristic(characteristicUuid, data, writeType);

        // A null from writeCharacteristic ends the action with FAILED instead of waiting for a
        // notification.
        if (characteristic == null) {
            finish(BoltResultCode.FAILED);
        }
    }

    @Override
    protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> extras = new HashMap<>();
        extras.put(BoltDeviceDataKeys.DATA, responseData);
        return extras;
    }

    @Override
    public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Identity comparison against the registered response characteristic; notifications from
        // others are ignored, and no status is checked before SUCCESS.
        if (responseCharacteristic == characteristic) {
            this.responseData = value;
            this.finish(BoltResultCode.SUCCESS);
        }
    }
}
