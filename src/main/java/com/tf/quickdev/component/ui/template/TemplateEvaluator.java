/*
 * Fills a row template by replacing each #name# or #name^style# placeholder with a value from the
 * row map. directEvaluate first collects the distinct placeholder texts and then rewrites the
 * template once per placeholder. Plain placeholders are formatted by convertToDispString. Styled
 * ones go through convertToDispStringUseStyle, where the style sets the decimal places of a
 * BigDecimal or the date pattern of a Timestamp.
 */
package com.tf.quickdev.component.ui.template;

import com.tf.common.util.lang.DateConvert;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateEvaluator {
	public static String directEvaluate(Map rowDataMap,String rowHtmlTemplate){
		// The reluctant group makes "#a# and #b#" yield two names, a and b, rather than one span.
		Pattern pa=Pattern.compile("#(.*?)#");
		Matcher mt=pa.matcher(rowHtmlTemplate);
		// Keys remove duplicate placeholders, so each distinct name is handled once and replaceAll
		// covers all its occurrences.
		HashMap parameterNameMap=new HashMap();
		while(mt.find()){
			parameterNameMap.put(mt.group(1).trim(), null);
		}
		Object[] parameterNameArr=parameterNameMap.keySet().toArray();
		String tempRowHtmlTemplate=rowHtmlTemplate;
		for(int j=0;j<parameterNameArr.length;j++){
			String parameterValue=null;
			if(parameterNameArr[j].toString().contains("^")){
				//...There is Style String Here
				String[] temp1=parameterNameArr[j].toString().split("\\^");
				String parameterName=temp1[0];
				String styleStr=temp1[1];
				parameterValue=convertToDispStringUseStyle(rowDataMap.get(parameterName),styleStr);
				// quoteReplacement keeps any $ or \ in the value literal in the output.
				tempRowHtmlTemplate=tempRowHtmlTemplate.replaceAll("#"+parameterName+"\\^"+styleStr+"#", Matcher.quoteReplacement(parameterValue.trim()));
			}else{
				//...There is not Style String Here
				parameterValue=convertToDispString(rowDataMap.get(parameterNameArr[j]));
				tempRowHtmlTemplate=tempRowHtmlTemplate.replaceAll("#"+parameterNameArr[j]+"#", Matcher.quoteReplacement(parameterValue.trim()));
			}
		}
		return tempRowHtmlTemplate;
	}

	private static String convertToDispString(Object valueObj) {
		// A null value, or a key absent from the map, renders as an empty string.
		if(valueObj==null)return "";
		if(valueObj instanceof BigDecimal){
			return ((BigDecimal)valueObj).toPlainString();
		}else if(valueObj instanceof Timestamp){
			// Without a style, timestamps render as yyyyMMdd digits.
			return DateConvert.timestampToStr((Timestamp)valueObj,"yyyyMMdd");
		}else if(valueObj instanceof Integer){
			return ((Integer)valueObj).toString();
		}else if(valueObj instanceof Double){
			return ((Double)valueObj).toString();
		}else{
			return (String)valueObj;
		}
	}
	 
	
	private static String convertToDispStringUseStyle(Object valueObj, String styleStr) {
		if(valueObj==null)return "";
		if(valueObj instanceof BigDecimal){
			NumberFormat nf=NumberFormat.getNumberInstance();
			// Style "2" fixes two decimals, so 1234.5 becomes "1,234.50" under a default locale
			// that groups with commas.
			nf.setMaximumFractionDigits(Integer.parseInt(styleStr));
			nf.setMinimumFractionDigits(Integer.parseInt(styleStr));
			return nf.format((BigDecimal)valueObj);
		}else if(valueObj instanceof Timestamp){
			return DateConvert.timestampToStr((Timestamp)valueObj,styleStr);
		}else if(valueObj instanceof Integer){
			// Integers and Doubles ignore the style.
			return ((Integer)valueObj).toString();
		}else if(valueObj instanceof Double){
			return ((Double)valueObj).toString();
		}else{
			return (String)valueObj;
		}
	}
}
