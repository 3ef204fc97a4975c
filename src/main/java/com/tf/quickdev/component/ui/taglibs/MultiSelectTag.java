/*
 * Writes a script that builds a checkbox list from key/value data and hands it to page-side
 * JavaScript functions. Rows come either from the stabilityUiDataPool bean, optionally filtered by
 * a condition and extended by a template, or from a request, session or application attribute
 * named by key. Each row becomes a table row whose checkbox carries the key and label in code and
 * text attributes. The finished table is a JavaScript string passed to
 * createMultiSelectWithRequire, followed by optional calls that set default values and disable the
 * list.
 */
package com.tf.quickdev.component.ui.taglibs;

import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.component.ui.template.TemplateEvaluator;
import com.tf.quickdev.ext.spring.web.SpringWebApplicationContextUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 
 *            <tr>
                    <td>
                    <font color="#FF0000">*</font>部門: 
                  </td>
                  <td>
                  
                    <ui:multiSelect name="deptId" width="100" height="100"/>
                    <ui:plusCell recordId="selectedDeptIdNameId"   recordName="selectedDeptIdName"  valueSelectName="deptId" valueSelectWidth="100" valueSelectHeight="100" actBarlayout="vertical"/>
                  </td>
                  </tr>

 *
 */
public class MultiSelectTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	private String key="";
	private String name;
	private int width=110;
	private int height=220;

	/**
	 * -1 is passed unchanged to the page script as the choice limit.
	 */
	int maxNumOfChoicedItem=-1;

	private String template ="";

	private String defaultValues = "";

	private boolean disabled;
	
	private String scope="pool";
	
	public void setCondition(String condition) {
		this.condition = condition;
	}



	public String getCondition() {
		return condition;
	}

	private String condition ="";

	private String require = "N";

	public void setMaxNumOfChoicedItem(int maxNumOfChoicedItem) {
		this.maxNumOfChoicedItem = maxNumOfChoicedItem;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setValue(String defaultValues){
		this.defaultValues=defaultValues;
	}

	public void setKey(String key){
		this.key=key;
	}

	public void setName(String name){
		this.name=name;
		if(this.key==null || this.key.trim().equals("")){
			this.key=name;
		}
	}

	/**
	 * Width and height must be integer text; anything else throws NumberFormatException when the
	 * attribute is set.
	 */
	public void setWidth(String width){
		this.width=Integer.parseInt(width);
	}

	public void setHeight(String height){
		this.height=Integer.parseInt(height);
	}

	public void setDisabled(boolean disabled){
		this.disabled=disabled;
	}



	public void setScope(String scope) {
		this.scope = scope;
	}



	public int doStartTag() throws JspTagException {

		String[][] multiSelectData = new String[][]{};
		Map[] extraFieldsMapArr = null;
		if(this.scope.equalsIgnoreCase("pool")){
			StabilityUiDataPool stabilityUiDataPool = (StabilityUiDataPool) SpringWebApplicationContextUtils
					.getBean(pageContext, "stabilityUiDataPool");
			multiSelectData = stabilityUiDataPool.getKeyAndValueCol(key);
			if(this.condition.trim().equals("")){
				multiSelectData = stabilityUiDataPool.getKeyAndValueCol(key);
			}
			else{

				// A non-blank condition is handed to the pool's two-argument lookup in place of
				// the plain one.
				multiSelectData = stabilityUiDataPool.getKeyAndValueCol(key,this.condition);
			}
			// Extra fields are read only for pool data with a template; the other scopes clear the
			// template, so their rows get no extra cells.
			if(!template.trim().equals("")){
				extraFieldsMapArr = stabilityUiDataPool.getExtraFieldsMapArrayFromCache(key);
			}
		}else{
			this.template="";
			if(this.scope.equalsIgnoreCase("request")){
				multiSelectData = (String[][])pageContext.getRequest().getAttribute(key);
			}else if(this.scope.equalsIgnoreCase("session")){
				multiSelectData = (String[][])pageContext.getSession().getAttribute(key);
			}else if(scope.equalsIgnoreCase("application")){
				multiSelectData = (String[][])pageContext.getServletContext().getAttribute(key);
			}
		}


		JspWriter out = pageContext.getOut();

		try {
			out.println("<script>");
			StringBuffer tableRowBuf = new StringBuffer();
			tableRowBuf.append("\"<table class='ClearTable' width='100%'>");
			// The guard lets a null or empty array produce an empty table; an unknown scope keeps
			// the initial empty array.
			for (int i = 0; multiSelectData != null && multiSelectData.length > 0 && i < multiSelectData[0].length; i++) {
				//property="" 這種寫法無效，要寫成 "'+property+'" 才可以控制 inner html 裡面的property
				String extraFieldHtmlStr="";
				if(!template.trim().equals("")){
					// The extra-field maps are indexed like the rows, so the pool must return one
					// map per row in the same order.
					extraFieldHtmlStr = TemplateEvaluator.directEvaluate(extraFieldsMapArr[i], template);
				}
				// Key and label are XML-escaped and then JavaScript-escaped, so quotes and markup
				// survive inside single-quoted attributes within the double-quoted script string.
				String code = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeXml(multiSelectData[0][i]));
				String text = StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeXml(multiSelectData[1][i]));
				tableRowBuf.append("<tr><td width=30><input code='" + code + "' text='" + text +"' type=checkbox ></td>"
									+ "<td s valign='middle'>" + text + "</td>" + extraFieldHtmlStr + "</tr>");
			}
			tableRowBuf.append("</table>\"");

			out.println("var multiSelectTable_" + name + "=" + tableRowBuf);

			// The arguments, in order, are the name, the table variable, the escaped defaults,
			// height, width, a fixed false, the choice limit and the require flag, which defaults
			// to N.
			out.println("createMultiSelectWithRequire('"+ name + "',multiSelectTable_" + name + ",'"
					+ StringEscapeUtils.escapeJavaScript(defaultValues) + "'," + height + "," + width + "," + false + "," + maxNumOfChoicedItem + ",'"+require+"');");

			if(!defaultValues.trim().equals("")){
				out.println("setMultiSelectValue('"+ name + "','" + StringEscapeUtils.escapeJavaScript(defaultValues) + "');");
			}
			if(disabled){
				out.println("disablePlusSelect('"+name+"',true);");
			}
			out.println("</script>");
		} catch (IOException e) {
			e.printStackTrace();
		}
		key = ""; // a reused handler takes its key from the next name again
		return EVAL_PAGE;
	}

	public void release(){
		super.release();
	}



	public String getRequire() {
		return require;
	}



	public void setRequire(String require) {
		this.require = require;
	}

}
