/*
 * Renders an HTML select from a two-row string array, with row 0 as the option values and row 1 as
 * their labels. The scope attribute picks the source: the stabilityUiDataPool bean for "pool",
 * otherwise the request, session or application attribute named by key. The setters gather
 * attributes, and doEndTag builds the whole element and then clears key so that setName can fill
 * it again when the handler is reused.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;

public class GeneralSelectTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String selectId;
	private String isDisabled;
	private String key;
	private boolean addNull;
	/**
	 * Printed as the select's width attribute; empty or null input keeps 150.
	 */
	private String width = "150";
	private boolean addAll = false;
	private String selectName;
	private String style;
	private String onChange;
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}

	private String selectedValue = null;
	private String scope = "pool";


	public void setScope(String scope) {
		this.scope = scope;
	}


	// 設定實際值
	public void setValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}

	// 設定是否有全部選項
	public void setAllOpt(boolean value) {
		this.addAll = value;
	}

	public void setKey(String key) {
		this.key = key;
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
			// The name doubles as the key only while no key is set, so a key given before or after
			// the name wins over it.
			if (this.key == null || this.key.trim().equals("")) {
				this.key = name;
			}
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

	public void setDisabled(String isDisabled) {
		this.isDisabled = isDisabled;
	}

	public int doEndTag() throws JspTagException {
		String fieldH = null;
		String fieldS = null;
		String[][] keyAndValueArr = null;
		// Any scope other than the four listed leaves the array null, which renders the not-found
		// option.
		if (this.scope.equalsIgnoreCase("pool")) {
			StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
					.getBean(pageContext, "stabilityUiDataPool");
			keyAndValueArr = stabilityUiDataPool.getKeyAndValueCol(key);

		} else if (this.scope.equalsIgnoreCase("request")) {
			keyAndValueArr = (String[][]) pageContext.getRequest().getAttribute(key);
		} else if (this.scope.equalsIgnoreCase("session")) {
			keyAndValueArr = (String[][]) pageContext.getSession().getAttribute(key);
		} else if (this.scope.equalsIgnoreCase("application")) {
			keyAndValueArr = (String[][]) pageContext.getServletContext().getAttribute(key);
		}

		JspWriter out = this.pageContext.getOut();

		String selectIdStr = "";
		if (selectId != null && !selectId.trim().equals("")) {
			selectIdStr = " id ='" + selectId + "' ";
		}

		String isDisableStr = "";
		// Only the text "true", after trimming, disables the select.
		if (isDisabled != null && !isDisabled.trim().equals("") && isDisabled.trim().equals("true")) {
			isDisableStr = " disabled ='true' ";
		}

		try {
			out.print("<select " + selectIdStr + " name=\"" + this.selectName + "\" " + isDisableStr + " width=\""
					+ this.width + "\" ");

			if (style != null) {
				out.print(" style=\"" + this.style + "\" ");
			}
			if (onChange != null) {
				out.print(" onchange=\"" + this.onChange + "\" ");
			}

			out.println(">");
			// The blank and "all" options both carry an empty value and come before the data rows.
			if (this.addNull) {
				out.println("<Option value=\"\">&nbsp;</option>");
			}
			if (this.addAll) {
				out.println("<Option value=\"\">所有</option>");
			}
			if (keyAndValueArr != null) {
				for (int i = 0; i < keyAndValueArr[0].length; i++) {
					out.print("<Option ");
					fieldH = keyAndValueArr[0][i];
					fieldS = keyAndValueArr[1][i];
					// Both sides are trimmed and a null key counts as empty, so value " 02"
					// selects the row whose key is "02 ".
					if (this.selectedValue != null
							&& this.selectedValue.trim().equals(StringUtils.trimToEmpty(fieldH).trim())) {
						out.println(" Selected='selected' ");
					}
					out.println("value=\"" + StringUtils.trimToEmpty(fieldH).trim() + "\">"
							+ StringUtils.trimToEmpty(fieldS).trim() + "</option>");
				}
			} else {
				// With no source array the select holds one empty-valued option naming the missing
				// key.
				out.println("<Option value=\"\">找不到" + this.key + "</option>");
			}

			out.println("</select>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		key = null; // a reused handler takes its key from the next name again

		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}
}
