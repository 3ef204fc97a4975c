package com.tf.common.util.redis;

public class RedisUtil {

	/** the prefix of every Redis key of the application */
	private static final String KEY_PREFIX = "quickdev:";

	public static String makeKey(String key) {
		// For example, makeKey("dict") gives "quickdev:dict", and a null key gives
		// "quickdev:null".
		return KEY_PREFIX + key;
	}
}
