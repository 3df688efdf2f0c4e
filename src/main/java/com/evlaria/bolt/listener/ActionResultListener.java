package com.evlaria.bolt.listener;

import com.evlaria.bolt.action.BoltAction;
import com.evlaria.bolt.enums.BoltDeviceDataKeys;
import com.evlaria.bolt.enums.BoltResultCode;

import java.util.HashMap;

/**
 * Callback for a finished BoltAction; data holds any values it produced, keyed by
 * BoltDeviceDataKeys.
 */
public interface ActionResultListener {
	/**
	 * Update result when Bolt {@link BoltAction} completes its run.
	 * 
	 * @param action
	 *            action which has been executed
	 * @param resultCode
	 *            result code
	 * @param data
	 *            result data
	 */
	public void onActionResult(BoltAction action, BoltResultCode resultCode, HashMap<BoltDeviceDataKeys, Object> data);
}
