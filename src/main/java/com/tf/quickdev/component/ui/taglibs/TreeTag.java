/*
 * Writes one script block that renders an expandable tree on the page. The tree data is the cached
 * TreeBodyJavascriptInfo from the StabilityUiDataPool when scope is "pool", or a TreeNode root
 * read from a request, session or application attribute and converted on each render. doStartTag
 * declares the root variable as a WebFXTree, appends the generated body script, writes the tree
 * into the document and calls expandAll on it.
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

public class TreeTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String key = ""; // 标签名称

	private String scope = "pool"; // 默认为 "pool"

	private boolean isDispRootEle = true; // 是否显示根节点选项

	/**
	 * Passed escaped as the third WebFXTree argument; an empty string when unset.
	 */
	private String action = ""; // 外部Action 参数

	public void setIsDispRootEle(String disp) {
		isDispRootEle = StringUtils.isTrue(disp);

	}

	public void setKey(String key) {
		this.key = key;

	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		this.action = action;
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
			// A scope that matches none of these keeps the new empty TreeNode.
			TreeNode rootTreeNode = new TreeNode();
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
			// The variable name comes from the info object, so the declaration, the body script
			// and the later document.write and expandAll calls all use one name.
			String jsTreeRootNodeVarName = treeBodyJsInfo.getJsTreeRootNodeVarName();
			String treeBodyJSString = treeBodyJsInfo.getTreeBodyJs();
			String rootNodeId = treeBodyJsInfo.getRootTreeNodeId();
			String rootNodeName = treeBodyJsInfo.getRootTreeNodeName();

			StringBuffer jsBuf = new StringBuffer();
			jsBuf.append("var ").append(jsTreeRootNodeVarName);
			// Constructor arguments, in order, are root label, root id, action, and Y or N for
			// showing the root; each string is escaped for a single-quoted JavaScript literal.
			jsBuf.append(" = new WebFXTree('").append(StringEscapeUtils.escapeJavaScript(rootNodeName)).append("','");
			jsBuf.append(StringEscapeUtils.escapeJavaScript(rootNodeId)).append("','").append(StringEscapeUtils.escapeJavaScript(action)).append("','").append(isDispRootEle ? "Y" : "N").append(
					"');\n");
			jsBuf.append(treeBodyJSString);

			// The script element opened here is closed at the end of the expandAll line, so these
			// three println calls form one block.
			out.println("<script>" + jsBuf.toString());

			out.println("  document.write(" + treeBodyJsInfo.getJsTreeRootNodeVarName() + ");");
			out.println(jsTreeRootNodeVarName + ".expandAll();</script>");

		} catch (IOException e) {
			// Write failures are printed and swallowed, and the page continues.
			e.printStackTrace();
		}

		return EVAL_PAGE;
	}

	@Override
	public void release() {
		super.release();
	}

}
