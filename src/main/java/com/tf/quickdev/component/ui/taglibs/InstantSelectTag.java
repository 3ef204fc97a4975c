/*
 * Renders an HTML select from a request attribute that holds a list of maps, one map per option.
 * hiddenKey names the map entry used as the option value and showKey the entry used as its label,
 * so by default the value comes from "name" and the label from "code". The list's attribute name
 * comes from setKey or, when that is unset, from the name.
 */
package com.tf.quickdev.component.ui.taglibs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;

public class InstantSelectTag extends TagSupport{
	
	private static final long serialVersionUID = 1L;
	private String dataListKey;

	private String showKey = "code";
	
	private String hiddenKey = "name";	
		
	private boolean addNull;

	private String width="120";
	
	private boolean addAll=false;

	private String selectName;
	
	private String style;

	private String onChange;
	
	private String selectedValue=null;
	
	//設定實際值
	public void setValue(String selectedValue){
		this.selectedValue=selectedValue;
	}
	
	//設定是否有全部選項
	public void setAllOpt(boolean value){
		this.addAll=value;
	}
	
	public void setKey(String dataListKey){
		this.dataListKey=dataListKey;
	}
	
	public void setShowKey(String showKey){
		this.showKey=showKey;
	}
	
	public void setHiddenKey(String hiddenKey){
		this.hiddenKey=hiddenKey;
	}
	
	public void setNullOpt(boolean addNull){
		this.addNull=addNull;
	}
	
	public void setWidth(String width){
		if(width!=null && !width.equals(""))
			this.width=width;
	}
	
	public void setName(String name){
		if(name!=null && !name.equals("")){
			this.selectName=name;
			if(dataListKey==null || dataListKey.trim().equals(""))
				dataListKey=name;
		}
	}
	
	public void setOnChange(String onChange){
		if(onChange!=null && !onChange.equals(""))
			this.onChange=onChange;
	}

	

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int doEndTag() throws JspTagException {

		// A missing attribute gives a null list, which the loop guard turns into a select with
		// only the optional blank and "all" entries.
		List dataList=(List)pageContext.getRequest().getAttribute(dataListKey);

		JspWriter out = this.pageContext.getOut();

		ArrayList showList = null;
		ArrayList hiddenList = null;
		
		try {
			// The width is written without quotes, unlike the other attributes.
			out.print("<select name=\""+selectName+"\" width="+width);
			
			if(style!=null)
				out.print(" style=\""+style+"\" ");
			if(onChange!=null)
				out.print(" onchange=\""+onChange+"\" ");			
			
			out.println(">");
			if(addNull)
				out.println("<Option value=\"\">&nbsp;</option>");
			if(this.addAll)
				out.println("<Option value=\"\">所有</option>");
			for(int i=0;dataList!=null && i<dataList.size();i++){
				Map infoMap=(Map)dataList.get(i);
				out.print("<Option ");
				// Entries must be strings or null; any other type throws ClassCastException, which
				// the catch below prints after part of the select is written.
				String fieldH=(String)infoMap.get(hiddenKey);
				String fieldS=(String)infoMap.get(showKey);
				// Matching trims both sides, and a selected option is marked by the bare Selected
				// attribute.
				if(selectedValue!=null && selectedValue.trim().equals(StringUtils.trimToEmpty(fieldH).trim()))
					out.println(" Selected ");
				out.println("value=\""+StringUtils.trimToEmpty(fieldH).trim()+"\">"+StringUtils.trimToEmpty(fieldS).trim()+"</option>");						
			}
			
			out.println("</select>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		dataListKey=null; // a reused handler takes its key from the next name again
		
		return EVAL_PAGE;
	}
	
	public void release(){
		super.release();
	}	
}
