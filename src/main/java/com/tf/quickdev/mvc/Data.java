package com.tf.quickdev.mvc;

import java.util.HashMap;

/**
 * The model a controller method returns: names to values.
 */
public class Data extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param namesAndValues name1, value1, name2, value2, ...
	 */
	public Data(Object... namesAndValues) {
		// An odd trailing argument is ignored, and each name must be a String or the cast throws.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	public void add(String name, Object value) {
		put(name, value);
	}
}
