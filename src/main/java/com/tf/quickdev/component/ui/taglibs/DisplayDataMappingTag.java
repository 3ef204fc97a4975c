/*
 * Prints the value the data pool holds for the value attribute within the cache named by key.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class DisplayDataMappingTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String key = "";
	private String value = "";

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int doStartTag() throws JspTagException {
		JspWriter out = pageContext.getOut();
		StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
				.getBean(pageContext, "stabilityUiDataPool");
		// The cache is loaded first so that getValue reads filled data; if the lookup yields null,
		// JspWriter prints the text null.
		stabilityUiDataPool.forceLoadCacheIfNecessary(key);
		String tempstr = stabilityUiDataPool.getValue(key, value);
		try {
			out.print(tempstr);
		} catch (IOException e) {
			// A write failure is only printed; the rest of the page still runs.
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
	}
}
