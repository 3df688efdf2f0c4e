/*
 * Tests the SDK calls that read and write bulb information on a ready bulb: names, identifiers,
 * firmware versions, connection parameters, PIN code, groups, passcode and raw characteristic
 * access. Each test writes through BoltDevice, then checks the value on the StandInBulb directly
 * or reads it back from the data map of the matching getter.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.struct.external.CONNECTION_PARAMETERS;
import com.evlaria.bolt.struct.external.CONNECTION_PARAMETERS_REQUEST;
import com.evlaria.bolt.struct.external.RGB;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class InfoJobsTest extends BoltTestBase {
    /**
     * Characteristic UUID that rawConfigAccess writes its SWITCH command to.
     */
    private static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";

    @Test
    public void allInfo() throws Exception {
        bulb.setName("Desk lamp");
        BoltDevice device = ready(bulb);
        // Setting a colour first gives getAllInfo a known mode, colour and brightness to report
        // next to the identity fields.
        ok(cb -> device.setRGBColor(new RGB((short) 4, (short) 5, (short) 6), (byte) 70, false, cb));
        Map<BoltDeviceActionKeys, Object> data = ok(device::getAllInfo);
        assertEquals("Desk lamp", data.get(BoltDeviceActionKeys.NAME));
        // The bulb was created with an upper-case address, and the SDK reports it in lower case.
        assertEquals("c4:be:84:00:00:01", data.get(BoltDeviceActionKeys.MAC_ADDRESS));
        assertEquals("a1:b2:c3:00:00:01", data.get(BoltDeviceActionKeys.SERIAL_NUMBER));
        // No setFirmware call here, so these are the versions the bulb reports by default;
        // imageFirmwareVersions shows they follow setFirmware.
        assertEquals("1.0.2", data.get(BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION));
        assertEquals("3.8.1", data.get(BoltDeviceActionKeys.IMAGE_B_FIRMWARE_VERSION));
        assertEquals(BoltColorMode.RGB, data.get(BoltDeviceActionKeys.MODE));
        assertEquals("R=4 G=5 B=6", data.get(BoltDeviceActionKeys.COLOR).toString());
        assertEquals((byte) 70, data.get(BoltDeviceActionKeys.BRIGHTNESS));
    }

    @Test
    public void setAndReadName() throws Exception {
        BoltDevice device = ready(bulb);
        ok(cb -> device.setName("Living room ceiling", cb));
        // Checked on the bulb first, then through getName, so both the write path and the read
        // path are covered.
        assertEquals("Living room ceiling", bulb.getName());
        assertEquals("Living room ceiling", ok(device::getName).get(BoltDeviceActionKeys.NAME));
    }

    @Test
    public void macAddress() throws Exception {
        BoltDevice device = ready(bulb);
        assertEquals("c4:be:84:00:00:01", ok(device::getMacAddress).get(BoltDeviceActionKeys.MAC_ADDRESS));
    }

    @Test
    public void serialNumberInNormalMode() throws Exception {
        BoltDevice device = ready(bulb);
        assertEquals("a1:b2:c3:00:00:01", ok(device::getSerialNumber).get(BoltDeviceActionKeys.SERIAL_NUMBER));
    }

    @Test
    public void serialNumberAndImageAInOadMode() throws Exception {
        // The third argument puts the bulb in OAD mode, so ready ends with the device in the OAD
        // state; the serial number and image A version are still readable there, and reading them
        // leaves the state unchanged.
        bulb.setFirmware("1.0.2", "3.8.1", true);
        BoltDevice device = ready(bulb);
        assertEquals(BoltDeviceState.OAD, device.getState());
        assertEquals("a1:b2:c3:00:00:01", ok(device::getSerialNumber).get(BoltDeviceActionKeys.SERIAL_NUMBER));
        assertEquals("1.0.2", ok(device::getImageAFirmwareVersion).get(BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION));
        assertEquals(BoltDeviceState.OAD, device.getState());
    }

    @Test
    public void imageFirmwareVersions() throws Exception {
        bulb.setFirmware("1.1.0", "3.9.0", false);
        BoltDevice device = ready(bulb);
        assertEquals("1.1.0", ok(device::getImageAFirmwareVersion).get(BoltDeviceActionKeys.IMAGE_A_FIRMWARE_VERSION));
        assertEquals("3.9.0", ok(device::getImageBFirmwareVersion).get(BoltDeviceActionKeys.IMAGE_B_FIRMWARE_VERSION));
        assertEquals(BoltDeviceState.READY, device.getState());
    }

    @Test
    public void connectionParameters() throws Exception {
        BoltDevice device = ready(bulb);
        CONNECTION_PARAMETERS_REQUEST request = new CONNECTION_PARAMETERS_REQUEST(30f, 45f, 2, 6000);
        // The update reports a single number, 45, the second interval in the request; reading the
        // parameters back gives that interval with latency 2 and supervision 6000.
        assertEquals(45f, ok(cb -> device.updateConnectionParameters(request, cb))
                .get(BoltDeviceActionKeys.CONNECTION_PARAMETERS));
        CONNECTION_PARAMETERS read = (CONNECTION_PARAMETERS) ok(device::getConnectionParameters)
                .get(BoltDeviceActionKeys.CONNECTION_PARAMETERS);
        assertEquals(45f, read.getConnectionInterval(), 0f);
        assertEquals(2, read.getLatency());
        assertEquals(6000, read.getSupervision());
    }

    @Test
    public void pinCode() throws Exception {
        BoltDevice device = ready(bulb);
        // A two-digit PIN is refused with FAILED and leaves the bulb without a PIN, while four
        // digits are accepted; a wrong PIN fails verification, and resetPinCode clears the stored
        // one.
        run(BoltDeviceActionResult.FAILED, cb -> device.setPinCode("12", cb));
        assertNull(bulb.getPinCode());
        ok(cb -> device.setPinCode("1234", cb));
        assertEquals("1234", bulb.getPinCode());
        ok(cb -> device.verifyPinCode("1234", cb));
        run(BoltDeviceActionResult.FAILED, cb -> device.verifyPinCode("9999", cb));
        ok(device::resetPinCode);
        assertNull(bulb.getPinCode());
    }

    @Test
    public void groups() throws Exception {
        BoltDevice device = ready(bulb);
        ok(cb -> device.assignGroup((byte) 3, cb));
        ok(cb -> device.assignGroup((byte) 7, cb));
        ok(cb -> device.removeGroup((byte) 3, cb));
        // Group 3 was added and then removed and group 7 added, so only 7 remains; getGroups
        // returns the groups as a byte array.
        assertArrayEquals(new byte[] {7}, (byte[]) ok(device::getGroups).get(BoltDeviceActionKeys.GROUPS));
    }

    @Test
    public void passcode() throws Exception {
        BoltDevice device = ready(bulb);
        // Sixteen ASCII bytes, expected back unchanged as raw bytes.
        byte[] passcode = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        ok(cb -> device.setPasscode(passcode, cb));
        assertArrayEquals(passcode, (byte[]) ok(device::getPasscode).get(BoltDeviceActionKeys.PASSCODE));
    }

    @Test
    public void rawConfigAccess() throws Exception {
        BoltDevice device = ready(bulb);
        int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        ok(cb -> device.setConfig(FFF1, "SWITCH,0,,,,,,,,,,".getBytes(), type, 2000, cb));
        // The raw write switched the bulb off, as isOn confirms, without switchBulb being used.
        assertEquals(false, bulb.isOn());
        // getConfig sends the bytes of "S" and returns the reply in the DATA entry of the result.
        byte[] status = (byte[]) ok(cb -> device.getConfig("0000fff5-0000-1000-8000-00805f9b34fb",
                "0000fff6-0000-1000-8000-00805f9b34fb", "S".getBytes(), type, 2000, cb))
                .get(BoltDeviceActionKeys.DATA);
        // The reply is padded with trailing commas, which are stripped before comparing.
        assertEquals("CLTMP 2700,100", new String(status, StandardCharsets.US_ASCII).replaceAll(",+$", ""));
        byte[] version = (byte[]) ok(cb -> device.readConfig("0000ccc4-0000-1000-8000-00805f9b34fb", 2000, cb))
                .get(BoltDeviceActionKeys.DATA);
        // The value read matches the image B version the bulb reports by default.
        assertEquals("3.8.1", new String(version, StandardCharsets.US_ASCII));
    }
}
