package com.tf.quickdev.ext.spring.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * The conditions of a {@link ConditionDef} whose every :name has a non-empty value in the parameter map, joined
 * with "and"; where a condition names a Class, its values are converted to it in the map.
 */
public class Condition {

	/**
	 * This matches each ":name", so "dept_id = :deptId" names the parameter deptId.
	 */
	private static final Pattern PARAM_PATTERN = Pattern.compile(":(\\w+)");

	private final List<String> expressions = new ArrayList<String>();

	public Condition(ConditionDef conditionDef, Map paramMap) {
		for (Object[] condition : conditionDef.getConditions()) {
			String expression = (String) condition[0];
			List<String> paramNames = new ArrayList<String>();
			Matcher matcher = PARAM_PATTERN.matcher(expression);
			while (matcher.find()) {
				paramNames.add(matcher.group(1));
			}
			// A condition is kept only when every named parameter is present and not blank. An
			// expression with no :name always stays, because allMatch on nothing is true.
			if (paramNames.stream().allMatch(name -> paramMap.get(name) != null && !paramMap.get(name).toString().trim().equals(""))) {
				if (condition.length > 1) {
					for (String name : paramNames) {
						// This converts in place, so the caller's map afterwards holds the typed
						// value that the query binds.
						paramMap.put(name, DefaultConversionService.getSharedInstance().convert(paramMap.get(name), (Class<?>) condition[1]));
					}
				}
				expressions.add(expression);
			}
		}
	}

	public String getConditionClauseWithWhere() {
		// With no kept conditions this is "", so the caller's sql stays unchanged.
		return expressions.isEmpty() ? "" : " where " + String.join(" and ", expressions);
	}

	public String getConditionClauseWithStartRelateOperatorIfNeeded() {
		return expressions.isEmpty() ? "" : " and " + String.join(" and ", expressions);
	}
}
