package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The url (last path segment, e.g. "CheckCacheDict.ajax") that a controller method answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Url {
	/**
	 * This is matched exactly against the last path segment, and a ".ajax" ending makes the answer
	 * JSON.
	 */
	String value();
}
