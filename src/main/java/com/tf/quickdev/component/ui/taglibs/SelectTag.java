/*
 * Renders an HTML select element when the tag closes and fills its options from one of two
 * sources. One source is the StabilityUiDataPool bean, fetched from the Spring web context when
 * scope is "pool"; the other is a List of Maps stored as a request, session or application
 * attribute. The JSP container stores the attributes through the setters, and doEndTag gathers
 * value and label pairs into a two-row string array before writing the markup. Optional empty, all
 * and no-data entries come before the data options. The name attribute also serves as the data key
 * when no key was given.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 此标记建立自定义SelectTag,显示下拉项<br>
 * 此标记含有以下属性，用法参见属性设置方法名:<br>
 * key name scope allOpt condition
 * </p>
 */
public class SelectTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	public SelectTag() {
		super();

	}

	private String selectId;

	/**
	 * Only the text "true", after trimming, turns on the disabled attribute; any other text, or
	 * null, leaves the element enabled.
	 */
	private String isDisabled;

	// 标签名称()
	private String key;

	// 如果为true, 则加入空项目[选择一项]
	private boolean addNull;

	// 容器宽度
	private String width = "150";

	// 是否加入:ALL ,默认不加入
	private boolean addAll = false;

	// select标签name属性
	private String selectName;

	/** 所要设定的style值。 */
	private String style;

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	// 全部 option value
	private String allOptText = "所有";

	/**
	 * Value submitted when the all entry is chosen; empty unless set.
	 */
	private String allOptValue = "";

	// 空值 option value
	private String nullOptText = "";

	private String nullOptValue = "";

	// 无项 option value
	private String noOptText = "";

	/**
	 * Used only when the data has no rows, noOptText is not blank and neither the all nor the
	 * empty entry is on.
	 */
	private String noOptValue = "";


	private String onChange;

	// 初始选中的值
	private String selectedValue = null;

	private String scope = "pool"; // 默認是從數據池中取出:"pool"

	/**
	 * A blank condition selects the one-argument pool lookup, so the default empty string means
	 * unfiltered data.
	 */
	private String condition = ""; // 查詢條件

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}

	public void setAllOpt(boolean value) {
		this.addAll = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setNullOpt(boolean addNull) {
		this.addNull = addNull;
	}

	/**
	 * Null or empty input keeps the previous width, so the default of 150 survives a blank
	 * attribute.
	 */
	public void setWidth(String value) {
		if (value != null && !value.equals("")) {
			this.width = value;
		}
	}

	/**
	 * Also fills key when key is still null or blank, so a key set first is kept, while a later
	 * setKey call replaces the one copied from name.
	 */
	public void setName(String value) {
		if (value != null && !value.equals("")) {
			this.selectName = value;
			if (this.key == null || this.key.trim().equals("")) {
				this.key = value;
			}
		}
	}

	public void setOnChange(String value) {
		if (value != null && !value.equals("")) {
			this.onChange = value;
		}
	}

	public void setId(String selectId) {
		this.selectId = selectId;
	}

	public void setDisabled(String isDisabled) {
		this.isDisabled = isDisabled;
	}

	/**
	 * Output happens at the end tag, after any body content, and EVAL_PAGE lets the rest of the
	 * page continue.
	 */
	@Override
	public int doEndTag() throws JspTagException {
		String fieldH = null;

		String fieldS = null;
		// Row 0 holds option values and row 1 holds labels, aligned by index; if the pool lookup
		// yields null, the not-found option below is written instead.
		String[][] keyAndValueArr = null;
		if (scope.equalsIgnoreCase("pool")) {

			StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
					.getBean(pageContext, "stabilityUiDataPool");

			if (!condition.trim().equals("")) { // 如果有条件,则按条件查询
				keyAndValueArr = stabilityUiDataPool.getKeyAndValueCol(this.key, condition);
			} else {
				keyAndValueArr = stabilityUiDataPool.getKeyAndValueCol(this.key);
			}
		} else {
			// Outside the pool, key is a comma-separated triple: attribute name, map key for the
			// value, map key for the label; for example "deptList,id,name" reads attribute
			// deptList and uses row.get("id") and row.get("name").
			String[] infoArr = this.key.split(",");
			List<Map> dataList = new ArrayList<Map>();
			// A scope that matches none of these keeps the empty list, which gives zero data
			// options.
			if (scope.equalsIgnoreCase("request")) {
				dataList = (List<Map>) pageContext.getRequest().getAttribute(infoArr[0]);
			} else if (scope.equalsIgnoreCase("session")) {
				dataList = (List<Map>) pageContext.getSession().getAttribute(infoArr[0]);
			} else if (scope.equalsIgnoreCase("application")) {
				dataList = (List<Map>) pageContext.getServletContext().getAttribute(infoArr[0]);
			}
			// Each map entry is cast to String, so value and label entries must be Strings.
			keyAndValueArr = new String[2][dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				Map dataMap = (Map) dataList.get(i);
				keyAndValueArr[0][i] = (String) dataMap.get(infoArr[1]);
				keyAndValueArr[1][i] = (String) dataMap.get(infoArr[2]);
			}

		}

		JspWriter out = pageContext.getOut();
		String selectIdStr = "";
		if (this.selectId != null && !this.selectId.trim().equals("")) {
			selectIdStr = " id ='" + this.selectId + "' ";
		}

		String isDisableStr = "";
		if (this.isDisabled != null && !this.isDisabled.trim().equals("") && this.isDisabled.trim().equals("true")) {
			isDisableStr = " disabled ='true' ";
		}

		try {
			// The width goes into both the width attribute and the inline style, with any style
			// text appended after a semicolon; width "200" with style "color:red" gives
			// style="width:200px;color:red".
			out.print("<select " + selectIdStr + " name=\"" + selectName + "\" " + isDisableStr + " width=\""
					+ this.width + "\" style=\"width:" + this.width + "px" + (style != null ? ";" + style : "") + "\" ");
			if (onChange != null) {
				out.print(" onchange=\"" + onChange + "\" ");
			}

			out.println(">");

			if (this.addNull) {
				out.println("<Option value=\"" + nullOptValue + "\">" + nullOptText + "</option>");
			}
			if (this.addAll) {
				out.println("<Option value=\"" + allOptValue + "\">" + allOptText + "</option>");
			}
			if (keyAndValueArr != null) {

				// Example: an empty list with noOptText set and both flags false writes that
				// single placeholder option.
				if (keyAndValueArr[0].length == 0 && !noOptText.trim().equals("") && !addAll && !addNull) {
					out.println("<Option value=\"" + noOptValue + "\">" + noOptText + "</option>");
				}

				for (int i = 0; i < keyAndValueArr[0].length; i++) {
					out.print("<Option ");
					fieldH = keyAndValueArr[0][i];
					fieldS = keyAndValueArr[1][i];
					// Both sides are trimmed before comparing, so value " 01 " preselects the
					// option whose key is "01"; a null key is compared as an empty string.
					if (selectedValue != null
							&& this.selectedValue.trim().equals(StringUtils.trimToEmpty(fieldH).trim())) {
						out.println(" Selected='selected' ");
					}
					// Values and labels are trimmed, with null becoming empty, and HTML-escaped
					// before output.
					out.println("value=\"" + StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(fieldH).trim()) + "\">"
							+ StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(fieldS).trim()) + "</option>");
				}
			} else {
				out.println("<Option value=\"\">找不到" + StringEscapeUtils.escapeHtml(key) + "</option>");
			}

			out.println("</select>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		key = null; // a reused handler takes its key from the next name again
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		super.release();
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return this.condition;
	}

	/**
	 *
	 * @param nullOptValue
	 *            The nullOptValue to set.
	 */
	public void setNullOptValue(String nullOptValue) {
		this.nullOptValue = nullOptValue;
	}

	/**
	 * @return Returns the nullOptValue.
	 */
	public String getNullOptValue() {
		return this.nullOptValue;
	}

	/**
	 *
	 * @param nullOptText
	 *            The nullOptText to set.
	 */
	public void setNullOptText(String nullOptText) {
		this.nullOptText = nullOptText;
	}

	/**
	 * @return Returns the nullOptText.
	 */
	public String getNullOptText() {
		return this.nullOptText;
	}

	/**
	 *
	 * @param allOptValue
	 *            The allOptValue to set.
	 */
	public void setAllOptValue(String allOptValue) {
		this.allOptValue = allOptValue;
	}

	/**
	 * @return Returns the allOptValue.
	 */
	public String getAllOptValue() {
		return this.allOptValue;
	}

	/**
	 *
	 * @param allOptText
	 *            The allOptText to set.
	 */
	public void setAllOptText(String allOptText) {
		this.allOptText = allOptText;
	}

	/**
	 * @return Returns the allOptText.
	 */
	public String getAllOptText() {
		return this.allOptText;
	}

	/**
	 * @return the noOptText
	 */
	public String getNoOptText() {
		return noOptText;
	}

	/**
	 * @param noOptText
	 *            the noOptText to set
	 */
	public void setNoOptText(String noOptText) {
		this.noOptText = noOptText;
	}

	/**
	 * @return the noOptValue
	 */
	public String getNoOptValue() {
		return noOptValue;
	}

	/**
	 * @param noOptValue
	 *            the noOptValue to set
	 */
	public void setNoOptValue(String noOptValue) {
		this.noOptValue = noOptValue;
	}

}
