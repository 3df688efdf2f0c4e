package com.evlaria.bolt.listener;

import com.evlaria.bolt.action.BoltAction;

/**
 * Callback delivering a single raw byte produced by an action.
 */
public interface ActionByteListener {
	/**
	 * Receives a byte value for a Bolt {@link BoltAction}.
	 */
	public void onActionByte(BoltAction action, byte value);
}
