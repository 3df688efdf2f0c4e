package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.CharacteristicAction;
import com.evlaria.bolt.enums.BoltCharacteristicKeys;
import com.evlaria.bolt.enums.BoltResultCode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes the name to characteristic fff8 in 15-byte frames. Each frame is "N <i>," plus up to 11
 * name bytes, and a closing "NEND" frame follows; every frame is padded with ',' to 15 bytes. A
 * frame is sent only after the previous write is acknowledged.
 */
public final class WriteDeviceNameAction extends CharacteristicAction {

    private int chunkIndex;
    private ArrayList<byte[]> chunks;

    public WriteDeviceNameAction(BoltDevice device) {
        super(device);
    }

    @Override
    protected final boolean hasValidInputs() {
        boolean result = false;

        if (extras != null) {
            String name = (String) extras.get(BoltCharacteristicKeys.NAME);

            if (name != null) {
                // Reset here so that a rerun starts from the first chunk.
                chunkIndex = 0;

                // header size of each chunk (4 bytes)
                final int HEADER_SIZE = "NEND".getBytes().length;

                // chunk max length of device name (including header bytes)
                final int CHUNK_MAX_LENGTH = 15;

                // chunk body max length of device name
                final int CHUNK_BODY_MAX_LENGTH = CHUNK_MAX_LENGTH - HEADER_SIZE;

                // A name containing a comma leaves chunks null. The inputs still count as valid,
                // and execute() then finishes with FAILED.
                chunks = null;

                // names containing commas are rejected
                if (name != null && !name.contains(",")) {
                    // truncate string if greater than 22 * 3 max (66)
                    byte[] deviceNameBytes = name.getBytes();

                    // 66 bytes is 6 chunks of 11, so indices stay within 0–5 and "N %d," stays 4
                    // bytes. Index 10 would need a 5-byte header and overflow the 15-byte buffer.
                    // Truncation counts bytes and ends on a character boundary.
                    if (deviceNameBytes.length > 22 * 3) {
                        int cut = 22 * 3;
                        while (cut > 0 && (deviceNameBytes[cut] & 0xC0) == 0x80) {
                            --cut;
                        }
                        deviceNameBytes = Arrays.copyOf(deviceNameBytes, cut);
                    }

                    // calc num chunks of string
                    final int CHUNKS_NEEDED = deviceNameBytes.length / CHUNK_BODY_MAX_LENGTH + (
                            (deviceNameBytes.length % CHUNK_BODY_MAX_LENGTH > 0) ? 1 : 0);

                    // copy chunks of string
                    chunks = new ArrayList<>();

                    // Example: 25 bytes gives 25 / 11 = 2, plus 1 for the remainder of 3, so the
                    // chunks are 11, 11 and 3 bytes. An empty name needs 0 chunks, yet the
                    // last-chunk copy still adds one empty chunk.
                    for (int idx = 0;
                         idx < CHUNKS_NEEDED - 1;
                         ++idx) {
                        byte[] chunk = Arrays.copyOf(deviceNameBytes, CHUNK_BODY_MAX_LENGTH);
                        chunks.add(chunk);
                        deviceNameBytes = Arrays.copyOfRange(
                                deviceNameBytes,
                                CHUNK_BODY_MAX_LENGTH,
                                deviceNameBytes.length);
                    }

                    // copy last chunk of string
                    chunks.add(Arrays.copyOf(deviceNameBytes, deviceNameBytes.length));
                }

                result = true;
            }
        }

        return result;
    }

    @Override
    public final void execute() {
        super.execute();

        if (chunks != null && chunks.size() != 0) {
            writeNextChunk();
        } else {
            finish(BoltResultCode.FAILED);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only write callbacks for the characteristic just written move the sequence forward.
        if (characteristic == responseCharacteristic) {
            // check write status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(BoltResultCode.WRITE_CHARACTERISTIC_FAILED);
            } else {
                ++chunkIndex;

                // When chunkIndex equals size, the NEND frame goes next, and the index exceeds
                // size only after that frame is acknowledged. A name of n chunks therefore takes n
                // + 1 writes.
                if (chunkIndex > chunks.size()) {
                    // done sending name!
                    finish(BoltResultCode.SUCCESS);
                } else {
                    // write next chunk
                    writeNextChunk();
                }
            }
        }
    }

    private void writeNextChunk() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(15);

        if (chunkIndex == chunks.size()) {
            byteBuffer.put("NEND".getBytes());
        } else {
            byteBuffer.put(String.format(Locale.US, "N %d,", chunkIndex).getBytes());
            byteBuffer.put(chunks.get(chunkIndex));        // write chunk of device name
        }

        byte padBytes = ",".getBytes()[0];
        // Example: chunk 2 holding 3 bytes gives "N 2," plus 3 bytes, position 7, so 8 commas are
        // added.
        byte numPadded = (byte) (byteBuffer.position());

        if (numPadded < 15) {
            byte numToPad = (byte) (15 - numPadded);

            for (int idx = 0;
                 idx < numToPad;
                 ++idx) {
                byteBuffer.put(padBytes);
            }
        }

        // write the chunk
        setResponseCharacteristic(writeCharacteristic(
                "0000fff8-0000-1000-8000-00805f9b34fb",
                byteBuffer.array(),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));

        // If the write cannot be issued, the action ends with FAILED instead of waiting for a
        // callback.
        if (responseCharacteristic == null) {
            finish(BoltResultCode.FAILED);
        }
    }
}
