/*
 * Builds the get and set proximity actions for a Bolt device. Each factory passes the caller's
 * config bytes as the write payload to createWriteAction and wraps the caller's listener in one
 * that hands the result to parseResponse with a ResponseParser. The parser reads the reply bytes,
 * fills the raw data map and returns a result code; getProximity decodes the reported mode and its
 * config, while setProximity only checks a status byte.
 */
package com.evlaria.bolt.internal.action;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltProximityMode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.struct.external.BLINK;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;

import java.util.Arrays;
import java.util.HashMap;

public final class BoltProximityActions extends CharacteristicWriteAction {
    /**
     * Instances serve no purpose: both factories are static and build their own actions.
     */
    protected BoltProximityActions() {
        super(null);
    }

    /**
     * Sends config unchanged, so the caller builds the full request; the reply decoding below does
     * not depend on it.
     */
    public static BoltAction getProximity(final BoltDevice device, final byte[] config, final ActionResultListener listener) {
        return createWriteAction(device, "GetProximityAction", "B3.8.0", config, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the proximity mode, followed by its config
                        if (responseBytes != null && responseBytes.length >= 4) {
                            byte modeCode = responseBytes[3];
                            // A mode byte matching none of the three known modes leaves object
                            // null, brightness 0 and mode NOTHING, yet the result is still
                            // SUCCESS.
                            Object object = null;
                            byte brightness = 0;

                            BoltProximityMode mode = BoltProximityMode.NOTHING;
                            if (modeCode == BoltProximityMode.RGB.getValue()) {
                                // copyOfRange pads with zero bytes past the array end, so a reply
                                // of only 4 bytes still yields a three-byte colour of zeros rather
                                // than an exception.
                                object = RGB.convertFromBytes(Arrays.copyOfRange(responseBytes, 4, 7));
                                // Brightness is optional: byte 7 is read only when the reply has
                                // at least 8 bytes, else 0.
                                brightness = responseBytes.length > 7 ? responseBytes[7] : 0;
                                mode = BoltProximityMode.RGB;
                            } else if (modeCode == BoltProximityMode.BLINK.getValue()) {
                                // Blink config is six bytes, indices 4 to 9; light show below
                                // takes fourteen, indices 4 to 17, both zero-padded when the reply
                                // is short.
                                object = BLINK.convertFromBytes(Arrays.copyOfRange(responseBytes, 4, 10));
                                mode = BoltProximityMode.BLINK;
                            } else if (modeCode == BoltProximityMode.LIGHTSHOW.getValue()) {
                                object = LIGHTSHOW.convertFromBytes(Arrays.copyOfRange(responseBytes, 4, 18));
                                mode = BoltProximityMode.LIGHTSHOW;
                            }

                            rawData.put(BoltDeviceDataKeys.MODE, mode);
                            // Brightness is autoboxed and stored as a Byte, so readers must cast
                            // to Byte, not Integer.
                            rawData.put(BoltDeviceDataKeys.BRIGHTNESS, brightness);
                            rawData.put(BoltDeviceDataKeys.PROXIMITY_CONFIG, object);
                            trueResultCode = BoltResultCode.SUCCESS;
                        } else {
                            trueResultCode = BoltResultCode.INVALID_RESPONSE;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }

    /**
     * Like getProximity, sends config as given; only the status byte of the reply matters, and
     * nothing is added to rawData.
     */
    public static BoltAction setProximity(final BoltDevice device, final byte[] config, final ActionResultListener listener) {
        return createWriteAction(device, "SetProximityAction", "B3.8.0", config, new ActionResultListener() {
            @Override
            public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> results) {
                parseResponse(action, resultCode, results, listener, new ResponseParser() {
                    @Override
                    public BoltResultCode parse(byte[] responseBytes, HashMap<BoltDeviceDataKeys, Object> rawData) {
                        BoltResultCode trueResultCode;
                        // Byte 3 is the status: 0 means success
                        if (responseBytes != null && responseBytes.length >= 4) {
                            trueResultCode = (responseBytes[3] == 0x00 ? BoltResultCode.SUCCESS : BoltResultCode.FAILED);
                        } else {
                            trueResultCode = BoltResultCode.INVALID_RESPONSE;
                        }

                        return trueResultCode;
                    }
                });
            }
        });
    }
}
