/*
 * Formats a JDBC timestamp as text with a SimpleDateFormat pattern, using a new formatter on each
 * call.
 */
package com.tf.common.util.lang;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DateConvert {

	public static String timestampToStr(Timestamp timestamp, String pattern) {
		return new SimpleDateFormat(pattern).format(timestamp);
	}
}
