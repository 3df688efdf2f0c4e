/*
 * Sets a new PIN by chaining two PinCodeAction runs: a status query, then a SET with the caller's
 * PIN. Each child's callback decides the next step. nextAction holds what the latest child start()
 * returned, and notifications received by this action are forwarded to it.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.PinCodeOperation;
import com.evlaria.bolt.listener.ActionResultListener;

import java.util.HashMap;

public final class SetPinCodeAction extends CharacteristicAction {
    String pinCode;

    public SetPinCodeAction(BoltDevice device) {
        super(device);
    }

    @Override
    protected boolean isSupported() {
        return device.getFirmwareVersion() != null
                && device.getFirmwareVersion().compareTo("B3.7.8") >= 0;
    }

    @Override
    protected boolean hasValidInputs() {
        boolean isValid;
        if (extras == null) {
            isValid = false;
        } else {
            pinCode = (String) extras.get(BoltCharacteristicKeys.PIN_CODE);
            // Only a non-null PIN is required here. Its four-character length is checked by the
            // SET child, whose failure becomes SET_PINCODE_CAN_NOT_SET.
            isValid = pinCode != null;
        }
        return isValid;
    }

    @Override
    public void execute() {
        super.execute();
        // Query the PIN status first, then set the new PIN code
        HashMap<BoltCharacteristicKeys, Object> extras = new HashMap<>();
        extras.put(BoltCharacteristicKeys.MODE, PinCodeOperation.GET_STATUS);
        // Both children use this action's timeout.
        BoltAction pincodeStatusAction = (new PinCodeAction(device)).setTimeout(timeout);
        pincodeStatusAction.extras = extras;
        pincodeStatusAction.callback = new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
                // The status child returns SUCCESS only when the flag byte is not 1. A device
                // reporting 1 yields PINCODE_ALREADY_EXIST here, so this action ends as
                // SET_PINCODE_CAN_NOT_GET_STATUS without sending SET.
                if (resultCode != BoltResultCode.SUCCESS) {
                    finish(BoltResultCode.SET_PINCODE_CAN_NOT_GET_STATUS);
                } else {
                    HashMap<BoltCharacteristicKeys, Object> setExtras = new HashMap<>();
                    setExtras.put(BoltCharacteristicKeys.MODE, PinCodeOperation.SET);
                    setExtras.put(BoltCharacteristicKeys.PIN_CODE, pinCode);
                    BoltAction setAction = (new PinCodeAction(device)).setTimeout(timeout);
                    setAction.extras = setExtras;
                    setAction.callback = new ActionResultListener() {
                        @Override
                        public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> extras) {
                            if (resultCode != BoltResultCode.SUCCESS) {
                                finish(BoltResultCode.SET_PINCODE_CAN_NOT_SET);
                            } else {
                                finish(BoltResultCode.SUCCESS);
                            }
                        }
                    };
                    // nextAction is replaced with the SET child so that later notifications reach
                    // it instead of the finished status child.
                    nextAction = setAction.start();
                }
            }
        };
        nextAction = pincodeStatusAction.start();
    }

    @Override
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] responseData) {
        // This action writes nothing itself. It only relays notifications to the current child and
        // drops them while nextAction is null.
        if (nextAction != null) {
            nextAction.onCharacteristicNotified(gatt, characteristic, responseData);
        }
    }
}
