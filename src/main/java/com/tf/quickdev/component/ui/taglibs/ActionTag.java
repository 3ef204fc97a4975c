/*
 * Writes a link target into the page: an action starting with "/" is printed as given, and any
 * other action is appended to the request's "urlPath" attribute, so "save.do" with urlPath
 * "/app/user/" prints "/app/user/save.do".
 */
package com.tf.quickdev.component.ui.taglibs;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ActionTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String action = "";

	public void setAction(String action) {
		this.action = action;
	}

	public int doStartTag() throws JspException {
		String urlPath = (String) this.pageContext.getRequest().getAttribute("urlPath");
		try {
			if (action.startsWith("/")) {
				this.pageContext.getOut().print(action);
			} else {
				this.pageContext.getOut().print(urlPath + action);
			}
		} catch (IOException e) {
			throw new JspException("I/O Error : " + e.getMessage());
		}

		return SKIP_BODY;
	}
}
