/*
 * Wraps a listener so a write reply is reported as REQUEST_PACKAGE, an unsigned 16-bit number,
 * through CharacteristicWriteAction.parseResponse.
 */
package com.evlaria.bolt.action;

import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.HashMap;

public final class RequestPackageListener implements ActionResultListener {
    final ActionResultListener listener;
    public RequestPackageListener(ActionResultListener listener) {
        this.listener = listener;
    }
    @Override
    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
        CharacteristicWriteAction.parseResponse(action, result, data, listener, new CharacteristicWriteAction.ResponseParser() {
            @Override
            public BoltResultCode parse(byte[] response, HashMap<BoltDeviceDataKeys, Object> result) {
                // The whole reply goes to unsignedShortFromBytes. If that call throws on a reply
                // it cannot read, parseResponse reports FAILED with null data.
                int requestPackage = ByteUtils.unsignedShortFromBytes(response);
                result.put(BoltDeviceDataKeys.REQUEST_PACKAGE, requestPackage);
                return BoltResultCode.SUCCESS;
            }
        });
    }
}
