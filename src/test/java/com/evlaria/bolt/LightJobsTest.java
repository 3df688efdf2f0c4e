/*
 * Tests the light-control calls of a ready BoltDevice: power, colour, temperature, brightness,
 * gradual mode, default colour, colour status, light show, candle effect and proximity modes. Each
 * test sets a value through the SDK and checks it either on the StandInBulb's state or by reading
 * it back from the matching getter's data map, where struct values are compared by their toBytes
 * encodings.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltLightShowDirection;
import com.evlaria.bolt.enums.external.BoltProximityMode;
import com.evlaria.bolt.struct.external.BLINK;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class LightJobsTest extends BoltTestBase {
    private BoltDevice device;

    /**
     * Runs before every test, so each one starts with a discovered, connected and prepared device.
     */
    @Before
    public void connect() throws Exception {
        device = ready(bulb);
    }

    private static RGB rgb(int r, int g, int b) {
        return new RGB((short) r, (short) g, (short) b);
    }

    /**
     * Only the brightness differs between calls, so two shows compare equal by toBytes exactly
     * when their brightness matches.
     */
    private static LIGHTSHOW show(int brightness) {
        return new LIGHTSHOW(rgb(255, 0, 0), rgb(0, 0, 255), rgb(0, 255, 0),
                BoltLightShowDirection.REVERSE, true, (short) 20, (short) 5, (byte) brightness);
    }

    @Test
    public void powerOffAndOn() throws Exception {
        // switchBulb with false turns the bulb off and with true turns it back on, as isOn shows
        // after each call.
        ok(cb -> device.switchBulb(false, cb));
        assertFalse(bulb.isOn());
        ok(cb -> device.switchBulb(true, cb));
        assertTrue(bulb.isOn());
    }

    @Test
    public void rgbColor() throws Exception {
        ok(cb -> device.setRGBColor(rgb(10, 20, 30), (byte) 40, false, cb));
        // getColor holds three values for an RGB colour and a single value for a colour
        // temperature.
        assertArrayEquals(new int[] {10, 20, 30}, bulb.getColor());
        assertEquals(40, bulb.getBrightness());
    }

    @Test
    public void colorTemperature() throws Exception {
        ok(cb -> device.setColorTemperature((short) 4000, (byte) 70, false, cb));
        assertArrayEquals(new int[] {4000}, bulb.getColor());
        assertEquals(70, bulb.getBrightness());
    }

    @Test
    public void gradualMode() throws Exception {
        ok(cb -> device.switchGradualMode(true, cb));
        assertTrue(bulb.isGradual());
        ok(cb -> device.switchGradualMode(false, cb));
        assertFalse(bulb.isGradual());
    }

    @Test
    public void defaultColorSetAndReadBack() throws Exception {
        ok(cb -> device.setDefaultColor(rgb(200, 100, 50), (byte) 60, cb));
        Map<BoltDeviceActionKeys, Object> data = ok(device::getDefaultColor);
        assertEquals(BoltColorMode.RGB, data.get(BoltDeviceActionKeys.MODE));
        // In RGB mode COLOR holds an RGB struct, compared by its toBytes encoding because it is a
        // separate object.
        assertArrayEquals(rgb(200, 100, 50).toBytes(), ((RGB) data.get(BoltDeviceActionKeys.COLOR)).toBytes());
        assertEquals((byte) 60, data.get(BoltDeviceActionKeys.BRIGHTNESS));

        ok(cb -> device.setDefaultColor((short) 3500, (byte) 80, cb));
        data = ok(device::getDefaultColor);
        assertEquals(BoltColorMode.TEMPERATURE, data.get(BoltDeviceActionKeys.MODE));
        // In temperature mode COLOR holds a short instead of an RGB, so the type of the value
        // depends on MODE.
        assertEquals((short) 3500, data.get(BoltDeviceActionKeys.COLOR));
        assertEquals((byte) 80, data.get(BoltDeviceActionKeys.BRIGHTNESS));

        // The call without arguments sets the default back to temperature mode at 2700.
        ok(device::setDefaultColor);
        data = ok(device::getDefaultColor);
        assertEquals(BoltColorMode.TEMPERATURE, data.get(BoltDeviceActionKeys.MODE));
        assertEquals((short) 2700, data.get(BoltDeviceActionKeys.COLOR));
    }

    @Test
    public void brightness() throws Exception {
        ok(cb -> device.setBrightness((byte) 55, cb));
        assertEquals(55, bulb.getBrightness());
    }

    @Test
    public void colorStatusReadsBackWhatWasSet() throws Exception {
        // Mode, colour and brightness come back from getColorStatus as they were set; switching to
        // a temperature then changes MODE and the type of COLOR.
        ok(cb -> device.setRGBColor(rgb(1, 2, 3), (byte) 90, true, cb));
        Map<BoltDeviceActionKeys, Object> data = ok(device::getColorStatus);
        assertEquals(BoltColorMode.RGB, data.get(BoltDeviceActionKeys.MODE));
        assertArrayEquals(rgb(1, 2, 3).toBytes(), ((RGB) data.get(BoltDeviceActionKeys.COLOR)).toBytes());
        assertEquals((byte) 90, data.get(BoltDeviceActionKeys.BRIGHTNESS));

        ok(cb -> device.setColorTemperature((short) 6500, (byte) 30, false, cb));
        data = ok(device::getColorStatus);
        assertEquals(BoltColorMode.TEMPERATURE, data.get(BoltDeviceActionKeys.MODE));
        assertEquals((short) 6500, data.get(BoltDeviceActionKeys.COLOR));
        assertEquals((byte) 30, data.get(BoltDeviceActionKeys.BRIGHTNESS));
    }

    @Test
    public void lightShow() throws Exception {
        ok(cb -> device.startLightShow(show(80), cb));
        assertTrue(bulb.isLightShowPlaying());
        // A brightness changed while the show plays is kept in its configuration, so after pause
        // and resume the config equals show(30), not show(80).
        ok(cb -> device.setLightShowBrightness((byte) 30, cb));
        // pause stops playback on the bulb, and resume restarts it, which IS_PLAYING confirms.
        ok(device::pauseLightShow);
        assertFalse(bulb.isLightShowPlaying());
        ok(device::resumeLightShow);
        Map<BoltDeviceActionKeys, Object> data = ok(device::getLightShowConfig);
        assertEquals(true, data.get(BoltDeviceActionKeys.IS_PLAYING));
        assertArrayEquals(show(30).toBytes(),
                ((LIGHTSHOW) data.get(BoltDeviceActionKeys.LIGHTSHOW_CONFIG)).toBytes());
    }

    @Test
    public void candleEffect() throws Exception {
        ok(device::playCandleEffect);
        // IS_PLAYING follows the play and stop calls for the candle effect.
        assertEquals(true, ok(device::getCandleEffectStatus).get(BoltDeviceActionKeys.IS_PLAYING));
        ok(device::stopCandleEffect);
        assertEquals(false, ok(device::getCandleEffectStatus).get(BoltDeviceActionKeys.IS_PLAYING));
    }

    @Test
    public void proximityModes() throws Exception {
        // Each proximity setter replaces the previous mode; PROXIMITY_CONFIG holds an RGB, BLINK
        // or LIGHTSHOW struct matching MODE.
        ok(cb -> device.setProximityColorRGB(rgb(9, 8, 7), (byte) 50, cb));
        Map<BoltDeviceActionKeys, Object> data = ok(device::getProximity);
        assertEquals(BoltProximityMode.RGB, data.get(BoltDeviceActionKeys.MODE));
        assertArrayEquals(rgb(9, 8, 7).toBytes(), ((RGB) data.get(BoltDeviceActionKeys.PROXIMITY_CONFIG)).toBytes());
        assertEquals((byte) 50, data.get(BoltDeviceActionKeys.BRIGHTNESS));

        // A BLINK built from a colour, a brightness byte and two short values, compared whole
        // through toBytes.
        BLINK blink = new BLINK(rgb(1, 1, 1), (byte) 20, (short) 3, (short) 4);
        ok(cb -> device.setProximityBlink(blink, cb));
        data = ok(device::getProximity);
        assertEquals(BoltProximityMode.BLINK, data.get(BoltDeviceActionKeys.MODE));
        assertArrayEquals(blink.toBytes(), ((BLINK) data.get(BoltDeviceActionKeys.PROXIMITY_CONFIG)).toBytes());

        ok(cb -> device.setProximityLightShow(show(40), cb));
        data = ok(device::getProximity);
        assertEquals(BoltProximityMode.LIGHTSHOW, data.get(BoltDeviceActionKeys.MODE));
        assertArrayEquals(show(40).toBytes(), ((LIGHTSHOW) data.get(BoltDeviceActionKeys.PROXIMITY_CONFIG)).toBytes());

        // After disableProximity the mode reads NOTHING.
        ok(device::disableProximity);
        assertEquals(BoltProximityMode.NOTHING, ok(device::getProximity).get(BoltDeviceActionKeys.MODE));
    }
}
