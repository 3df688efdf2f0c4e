/*
 * Sends one ten-character PIN command chosen by the requested operation and reads a ten-byte reply
 * on the same characteristic. hasValidInputs reads the inputs from extras, execute builds and
 * writes the command, and onCharacteristicNotified turns the reply's last byte into the result
 * code.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.PinCodeOperation;

public final class PinCodeAction extends CharacteristicAction {
    private PinCodeOperation mode;
    private String pinCode;

    public PinCodeAction(BoltDevice device) {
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
        // Only the presence of extras is checked here. Mode and PIN are read, but a missing or
        // wrong-length PIN is caught later, and only for SET and VERIFY.
        if (extras == null) {
            isValid = false;
        } else {
            isValid = true;
            mode = (PinCodeOperation) extras.get(BoltCharacteristicKeys.MODE);
            pinCode = (String) extras.get(BoltCharacteristicKeys.PIN_CODE);
        }
        return isValid;
    }

    @Override
    public void execute() {
        super.execute();
        String pinCodeOperationCommand;
        switch (mode) {
            case SET:
                validatePinCode();
                // With PIN "1234" the command is "PINSET1234". Each command, including the fixed
                // ones below, is ten characters long.
                pinCodeOperationCommand = String.format("PINSET%s", pinCode);
                break;
            case VERIFY:
                validatePinCode();
                pinCodeOperationCommand = String.format("PINAUT%s", pinCode);
                break;
            case RESET:
                pinCodeOperationCommand = "PINDORESET";
                break;
            default:
                // Any mode other than SET, VERIFY and RESET queries the PIN status.
                pinCodeOperationCommand = "PINGETSTAT";
                break;
        }
        // A PIN that broke the rule has finished the action: nothing is written.
        if (!started) {
            return;
        }
        // The characteristic written to is also where the reply is expected, so the write's result
        // becomes the response characteristic.
        setResponseCharacteristic(writeString("0000fffe-0000-1000-8000-00805f9b34fb", pinCodeOperationCommand));
        if (responseCharacteristic == null) {
            finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }
    }

    // A PIN code must have exactly four characters
    private void validatePinCode() {
        if (!(pinCode != null && pinCode.length() == 4)) {
            finish(BoltResultCode.FAILED);
        }
    }

    @Override
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] responseData) {
        if (characteristic == responseCharacteristic) {
            BoltResultCode resultCode;
            // A reply is the nine-character text "PINRESPON" followed by one flag byte.
            if (responseData.length != 10) {
                Log.e(actionName, "executeResponseData() - Invalid response data length");
                resultCode = BoltResultCode.FAILED;
            } else {
                String status = new String(responseData);
                if (!status.startsWith("PINRESPON")) {
                    Log.e(actionName, "executeResponseData() - Invalid response message");
                    resultCode = BoltResultCode.FAILED;
                } else {
                    boolean isSuccess = responseData[responseData.length - 1] == 1;
                    switch (mode) {
                        case SET:
                        case RESET:
                        case VERIFY:
                            resultCode = isSuccess ? BoltResultCode.SUCCESS : BoltResultCode.FAILED;
                            break;
                        default:
                            // For the status query the flag is read the other way round: 1 reports
                            // PINCODE_ALREADY_EXIST, and any other value gives SUCCESS.
                            resultCode = isSuccess ? BoltResultCode.PINCODE_ALREADY_EXIST : BoltResultCode.SUCCESS;
                            break;
                    }
                }
            }
            // Every notification on the response characteristic ends the action, whatever its
            // content.
            finish(resultCode);
        }
    }
}
