package com.tf.quickdev.component.db;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class DBUtils {

	/**
	 * @return the rows of the sql, run with the named parameters, as maps of column to value
	 */
	public static List search(NamedParameterJdbcTemplate namedParaJdbcTemplate, String sql, Map paramMap) {
		// The column names are the map keys, and no rows gives an empty list.
		return namedParaJdbcTemplate.queryForList(sql, paramMap);
	}
}
