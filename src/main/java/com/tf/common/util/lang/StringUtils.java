package com.tf.common.util.lang;

public class StringUtils {

	/**
	 * @return "" for null, else the object's string
	 */
	public static String null2Str(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * @return whether the flag is "Y" or "true"
	 */
	public static boolean isTrue(String flag) {
		// The match ignores case, so "y" and "TRUE" also count, and null gives false.
		return "Y".equalsIgnoreCase(flag) || "true".equalsIgnoreCase(flag);
	}
}
