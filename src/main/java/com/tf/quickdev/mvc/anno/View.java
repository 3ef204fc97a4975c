package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSP that renders the method's result: "|name" under the view root, "name" under the controller's module path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface View {
	/**
	 * Give the name without ".jsp"; the dispatcher appends it and prefixes the view root.
	 */
	String value();
}
