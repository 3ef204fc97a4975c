/*
 * Renders a select of the twelve months, with two-digit values 01 to 12 and one month preselected.
 * setValue accepts either an absolute month or a signed offset from the current month. doEndTag
 * falls back to the current month when no value was given.
 */
package com.tf.quickdev.component.ui.taglibs;

import java.util.Calendar;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class MonthSelectTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String selectId;
	private String isDisabled;
	private boolean addNull;
	private String width = "150";
	private boolean addAll = false;
	private String selectName;
	private String style;
	private String onChange;

	private int selectedValue = -1; // -1: no value given, the current month is selected
	/**
	 * Calendar counts months from 0, hence the +1 to get 1 to 12.
	 */
	private int currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

	// 設定實際值
	public void setValue(String oriValue) {
		currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

		// A leading minus is parsed with its sign and wrapped once below 1, so "-3" in February
		// gives 2-3=-1, then 11.
		if (oriValue.startsWith("-")) {
			int oriInt = Integer.parseInt(oriValue);
			oriInt = currMonth + oriInt;
			if (oriInt < 1) {
				this.selectedValue = oriInt + 12;
			} else {
				this.selectedValue = oriInt;
			}
		} else if (oriValue.startsWith("+")) {
			int oriInt = Integer.parseInt(oriValue.substring(1));
			oriInt = currMonth + oriInt;
			if (oriInt >= 13) {
				this.selectedValue = oriInt - 12;
			} else {
				this.selectedValue = oriInt;
			}
		} else {
			// Any other text is taken as the month itself; non-numeric text throws
			// NumberFormatException.
			selectedValue = Integer.parseInt(oriValue);
		}
	}

	// 設定是否有全部選項
	public void setAllOpt(boolean value) {
		this.addAll = value;
	}

	public void setNullOpt(boolean nullOpt) {
		this.addNull = nullOpt;
	}

	public void setWidth(String width) {
		if (width != null && !width.equals("")) {
			this.width = width;
		}
	}

	public void setName(String name) {
		if (name != null && !name.equals("")) {
			this.selectName = name;
		}
	}

	public void setOnChange(String onChange) {
		if (onChange != null && !onChange.equals("")) {
			this.onChange = onChange;
		}
	}

	public void setId(String selectId) {
		this.selectId = selectId;
	}

	public void setDisalbed(String isDisable) {
		this.isDisabled = isDisable;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int doEndTag() throws JspTagException {
		if (selectedValue < 0) {
			selectedValue = Calendar.getInstance().get(Calendar.MONTH) + 1;
		}

		JspWriter out = this.pageContext.getOut();

		String selectIdStr = "";
		if (selectId != null && !selectId.trim().equals("")) {
			selectIdStr = " id ='" + selectId + "' ";
		}

		String isDisableStr = "";
		if (isDisabled != null && !isDisabled.trim().equals("") && isDisabled.trim().equals("true")) {
			isDisableStr = " disabled ='true' ";
		}

		try {
			// The width feeds both the width attribute and a pixel width in the style, so width
			// 150 with style "color:red" gives style="width:150px;color:red".
			out.print("<select " + selectIdStr + " name=\"" + this.selectName + "\" " + isDisableStr + " width=\""
					+ this.width + "\" " + "style=\"width:" + this.width + "px");

			if (style != null) {
				out.print(";" + this.style);
			}
			out.print("\" ");
			if (onChange != null) {
				out.print(" onchange=\"" + this.onChange + "\" ");
			}

			out.println(">");
			if (this.addNull) {
				out.println("<Option value=\"\">&nbsp;</option>");
			}
			if (this.addAll) {
				out.println("<Option value=\"\">所有</option>");
			}
			for (int i = 1; i < 13; i++) {
				out.print("<Option ");
				// The selected test compares the month number, not the padded text.
				if (this.selectedValue == i) {
					out.println(" Selected ");
				}
				// Months below 10 get a leading zero, for both value and label.
				out.println("value=\"" + ((i > 9) ? (String.valueOf(i)) : ("0" + i)) + "\">"
						+ ((i > 9) ? (String.valueOf(i)) : ("0" + i)) + "</option>");
			}

			out.println("</select>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		selectedValue = -1; // a reused handler given no value selects the month it is used in

		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}

}
