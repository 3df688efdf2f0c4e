/*
 * Wraps a listener so a write reply is reduced to IS_OAD_LIGHT_SHOW_SUCCESSFUL through
 * CharacteristicWriteAction.parseResponse.
 */
package com.evlaria.bolt.action;

import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;

import java.util.HashMap;

public final class OadLightShowListener implements ActionResultListener {
    final ActionResultListener listener;
    public OadLightShowListener(ActionResultListener listener) {
        this.listener = listener;
    }
    @Override
    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
        CharacteristicWriteAction.parseResponse(action, result, data, listener, new CharacteristicWriteAction.ResponseParser() {
            @Override
            public BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result) {
                // Only the last byte decides: 0x01 gives true and any other value false. An empty
                // reply throws here, and parseResponse turns that into FAILED.
                boolean isSuccess = (response[response.length - 1] == 0x01);
                result.put(BoltDeviceDataKeys.IS_OAD_LIGHT_SHOW_SUCCESSFUL, isSuccess);
                return BoltResultCode.SUCCESS;
            }
        });
    }
}
