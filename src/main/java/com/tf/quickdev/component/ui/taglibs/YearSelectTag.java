/*
 * Renders an HTML select of years when the tag closes, counting down from the current year plus
 * feature to the current year minus past. The value attribute picks the preselected year, either
 * as an absolute year or as an offset from a base year. Optional empty and all entries come first.
 * The setters only store attributes, and doEndTag reads the calendar and writes all the markup.
 */
package com.tf.quickdev.component.ui.taglibs;

import java.util.Calendar;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 此标记建立自定义YearSelectTag,显示年份下拉项<br>
 */
public class YearSelectTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private int offset = 5;

	private String selectId;

	private String disabled;

	private boolean nullOpt;
	// 容器宽度
	private String width = "150";

	// 是否加入:ALL ,默认不加入
	private boolean allOpt = false;

	// select标签name属性
	private String selectName;

	private String onChange;

	int feature = 0; // 未来

	int past = 5; // 过去

	/**
	 * Read once when the handler is constructed; relative values are added to this year, while the
	 * option range uses the year read in doEndTag.
	 */
	private final int selectedValue = Calendar.getInstance().get(Calendar.YEAR);

	int currentYear = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Zero by default, which preselects the base year.
	 */
	private int oriValue;

	public void setFeature(String feature) {
		this.feature = Integer.parseInt(feature);
	}

	public void setPast(String past) {
		this.past = Integer.parseInt(past);
	}

	public void setOffset(String offset) {
		this.offset = Integer.parseInt(offset);
	}

	/**
	 * Parsed with parseInt, so non-numeric input throws NumberFormatException.
	 */
	public void setValue(String selectedValue) {
		oriValue = Integer.parseInt(selectedValue);
	}

	public void setAllOpt(boolean allOpt) {
		this.allOpt = allOpt;
	}

	public void setNullOpt(boolean nullOpt) {
		this.nullOpt = nullOpt;

	}

	public void setWidth(String value) {
		if (value != null && !value.equals("")) {
			width = value;
		}
	}

	public void setName(String value) {
		if (value != null && !value.equals("")) {
			selectName = value;
		}
	}

	public void setOnChange(String value) {
		if (value != null && !value.equals("")) {
			onChange = value;
		}
	}

	public void setId(String selectId) {
		this.selectId = selectId;
	}

	public void setDisabled(String disabled) {
		this.disabled = disabled;

	}

	@Override
	public int doEndTag() throws JspTagException {

		int year = Calendar.getInstance().get(Calendar.YEAR);

		JspWriter out = pageContext.getOut();
		String selectIdStr = "";
		if (this.selectId != null && !selectId.trim().equals("")) {
			selectIdStr = " id ='" + selectId + "' ";
		}

		String isDisableStr = "";
		if (this.disabled != null && !this.disabled.trim().equals("") && this.disabled.trim().equals("true")) {
			isDisableStr = " disabled ='true' ";
		}
		try {
			out.print("<select " + selectIdStr + " name=\"" + selectName + "\" " + isDisableStr + " width=\""
					+ this.width + "\" style=\"width:" + this.width + "px\" ");
			if (onChange != null) {

				out.print(" onchange=\"" + onChange + "\" ");
			}

			out.println(">");
			if (nullOpt) {
				out.println("<Option value=\"\">&nbsp;</option>");
			}
			if (allOpt) {
				// The all entry submits an empty value, the same as the empty entry.
				out.println("<Option value=\"\">所有</option>");
			}
			int currValue = selectedValue;
			// Values of 1000 or more are absolute years, and smaller ones, negatives included, are
			// offsets; with base year Y, value -1 selects Y-1 and value 0 selects Y.
			if (oriValue >= 1000) {
				currValue = oriValue;
			} else {
				currValue = selectedValue + oriValue;
			}

			// Descending and inclusive at both ends: with feature 0 and past 5 this writes six
			// options, Y down to Y-5; a chosen year outside the range marks no option.
			for (int i = year + feature; i >= year - past; i--) {

				out.print("<Option ");
				if (currValue == i) {
					out.println(" Selected ");
				}
				out.println("value=\"" + i + "\">" + i + "</option>");
			}
			out.println("</select>");
		} catch (Exception e) {
			// Write failures are printed and swallowed, and the tag still returns EVAL_PAGE.
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		super.release();
	}

}
