/*
 * Reads a device's identity and state by writing the command "I" to one characteristic and
 * collecting 20-byte notifications on another. The first byte of each notification picks a field.
 * Name fragments build up in a 66-byte buffer, and colour, MAC address, serial number and the two
 * image version strings are parsed into fields. The image A packet finishes the action with
 * success, so the other packets must come before it for their values to be set. getResultExtras
 * then packages every field and decodes the name buffer at that point.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public final class DeviceInfoAction extends CharacteristicAction {
    private String macAddress;
    private String serialNumber;
    private String imageA;
    private String imageB;
    private BoltColorMode colorMode;
    /**
     * Holds a Short colour temperature in TEMPERATURE mode or an RGB object in RGB mode, and stays
     * null until a colour packet parses.
     */
    private Object color;
    private byte brightness;

    private ByteBuffer nameBuffer;

    public DeviceInfoAction(BoltDevice device) {
        super(device);
    }

    @Override
    protected boolean isSupported() {
        // String.compareTo is lexicographic, so "B3.8.0" passes, while any version starting with
        // "A" sorts below "B" and is rejected.
        return device.getFirmwareVersion() != null
                && device.getFirmwareVersion().compareTo("B3.7.8") >= 0;
    }

    @Override
    public void execute() {
        super.execute();

        nameBuffer = ByteBuffer.allocate(66);
        // The response characteristic is set before the write so that notifications caused by the
        // command are matched in onCharacteristicNotified.
        setResponseCharacteristic(device.getCharacteristics().get(
                "0000fff6-0000-1000-8000-00805f9b34fb"));
        if (responseCharacteristic == null) {
            Log.e(actionName, "internalExecute() - can't find characteristic status_response");
            finish(BoltResultCode.FAILED);
            return;
        }
        if (writeString("0000fff5-0000-1000-8000-00805f9b34fb", "I") == null) {
            finish(BoltResultCode.FAILED);
            return;
        }
    }

    @Override
    protected HashMap<BoltDeviceDataKeys, Object> getResultExtras() {
        HashMap<BoltDeviceDataKeys, Object> data = new HashMap<>();
        data.put(BoltDeviceDataKeys.BRIGHTNESS, brightness);
        data.put(BoltDeviceDataKeys.COLOR, color);
        data.put(BoltDeviceDataKeys.MODE, colorMode);
        data.put(BoltDeviceDataKeys.IMAGE_A_FIRMWARE_VERSION, imageA);
        data.put(BoltDeviceDataKeys.IMAGE_B_FIRMWARE_VERSION, imageB);
        // The whole 66-byte array is decoded, so the zero bytes left from allocation are stripped.
        // A buffer still null, which only happens before execute, gives a null name.
        String name = nameBuffer != null ? new String(nameBuffer.array(), Charset.forName("UTF-8")).replace("\0", "") : null;
        data.put(BoltDeviceDataKeys.NAME, name);
        data.put(BoltDeviceDataKeys.SERIAL_NUMBER, serialNumber);
        data.put(BoltDeviceDataKeys.MAC_ADDRESS, macAddress);
        return data;
    }

    @Override
    public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] responseData) {
        if (characteristic == responseCharacteristic) {
            // Every packet type is fixed at 20 bytes, and any other length aborts the whole
            // action, not just that field.
            if (responseData.length != 20) {
                Log.e(actionName, "executeResponseData() - Invalid response data length");
                finish(BoltResultCode.FAILED);
                return;
            }
            // The first byte tells which device field this packet carries
            int caseType = responseData[0] & 0xFF;
            switch (caseType) {
                case 0:
                    // Bytes 1 to 15 carry a name fragment. A fragment beginning "NEND" is skipped
                    // without touching the buffer.
                    byte[] nameBuffer = Arrays.copyOfRange(responseData, 1, 16);
                    String status = new String(nameBuffer);
                    if (!status.startsWith("NEND")) {
                        byte commaByte = ",".getBytes()[0];
                        int index = ByteUtils.indexOfByte(nameBuffer, commaByte);
                        // Only the text after the first comma is kept, and at least one byte must
                        // follow it, so in a 15-byte fragment a comma at index 14 fails. For
                        // example, a fragment starting "1,Bolt" keeps "Bolt" and whatever follows
                        // it.
                        if (index != -1 && index < nameBuffer.length - 1) {
                            nameBuffer = Arrays.copyOfRange(nameBuffer, index + 1, nameBuffer.length);
                            nameBuffer = ByteUtils.removeByte(nameBuffer, commaByte);
                            // The 66-byte buffer bounds the total name across all fragments, and
                            // overflowing it fails the action rather than truncating.
                            if (nameBuffer.length > this.nameBuffer.remaining()) {
                                Log.e(actionName, "parseNameWithData() - Name exceeds buffer capacity");
                                finish(BoltResultCode.FAILED);
                            } else {
                                this.nameBuffer.put(nameBuffer);
                            }
                        } else {
                            Log.e(actionName, "parseNameWithData() - Parsing name invalid");
                            finish(BoltResultCode.FAILED);
                        }
                    }
                    break;
                case 1:
                    try {
                        byte[] data = Arrays.copyOfRange(responseData, 1, 20);
                        // The payload is either "CLTMP <temp>,<brightness>" or
                        // "<r>,<g>,<b>,<brightness>". A parse failure fails the action.
                        String[] values = new String(data).split(",");
                        // For "CLTMP 4000", substring(6) drops the six-character prefix and leaves
                        // "4000" as the temperature.
                        if (values[0].startsWith("CLTMP ")) {
                            colorMode = BoltColorMode.TEMPERATURE;
                            String temp = values[0].substring(6);
                            color = Short.parseShort(temp);
                            // Byte.parseByte only accepts -128 to 127, so brightness text outside
                            // that range throws and the catch fails the action.
                            brightness = Byte.parseByte(values[1]);
                        } else {
                            short red = Short.parseShort(values[0]);
                            short green = Short.parseShort(values[1]);
                            short blue = Short.parseShort(values[2]);
                            RGB rgb = new RGB(red, green, blue);
                            colorMode = BoltColorMode.RGB;
                            color = rgb;
                            brightness = Byte.parseByte(values[3]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish(BoltResultCode.FAILED);
                    }
                    break;
                case 2:
                    byte[] mac = Arrays.copyOfRange(responseData, 1, 7);
                    // The six MAC bytes are reversed before hex formatting, so the last byte
                    // received becomes the first group.
                    macAddress = ByteUtils.bytesToHex(ByteUtils.reverseBytes(mac), ":").toLowerCase();
                    break;
                case 3:
                    byte[] imageBData = Arrays.copyOfRange(responseData, 1, 7);
                    // Image version strings are six ASCII bytes with zero bytes and commas
                    // removed.
                    imageB = new String(imageBData, Charset.forName("US-ASCII")).replaceAll("\0", "").replaceAll(",", "");
                    break;
                case 4:
                    byte[] serial = Arrays.copyOfRange(responseData, 1, 7);
                    serialNumber = ByteUtils.bytesToHex(serial, ":").toLowerCase();
                    break;
                case 5:
                    byte[] imageAData = Arrays.copyOfRange(responseData, 1, 7);
                    imageA = new String(imageAData, Charset.forName("US-ASCII")).replaceAll("\0", "").replaceAll(",", "");
                    // Only this packet completes the action. Type bytes above 5 match no case and
                    // are ignored.
                    finish(BoltResultCode.SUCCESS);
                    break;
            }
        }
    }
}
