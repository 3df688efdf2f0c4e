/*
 * Builds BLE write actions for a bulb. Each static factory turns its arguments into a command byte
 * array and picks a characteristic UUID and a write type. It stores these in the extras map and
 * returns the action with a 10000 timeout, a name and a callback set. When the action runs,
 * hasValidInputs copies those extras into fields and execute writes them through
 * writeCharacteristic. The result comes at once for no-response writes, or otherwise from
 * onCharacteristicWrite. Text commands go through ByteUtils.padWith before getBytes, while the two
 * light-show commands are packed into fixed 20-byte buffers and carry a MinStringFilter validator.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltModeCode;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.checkingcompatible.MinStringFilter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

public final class BulbCommandAction extends CharacteristicAction {
  /**
   * Payload, target UUID and write type are copied out of extras by hasValidInputs and read by
   * execute, so they only hold meaningful values after that check has run.
   */
  private byte[] data;
  private String characteristicUuid;
  private int writeType;

  //region public static functions
  public static BoltAction switchBulb(BoltDevice boltDevice, boolean isOn, ActionResultListener callback) {
    // The flag becomes the digit in the text, so isOn=true gives "SWITCH,1" and false gives
    // "SWITCH,0" before padding.
    int state = isOn ? 1 : 0;
    String commandText = ByteUtils.padWith(new StringBuilder(String.format(Locale.US, "SWITCH,%d", state)), ",", (byte) 18);
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandText.getBytes());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff1-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction switchBulbAction = bulbCommandAction.setTimeout(10000);
    switchBulbAction.actionName = "SwitchBulbAction";
    switchBulbAction.callback = callback;
    return switchBulbAction;
  }

  public static BoltAction setRgbColor(BoltDevice boltDevice, RGB color, byte brightness, boolean writeNoResponse, ActionResultListener callback) {
    // Brightness goes through ByteUtils.clampToPercent before formatting, so the text carries the
    // clamped value, not the raw argument.
    brightness = ByteUtils.clampToPercent(brightness);
    // Values are joined with commas in R, G, B, brightness order; red 255, green 0, blue 0 at
    // brightness 80 gives "255,0,0,80" before padding.
    String commandText = ByteUtils.padWith(new StringBuilder(String.format(Locale.US, "%d,%d,%d,%d", color.getR(), color.getG(), color.getB(), brightness)), ",", (byte) 18);
    // Choosing WRITE_TYPE_NO_RESPONSE makes execute report success as soon as the write is issued
    // instead of waiting for onCharacteristicWrite.
    int writeType = writeNoResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandText.getBytes());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, writeType);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff1-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction setRgbColorAction = bulbCommandAction.setTimeout(10000);
    setRgbColorAction.actionName = "SetRGBColorAction";
    setRgbColorAction.callback = callback;
    return setRgbColorAction;
  }

  public static BoltAction setColorTemperature(BoltDevice boltDevice, short temperature, byte brightness, boolean writeNoResponse, ActionResultListener callback) {
    // Both numbers are clamped first, temperature through ByteUtils.clampToIntervalRange and
    // brightness through clampToPercent.
    temperature = ByteUtils.clampToIntervalRange(temperature);
    brightness = ByteUtils.clampToPercent(brightness);
    // The prefix and first value are separated by a space, not a comma; if clamping leaves
    // temperature 4000 and brightness 50, the text is "CLTMP 4000,50" before padding.
    String commandText = ByteUtils.padWith(new StringBuilder(String.format(Locale.US, "CLTMP %d,%d", temperature, brightness)), ",", (byte) 18);
    int writeType = writeNoResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandText.getBytes());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, writeType);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff1-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction setColorTemperatureAction = bulbCommandAction.setTimeout(10000);
    setColorTemperatureAction.actionName = "SetColorTemperatureAction";
    setColorTemperatureAction.callback = callback;
    return setColorTemperatureAction;
  }

  public static BoltAction switchGradualMode(final BoltDevice boltDevice, boolean enable, ActionResultListener callback) {
    // The chosen enum's toString output is used directly as the command text.
    BoltModeCode modeCode = enable ? BoltModeCode.COLOR_GRADUAL_MODE : BoltModeCode.COLOR_NON_GRADUAL_MODE;
    String commandText = ByteUtils.padWith(new StringBuilder(modeCode.toString()), ",", (byte) 2);
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandText.getBytes());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    // Mode commands target a different characteristic from the colour commands and call padWith
    // with 2 rather than 18.
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fffc-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction switchModeAction = bulbCommandAction.setTimeout(10000);
    switchModeAction.actionName = "SwitchGradualModeAction";
    switchModeAction.callback = callback;
    return switchModeAction;
  }

  public static BoltAction setDefaultColor(BoltDevice boltDevice, ActionResultListener callback) {
    // Same shape as switchGradualMode, but with the fixed DEFAULT_COLOR_LED code and no argument
    // to choose from.
    String commandText = ByteUtils.padWith(new StringBuilder(BoltModeCode.DEFAULT_COLOR_LED.toString()), ",", (byte) 2);
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandText.getBytes());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fffc-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction setDefaultColorAction = bulbCommandAction.setTimeout(10000);
    setDefaultColorAction.actionName = "SetDefaultColorAction";
    setDefaultColorAction.callback = callback;
    return setDefaultColorAction;
  }

  public static BoltAction startLightShow(BoltDevice boltDevice, LIGHTSHOW lightshow, ActionResultListener callback) {
    // The buffer is always 20 bytes and array() returns all of them regardless of position, so
    // bytes not written stay zero and are sent too.
    ByteBuffer commandBuffer = ByteBuffer.allocate(20);
    commandBuffer.put("LS".getBytes());
    // "LS" takes two bytes, leaving 18 for the light-show data; a longer toBytes result makes put
    // throw BufferOverflowException.
    commandBuffer.put(lightshow.toBytes());
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandBuffer.array());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff7-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction startLightShowAction = bulbCommandAction.setTimeout(10000);
    startLightShowAction.actionName = "StartLightShowAction";
    // Only the two light-show factories attach a MinStringFilter validator, built from the given
    // string.
    final BoltAction validatedAction = startLightShowAction.setValidator(new MinStringFilter("B3.7.8"));
    validatedAction.callback = callback;
    return validatedAction;
  }

  public static BoltAction setLightShowBrightness(final BoltDevice boltDevice, byte brightness, ActionResultListener callback) {
    brightness = ByteUtils.clampToPercent(brightness);
    ByteBuffer commandBuffer = ByteBuffer.allocate(20);
    // The 15-byte prefix places the brightness byte at index 15, followed by four zero bytes;
    // brightness 60 is sent as the raw byte 60, not as text.
    commandBuffer.put("LSBRIGHTNESSSET".getBytes());
    commandBuffer.put(brightness);
    HashMap<BoltCharacteristicKeys, Object> bulbCommandActionExtras = new HashMap<>();
    bulbCommandActionExtras.put(BoltCharacteristicKeys.DATA, commandBuffer.array());
    bulbCommandActionExtras.put(BoltCharacteristicKeys.WRITE_TYPE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    bulbCommandActionExtras.put(BoltCharacteristicKeys.CHARACTERISTIC_UUID, "0000fff7-0000-1000-8000-00805f9b34fb");
    final BoltAction bulbCommandAction = new BulbCommandAction(boltDevice);
    bulbCommandAction.extras = bulbCommandActionExtras;
    final BoltAction setLightShowBrightnessAction = bulbCommandAction.setTimeout(10000);
    setLightShowBrightnessAction.actionName = "SetLightShowBrightnessAction";
    final BoltAction validatedAction = setLightShowBrightnessAction.setValidator(new MinStringFilter("B3.7.8"));
    validatedAction.callback = callback;
    return validatedAction;
  }
  //endregion

  //region override
  public BulbCommandAction(final BoltDevice boltDevice) {
    super(boltDevice);
  }

  @Override
  protected final boolean hasValidInputs() {
    super.hasValidInputs();

    boolean validInputs;
    // Null extras fail the check. Otherwise data and UUID must both be present, while the write
    // type is passed to ByteUtils.unboxOrDefault with WRITE_TYPE_DEFAULT as the fallback.
    if (extras == null) {
      validInputs = false;
    } else {
      data = (byte[]) extras.get(BoltCharacteristicKeys.DATA);
      characteristicUuid = (String) extras.get(BoltCharacteristicKeys.CHARACTERISTIC_UUID);
      writeType = ByteUtils.unboxOrDefault((Integer) extras.get(BoltCharacteristicKeys.WRITE_TYPE), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      validInputs = data != null && characteristicUuid != null;
    }

    return validInputs;
  }

  @Override
  protected final void execute() {
    // The return of writeCharacteristic is kept as the response characteristic, so a null return
    // means the write was not issued and the action fails at once.
    setResponseCharacteristic(writeCharacteristic(characteristicUuid, data, writeType));
    if (responseCharacteristic == null) {
      finish(BoltResultCode.FAILED);
    } else if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
      // no write callback arrives without a response, so finish right away
      finish(BoltResultCode.SUCCESS);
    }
  }

  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    // The identity comparison with the written characteristic ignores write callbacks for any
    // other characteristic.
    if (characteristic == responseCharacteristic) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        // A failed write status gets its own result code, separate from the generic FAILED used
        // when the write could not be started.
        finish(BoltResultCode.WRITE_CHARACTERISTIC_FAILED);
      } else {
        finish(BoltResultCode.SUCCESS);
      }
    }
  }
  //endregion
}
