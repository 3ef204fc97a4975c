/*
 * Serializes a list stored as a request attribute into a JSON array and writes it as a JavaScript
 * variable declaration, without a surrounding script element.
 */
package com.tf.quickdev.component.ui.taglibs;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONSerializer;

public class ReqAttrObj2JSonJsVarTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String dataKey = "";
	private String varName = "";

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public int doStartTag() throws JspTagException {
		List dataList = (List) pageContext.getRequest().getAttribute(dataKey);
		JspWriter out = pageContext.getOut();
		// A missing attribute becomes an empty array []; an attribute that is not a List throws
		// ClassCastException, which is not caught.
		JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(dataList == null ? Collections.EMPTY_LIST : dataList);
		// A local copy keeps the field empty, so the default is recomputed on each use: dataKey
		// "users" yields usersJSonVar.
		String varName = this.varName;
		if (varName.equals("")) {
			varName = dataKey + "JSonVar";
		}

		try {
			out.println("var " + varName + "=" + jsonArray.toString() + ";");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
}
