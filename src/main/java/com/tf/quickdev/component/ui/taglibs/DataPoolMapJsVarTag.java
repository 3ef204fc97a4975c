/*
 * Turns data-pool caches into JavaScript objects that map each key to its value, wrapped in a
 * script element. The pool bean "stabilityUiDataPool" returns a two-row array per cache: row 0
 * holds the keys and row 1 the values at the same index. makeDataPoolMapJsVar builds one such
 * object as a string from a request. The tag itself writes one object per comma-separated cache
 * name straight to the page.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

public class DataPoolMapJsVarTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String cacheName = "";
	private String varName = "";

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	/**
	 * Keys and values are JavaScript-escaped and single-quoted; the declaration is followed by a
	 * newline and all entries share one line.
	 */
	public static String makeDataPoolMapJsVar(HttpServletRequest request, String cacheName, String jsVarName) {
		StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
				.getBean(request.getSession().getServletContext(), "stabilityUiDataPool");

		StringBuffer buf = new StringBuffer("<script>");

		String[][] currArr = stabilityUiDataPool.getKeyAndValueCol(cacheName);

		buf.append(" var " + jsVarName + " = new Object();");
		buf.append("\n");
		for (int i = 0; i < currArr[0].length; i++) {
			buf.append(" " + jsVarName + "['" + StringEscapeUtils.escapeJavaScript(currArr[0][i]) + "'] = '"
					+ StringEscapeUtils.escapeJavaScript(currArr[1][i]) + "';");
		}
		buf.append("</script>");

		return buf.toString();
	}

	public int doStartTag() throws JspTagException {
		JspWriter out = pageContext.getOut();
		StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
				.getBean(pageContext, "stabilityUiDataPool");
		// Names are split on commas without trimming. With no varName each object takes its
		// cache's name, so cacheName "dept,role" declares dept and role. A varName of "d,r"
		// renames them by position and must list at least as many names as there are caches.
		String[] cacheNameArr = cacheName.split(",");
		String[] varNameArr = cacheNameArr;
		if (varName != null && !varName.trim().equals("")) {
			varNameArr = varName.split(",");
		}
		try {
			int j = 0;
			out.println("<script>");
			for (String currCacheName : cacheNameArr) {
				String[][] currArr = stabilityUiDataPool.getKeyAndValueCol(currCacheName);
				out.println(" var " + varNameArr[j] + " = new Object();");
				out.println();
				for (int i = 0; i < currArr[0].length; i++) {
					out.print(" " + varNameArr[j] + "['" + StringEscapeUtils.escapeJavaScript(currArr[0][i]) + "'] = '"
							+ StringEscapeUtils.escapeJavaScript(currArr[1][i]) + "';");

				}
				out.println();
				j++;
			}
			out.println("</script>");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}
}
