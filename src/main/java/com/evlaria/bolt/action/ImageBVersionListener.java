/*
 * Wraps a listener and turns raw DATA into an ASCII firmware string under
 * IMAGE_B_FIRMWARE_VERSION. Failures are forwarded with their original data, and a success without
 * bytes becomes FAILED.
 */
package com.evlaria.bolt.action;

import android.util.Log;

import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionResultListener;

import java.nio.charset.Charset;
import java.util.HashMap;

public final class ImageBVersionListener implements ActionResultListener {
    final ActionResultListener listener;
    public ImageBVersionListener(ActionResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionResult(BoltAction action, BoltResultCode result, HashMap<BoltDeviceDataKeys, Object> data) {
        // Set only when the listener is non-null and DATA held bytes, so a null listener gets
        // nothing and no parsing happens.
        byte[] response = null;
        if (listener != null) {
            if (result != BoltResultCode.SUCCESS)
                listener.onActionResult(action, result, data);
            else {
                response = (byte[])data.get(BoltDeviceDataKeys.DATA);
                if (response == null) {
                    Log.e(action.actionName, "Response value is invalid.");
                    this.listener.onActionResult(action, BoltResultCode.FAILED, null);
                }
            }
        }
        if (response != null) {
            // Decoding is ASCII with all NUL bytes removed, so zero padding after the version text
            // does not reach the listener.
            String firmwareVersion = new String(response, Charset.forName("US-ASCII")).replaceAll("\0", "");
            HashMap<BoltDeviceDataKeys, Object> additional = new HashMap<>();
            additional.put(BoltDeviceDataKeys.IMAGE_B_FIRMWARE_VERSION, firmwareVersion);
            listener.onActionResult(action, result, additional);
        }
    }
}
