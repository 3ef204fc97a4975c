/*
 * Prints today's date in a SimpleDateFormat pattern that defaults to yyyy-MM-dd, shifted by
 * optional year, month and day offsets.
 */
package com.tf.quickdev.component.ui.taglibs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class CurrentDateTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String pattern = "yyyy-MM-dd";
	private int dayOffset = 0;
	private int yearOffset = 0;
	private int monthOffset = 0;

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setDay(int day) {
		this.dayOffset = day;
	}

	public void setMonth(int month) {
		this.monthOffset = month;
	}

	public void setYear(int year) {
		this.yearOffset = year;
	}

	public int doStartTag() throws JspException {
		Calendar calendar = Calendar.getInstance(); // a month or year offset keeps to the last day of a shorter month
		// Offsets apply year, then month, then day, so on 31 January of a non-leap year month=1
		// day=1 gives 28 February and then 1 March.
		calendar.add(Calendar.YEAR, yearOffset);
		calendar.add(Calendar.MONTH, monthOffset);
		calendar.add(Calendar.DATE, dayOffset);
		Date nDate = calendar.getTime();

		// A pattern that SimpleDateFormat rejects throws IllegalArgumentException here, before
		// anything is written.
		SimpleDateFormat simformat = new SimpleDateFormat(pattern);
		String dateStr = simformat.format(nDate);

		try {
			JspWriter out = this.pageContext.getOut();
			out.print(dateStr);
		} catch (IOException ioe) {
			throw new JspException("I/O Error : " + ioe.getMessage());
		}

		return SKIP_BODY;
	}
}
