package com.tf.quickdev.ext.spring.jdbc;

/**
 * Optional sql conditions: each row {expression} or {expression, Class of its :parameter}.
 */
public class ConditionDef {

	private final Object[][] conditions;

	public ConditionDef(Object[][] conditions) {
		// The array is kept as given, not copied, so later changes to it reach every new
		// Condition.
		this.conditions = conditions;
	}

	public Object[][] getConditions() {
		return conditions;
	}
}
