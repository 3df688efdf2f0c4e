/*
 * HashMap subclass whose with() puts a pair and returns the same map for chaining; a repeated key
 * replaces the earlier value.
 */
package unnamed;

import java.util.HashMap;

public class StringMapBuilder extends HashMap<String, String> {

	private static final long serialVersionUID = 1560379772684030293L;

	public static StringMapBuilder create() {
		return new StringMapBuilder();
	}

	public StringMapBuilder with(String key, String value) {
		put(key, value);
		return this;
	}
}
