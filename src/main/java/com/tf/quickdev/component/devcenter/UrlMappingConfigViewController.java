/*
 * Shows the dispatcher servlet's URL-to-method mappings for a developer view: all of them, those
 * declared by the same controller class as a given URL, or one URL in detail.
 * extractMappingInfoMap turns a Method and its URL into a map of display strings, and the detail
 * view adds the parameter names plus generated HTML and JavaScript snippets for quickly invoking
 * the URL.
 */
package com.tf.quickdev.component.devcenter;

import com.tf.quickdev.mvc.Data;
import com.tf.quickdev.mvc.OursenDispatcherServlet;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.Url;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Controller
public class UrlMappingConfigViewController
{
	/**
	 * For parameters (String, int) named "a" and "b" the clause is "String a ,int b "; with no
	 * names it is "String,int". A non-null paramNameArr must have at least one entry per
	 * parameter.
	 */
	private Map extractMappingInfoMap(Method currMethod,String url,String[] paramNameArr)
	{
		Class currClass=currMethod.getDeclaringClass();
		String currClassSimpleName=currClass.getSimpleName();
		Class[] paraClassArr=currMethod.getParameterTypes();
		String paraNameClause="";
		for(int i=0;i<paraClassArr.length;i++)
		{
			paraNameClause+=paraClassArr[i].getSimpleName()+(paramNameArr!=null?(" "+paramNameArr[i]+" "):"")+",";
		}
		if(paraNameClause.length()>0)
		{
			paraNameClause=paraNameClause.substring(0,paraNameClause.length()-1);
		}
		
		Map mappingInfoMap=new HashMap();

		mappingInfoMap.put("fullPackageName", currClass.getPackage().getName());
		mappingInfoMap.put("classSimpleName", currClassSimpleName);
		mappingInfoMap.put("processMethodReturnClass", currMethod.getReturnType().getSimpleName());
		mappingInfoMap.put("processMethodName", currMethod.getName());
		mappingInfoMap.put("paraNameClause", paraNameClause);
		mappingInfoMap.put("url", url);
		return mappingInfoMap;
	}
	
	@Url("UrlMappingConfigView.ajax")
	@Ajax
	public List urlMappingConfigView()
	{
		Map mappingMap=OursenDispatcherServlet.getMappingMap();
		Object[] urlKeyArr=mappingMap.keySet().toArray();
		List urlMappingInfoList=new ArrayList();
		for(int i=0;i<urlKeyArr.length;i++)
		{
			Method currMethod=((Method)mappingMap.get(urlKeyArr[i]));
			urlMappingInfoList.add(extractMappingInfoMap(currMethod,urlKeyArr[i].toString(),null));
		}
		
		return urlMappingInfoList;
	}

	@Url("UrlMappingInSameCtrllerConfigView.ajax")
	@Ajax
	public List urlMappingInSameCtrllerConfigView(String urlStr)
	{
		Map mappingMap=OursenDispatcherServlet.getMappingMap();
		// urlStr must be a mapped URL; an unknown one makes get return null and the call throws
		// NullPointerException.
		Class currCtrllerClass=((Method)mappingMap.get(urlStr)).getDeclaringClass();
		Object[] urlKeyArr=mappingMap.keySet().toArray();
		
		List urlMappingInfoList=new ArrayList();
		for(int i=0;i<urlKeyArr.length;i++)
		{
			Method currMethod=((Method)mappingMap.get(urlKeyArr[i]));
			if(currMethod.getDeclaringClass().equals(currCtrllerClass))
			{
				urlMappingInfoList.add(extractMappingInfoMap(currMethod,urlKeyArr[i].toString(),null));
			}
		}
		return urlMappingInfoList;
	}
 
	   
	@Url("UrlMappingConfigInfoDetail.ajax")
	@Ajax
	public Data urlMappingConfigInfoDetail(@Para("id")String url)
	{
		// Element 0 is read as the handling Method and element 1 as its parameter names.
		Object[] mappingInfoAndParamNameInfoArr=OursenDispatcherServlet.getMappingDetailInfo(url);
		String[] paramNameArr=(String[])mappingInfoAndParamNameInfoArr[1];
		Map willDisplayMappingInfoMap=extractMappingInfoMap((Method)mappingInfoAndParamNameInfoArr[0],url,paramNameArr);
		StringBuffer quickInvokeParamHtmlStrBuf=new StringBuffer();
		StringBuffer quickInvokeParamJsStrBuf=new StringBuffer();
		
		// k counts only non-blank names, so the first gets "?" and later ones "&": names ["id",
		// "", "name"] give "?id=<input…>&name=<input…>", k ends at 2 and isNoParam is false.
		int k=0;
		for(int i=0;i<paramNameArr.length;i++)
		{
			if(paramNameArr[i]!=null&&!paramNameArr[i].trim().equals(""))
			{
				//用于快速模拟请求的参数
				quickInvokeParamHtmlStrBuf.append(k==0?"?":"&")
										  .append(paramNameArr[i])
										  .append("=<input class='form-control' name='")
							  			  .append(paramNameArr[i])
							  			  .append("'")
							  			  .append("size='7' style='width:100px;display:inline;'/>");
				// The script snippet follows the same "?" then "&" order as the HTML, reading each
				// value from the input named after the parameter.
				quickInvokeParamJsStrBuf.append(k==0?"'?":"+'+\"&")
										.append(paramNameArr[i])
									 	.append("=\"+'")
									 	.append("+\"$F('").append(paramNameArr[i])
									 	.append("')\"");
				k++;
			}
		}
		
		Data data = new Data();
		data.add("mappingInfoMap", willDisplayMappingInfoMap);
		data.add("processMethodParamNameArr", paramNameArr);
		data.add("quickInvokeParamHtmlStr", quickInvokeParamHtmlStrBuf.toString());
		data.add("quickInvokeParamJsStr", quickInvokeParamJsStrBuf.toString());
		// Ajax mode is decided only by the ".ajax" suffix of the URL.
		data.add("isAjax", url.endsWith(".ajax"));
		data.add("isNoParam", k==0);
		return data;
	}
}
