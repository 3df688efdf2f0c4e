/*
 * Reads one piece of device information, chosen by the MODE extra. execute writes that mode's
 * command text to a fixed characteristic. A successful write triggers readCharacteristic on the
 * same characteristic, and the value read back is formatted according to the mode. getResultExtras
 * returns the formatted value under INFO, and any write or read failure finishes with FAILED.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltInfoCommand;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.charset.Charset;
import java.util.HashMap;

public final class ReadDeviceInfoAction extends CharacteristicAction {

  //region private variables
  private BoltInfoCommand mode;

  /**
   * Stays null until a read is formatted; modes other than the three handled cases leave it
   * unchanged and still finish with SUCCESS.
   */
  private String result;
  //endregion

  //region override
  public ReadDeviceInfoAction(BoltDevice boltDevice) {
    super(boltDevice);
  }

  @Override
  protected final boolean hasValidInputs() {
    super.hasValidInputs();
    boolean validInputs;
    if (extras == null) {
      validInputs = false;
    } else {
      mode = (BoltInfoCommand) extras.get(BoltCharacteristicKeys.MODE);
      validInputs = mode != null;
    }
    return validInputs;
  }

  @Override
  public final void execute() {
    String characteristicUuid = "0000fffd-0000-1000-8000-00805f9b34fb";
    String commandText = ByteUtils.padWith(new StringBuilder(mode.command), ",", (byte) 6);
    responseCharacteristic = writeString(characteristicUuid, commandText);
    if (responseCharacteristic == null) {
      finish(BoltResultCode.FAILED);
    }
  }

  @Override
  protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
    HashMap<BoltDeviceDataKeys, Object> deviceDataMap = new HashMap<>();
    deviceDataMap.put(BoltDeviceDataKeys.INFO, result);
    return deviceDataMap;
  }

  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    if (characteristic == responseCharacteristic) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(actionName, "onCharacteristicWrite()  - can't write characteristic");
        finish(BoltResultCode.FAILED);
      } else {
        // The read starts only after the write succeeded, because the answer is read back from the
        // same characteristic that carried the command.
        boolean success = gatt.readCharacteristic(responseCharacteristic);
        if (!success) {
          Log.e(actionName, "onCharacteristicWrite() - can't read characteristic");
          finish(BoltResultCode.FAILED);
        }
      }
    }
  }

  @Override
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    if (characteristic == responseCharacteristic) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e(actionName, "onCharacteristicRead() - can't read characteristic");
        finish(BoltResultCode.FAILED);
      } else {
        if (value == null) {
          Log.e(actionName, "executeValue() - value response is NULL.");
        } else {
          new StringBuilder("executeValue() - value=").append(ByteUtils.toDisplayString((Object) value));

          switch (mode) {
            case SERIAL_NUMBER:
              result = ByteUtils.bytesToHex(value, ":").toLowerCase();
              break;
            case MAC_ADDRESS:
              // The bytes are reversed before hex formatting, so the last byte received is printed
              // first.
              byte[] macBytes = ByteUtils.reverseBytes(value);
              result = ByteUtils.bytesToHex(macBytes, ":").toLowerCase();
              break;
            case FIRMWARE_VERSION:
              // Decoded as ASCII with NUL characters removed, so zero padding after the version
              // text disappears.
              result = new String(value, Charset.forName("US-ASCII")).replaceAll("\0", "");
              break;
            default:
              break;
          }

          // A value equal to the command text means the characteristic still holds what was
          // written rather than an answer, so it is treated as failure.
          if (result != null && result.equals(mode.command)) {
            Log.e(actionName, "executeValue() - value response is equal value written.");
            finish(BoltResultCode.FAILED);
          } else {
            finish(BoltResultCode.SUCCESS);
          }
        }
      }
    }
  }
  //endregion
}
