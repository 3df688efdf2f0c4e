/*
 * Reads the device name in pieces. execute writes a padded "NF" command to one characteristic and
 * waits for notifications on another. Each notification adds its part of the name to a 66-byte
 * buffer, until one beginning with "NEND" finishes the action. getResultExtras decodes the buffer
 * as UTF-8 and drops NUL bytes.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public final class ReadNameAction extends CharacteristicAction {

  //region private variables
  private ByteBuffer nameBuffer;
  //endregion

  //region override
  public ReadNameAction(BoltDevice boltDevice) {
    super(boltDevice);
  }

  @Override
  public final void execute() {
    nameBuffer = ByteBuffer.allocate((20 * 3) + 6);
    String commandText = ByteUtils.padWith(new StringBuilder("NF"), ",", (byte) 15);
    // The notifying characteristic is looked up before writing, so a device without it fails with
    // CAN_NOT_FIND_CHARACTERISTIC and no command is sent.
    setResponseCharacteristic((BluetoothGattCharacteristic) device.getCharacteristics().get("0000fff9-0000-1000-8000-00805f9b34fb"));
    if (responseCharacteristic == null) {
      finish(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
    } else {
      String characteristicUuid = "0000fff8-0000-1000-8000-00805f9b34fb";
      if (writeString(characteristicUuid, commandText) == null) {
        finish(BoltResultCode.FAILED);
      }
    }
  }

  @Override
  protected final HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
    String deviceName = null;
    if (nameBuffer != null) {
      // Unwritten buffer bytes are zero and are dropped here, so a short name decodes without
      // trailing NULs; if execute never ran, the name is null.
      deviceName = new String(nameBuffer.array(), Charset.forName("UTF-8")).replace("\0", "");
    }
    HashMap<BoltDeviceDataKeys, Object> deviceDataMap = new HashMap<>();
    deviceDataMap.put(BoltDeviceDataKeys.NAME, deviceName);
    return deviceDataMap;
  }

  @Override
  public final void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    if (characteristic == responseCharacteristic) {
      new StringBuilder("executeNameFromValue() - value=").append(ByteUtils.toDisplayString((Object) value));
      String response = new String(value);
      if (response.startsWith("NEND")) {
        finish(BoltResultCode.SUCCESS);
        return;
      }
      // Name bytes follow the first comma: for "N1,Lamp,,," the part after it is "Lamp,,," before
      // removeByte is applied to commas. A value with no comma, or ending at its first comma,
      // fails. More than 66 name bytes in total make put throw BufferOverflowException.
      int commaIndex = ByteUtils.indexOfByte(value, ",".getBytes()[0]);
      if (commaIndex != -1 && commaIndex < value.length - 1) {
        byte[] nameBytes = Arrays.copyOfRange(value, commaIndex + 1, value.length);
        nameBytes = ByteUtils.removeByte(nameBytes, ",".getBytes()[0]);
        nameBuffer.put(nameBytes);
      } else {
        Log.e(actionName, "executeNameFromValue() - Parsing name invalid");
        finish(BoltResultCode.FAILED);
      }
    }
  }
  //endregion
}
