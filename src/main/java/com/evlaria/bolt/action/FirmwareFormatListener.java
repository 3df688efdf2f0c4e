/*
 * Wraps a listener so a write reply is turned into FIRMWARE_FORMAT through
 * CharacteristicWriteAction.parseResponse, which also passes failures straight through.
 */
package com.evlaria.bolt.action;

import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;

import java.util.HashMap;

public final class FirmwareFormatListener implements ActionResultListener {
    final ActionResultListener listener;
    public FirmwareFormatListener(ActionResultListener listener) {
        this.listener = listener;
    }
    @Override
    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
        CharacteristicWriteAction.parseResponse(action, result, data, listener, new CharacteristicWriteAction.ResponseParser() {
            @Override
            public BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result) {
                BoltResultCode resultCode = BoltResultCode.FAILED;
                // Only a reply of exactly eight bytes counts; any other length returns FAILED, and
                // parseResponse then reports null data.
                if (response != null && response.length == 8){
                    // Only the lowest bit of the first byte is kept, so 0x03 gives 1 and 0x02
                    // gives 0.
                    int format = (int)((response[0] & 0x01));
                    result.put(BoltDeviceDataKeys.FIRMWARE_FORMAT, format);
                    resultCode = BoltResultCode.SUCCESS;
                }
                return resultCode;
            }
        });
    }
}
