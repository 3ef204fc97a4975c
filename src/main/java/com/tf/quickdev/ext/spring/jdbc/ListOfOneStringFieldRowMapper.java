package com.tf.quickdev.ext.spring.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps each row to its first column as a String.
 */
public class ListOfOneStringFieldRowMapper implements RowMapper<String> {

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		// JDBC columns are 1-based. Extra columns are ignored, and an SQL NULL gives null.
		return rs.getString(1);
	}
}
