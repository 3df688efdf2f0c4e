/*
 * Sends a generated image B to a ready bulb over the air and checks that the bulb received it byte
 * for byte and left OAD mode, that the device ends DISCONNECTED, and that progress was reported.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FirmwareUpdateTest extends BoltTestBase {

    /** An image B of 64 blocks: byte 4 bit 0 names the image, bytes 6-7 its length in words. */
    private static byte[] image() {
        byte[] image = new byte[1024];
        for (int i = 0; i < image.length; i++) {
            // A varying pattern makes any dropped, repeated or reordered block show up in the
            // array comparison.
            image[i] = (byte) (i * 7);
        }
        image[4] = 1;
        // 1024 bytes are 256 four-byte words, so byte 6 gets the low byte 0 and byte 7 the high
        // byte 1.
        image[6] = (byte) (image.length / 4);
        image[7] = (byte) (image.length / 4 >> 8);
        return image;
    }

    @Test
    public void updateOverTheAirReportsProgress() throws Exception {
        BoltDevice device = ready(bulb);
        final List<Byte> progress = new CopyOnWriteArrayList<>();
        byte[] image = image();
        ok(cb -> device.updateFirmware(image, BoltOADMode.ImageB, false, (d, percent) -> progress.add(percent), cb));
        assertArrayEquals(image, bulb.getReceivedImage());
        assertFalse(bulb.isOadMode());
        assertEquals(BoltDeviceState.DISCONNECTED, device.getState());
        assertTrue(progress.size() > 50);
        // Progress must rise by exactly one percent per report, with no skips or repeats.
        for (int i = 1; i < progress.size(); i++) {
            assertEquals(progress.get(i - 1) + 1, (int) progress.get(i));
        }
    }
}
