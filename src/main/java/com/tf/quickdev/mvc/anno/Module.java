package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a package-info: the module path of the controllers in that package and its sub-packages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface Module {
	/**
	 * Write this without a trailing slash, since the dispatcher appends one; "" means no prefix.
	 */
	String viewPath();
}
