package com.evlaria.bolt.listener;

/**
 * Condition that implementations report as ready or not.
 */
public interface ReadyCheck {

	/**
	 * @return true if ready, otherwise false
	 */
	public boolean isReady();
}
