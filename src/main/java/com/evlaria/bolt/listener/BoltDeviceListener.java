package com.evlaria.bolt.listener;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltScanner;

/**
 * Listener for notification about Bolt device
 */
public interface BoltDeviceListener {

	/**
	 * Reports a device event from the given scanner with a raw int status.
	 */
	public void onDeviceEvent(BoltScanner scanner, BoltDevice device, int status);

}
