package com.evlaria.bolt.listener;

/**
 * Predicate deciding whether a given name is accepted.
 */
public interface NameFilter {

	/**
	 * @param name
	 *            name to test
	 * 
	 * @return true if provided name matches, otherwise false
	 */
	public boolean matches(String name);
}
