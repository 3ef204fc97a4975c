/*
 * Writes script blocks that build a tree-shaped select widget through
 * TreeNode2TreeSelectJavascript, then may preselect a value and grey the widget out. The tree data
 * comes either prebuilt from the StabilityUiDataPool cache under key, or as a TreeNode root stored
 * in a request, session or application attribute that is converted on each render. All output
 * happens in doStartTag, after the container has applied the attribute setters.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.component.ui.treeselect.TreeBodyJavascriptInfo;
import com.tf.quickdev.component.ui.treeselect.TreeNode;
import com.tf.quickdev.component.ui.treeselect.TreeNode2TreeSelectJavascript;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

public class TreeSelectTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String key = ""; // 标签名称

	private String name;

	private String mode = "ALL_ELEMENT";

	private int width = 150;

	private int height = 300;

	private boolean larger = true;

	private String value = "";

	private boolean disabled;

	private String scope = "pool"; // 默认为 "pool"
	
	private boolean isDispRootEle = true; // 是否显示根节点选项

	public void setIsDispRootEle(String disp) {
		isDispRootEle = StringUtils.isTrue(disp);

	}

	/**
	 * @param disabled
	 *            the disabled to set
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * @param larger
	 *            the larger to set
	 */
	public void setLarger(boolean larger) {
		this.larger = larger;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Name identifies the widget in every emitted script call; it also becomes the key when no
	 * non-blank key has been set yet.
	 */
	public void setName(String name) {
		this.name = name;
		if (this.key == null || this.key.trim().equals("")) {
			this.key = name;
		}
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Parsed with Integer.parseInt, so a non-numeric or empty attribute throws
	 * NumberFormatException when the setter runs; setHeight behaves the same way.
	 */
	public void setWidth(String width) {
		this.width = Integer.parseInt(width);
	}

	public void setHeight(String height) {
		this.height = Integer.parseInt(height);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public int doStartTag() throws JspTagException {
		JspWriter out = pageContext.getOut();

		TreeBodyJavascriptInfo treeBodyJsInfo = null;
		if (scope.equalsIgnoreCase("pool")) {
			StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
					.getBean(pageContext, "stabilityUiDataPool");

			treeBodyJsInfo = stabilityUiDataPool.getTreeBodyJavascriptInfoFromCache(key);
		} else {
			TreeNode rootTreeNode = new TreeNode();
			// A scope that matches none of these keeps the new empty TreeNode.
			if (scope.equalsIgnoreCase("request")) {
				rootTreeNode = (TreeNode) pageContext.getRequest().getAttribute(key);
			} else if (scope.equalsIgnoreCase("session")) {
				rootTreeNode = (TreeNode) pageContext.getSession().getAttribute(key);
			} else if (scope.equalsIgnoreCase("application")) {
				rootTreeNode = (TreeNode) pageContext.getServletContext().getAttribute(key);
			}
			treeBodyJsInfo = TreeNode2TreeSelectJavascript.createTreeBodyJSInfo(rootTreeNode);
		}

		try {
			// Mode, height, width, larger and isDispRootEle pass straight through to the
			// generator, and the returned script gets its own script element.
			String treeselectCreateJsStr = TreeNode2TreeSelectJavascript.createTreeSelectJavascript(treeBodyJsInfo,
					name, mode, height, width, larger, isDispRootEle);
			out.println("<script>" + treeselectCreateJsStr + "</script>");

			// Emitted after the creation script, with both arguments escaped for single-quoted
			// JavaScript strings; an empty or null value leaves nothing preselected.
			if (value != null && !value.equals("")) {
				// 设定树默认选中项
				out.println("<script>setTreeSelectValue('" + StringEscapeUtils.escapeJavaScript(name) + "','"
						+ StringEscapeUtils.escapeJavaScript(value) + "');</script>");
			}

			// 是否灰显
			if (disabled) {
				out.println("<script>disablePlusSelect('" + StringEscapeUtils.escapeJavaScript(name) + "',true);</script>");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		key = ""; // a reused handler takes its key from the next name again
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		super.release();
	}

}
