package com.tf.quickdev.component.ui.treeselect;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class TreeNode2TreeSelectJavascript {
	
	/**
	 * a counter used with prefixChar to create a unique namespace for every tree selection
	 */
	private static byte counter=0;
	
	/**
	 * a prefix character for every tree selection
	 * WARNING!!!!!!!!!!!!!!
	 * this class is not thread safe
	 */
	private static char prefixChar='a';
	
	
	/**
	 * creates a tree select with the default model, sizes and root display
	 */
	public static String  createTreeSelectJavascript(
			TreeBodyJavascriptInfo treeBodyJavascriptInfo, String treeSelectComponentName) {
		// Defaults: model ALL_ELEMENT, DIV height 260, select width 180, larger true, root shown.
		return createTreeSelectJavascript(treeBodyJavascriptInfo, treeSelectComponentName,"ALL_ELEMENT", 260, 180, true, true);
	}
	
	
	
	/**
	 * create a {@link TreeBodyJavascriptInfo}  for {@link TreeNode}
	 * @param rootTreeNode
	 */
	public static TreeBodyJavascriptInfo  createTreeBodyJSInfo(TreeNode rootTreeNode) {
		// The counter is incremented before use, so names run _a_1 to _a_99, then _b_0 to _b_99
		// and on up to _y_99. After that _a_0 follows and earlier names come back, so trees on one
		// page need distinct names.
		counter++;
		
		if(counter==100){
			counter=0;
			prefixChar++;
			
			if(prefixChar =='z'){
				prefixChar='a';
			}
		}
		
		
		String jsTreeRootNodeVarName ="_"+prefixChar+"_"+counter;
		
		TreeBodyJavascriptInfo treeBodyJsInfo=new TreeBodyJavascriptInfo();
		List subTreeNodeList=rootTreeNode.getSubTreeNodeList();
		treeBodyJsInfo.setJsTreeRootNodeVarName(jsTreeRootNodeVarName);
		treeBodyJsInfo.setTreeBodyJs(getSubTreeJsStr(jsTreeRootNodeVarName, jsTreeRootNodeVarName, 1, subTreeNodeList));
		
		treeBodyJsInfo.setRootTreeNodeName(rootTreeNode.getName());
		treeBodyJsInfo.setRootTreeNodeId(rootTreeNode.getId());
		return treeBodyJsInfo;
	}
	
	/**
	 * create a tree select based on a {@link TreeNode} object.
	 * param treeBodyJavascriptInfo  the treeBodyJavascriptInfo result of the same method
	 * param treeSelectComponentName the name of this tree select's name
	 * param treeSelectModel treeSelect's model(单选"SINGEL_ELEMENT"|多选"ALL_ELEMENT")
	 * param treeDivHeight the DIV height
	 * param treeSelectWidth the select width
	 * param isDispRootEle whether the root element will be displayed
	 * 
	 * @param treeBodyJavascriptInfo
	 */
	public static String createTreeSelectJavascript(TreeBodyJavascriptInfo treeBodyJavascriptInfo, String treeSelectComponentName, String treeSelectModel, int treeDivHeight,int treeSelectWidth, boolean larger, boolean isDispRootEle){
		String jsTreeRootNodeVarName=treeBodyJavascriptInfo.getJsTreeRootNodeVarName();
		String treeBodyJSString=treeBodyJavascriptInfo.getTreeBodyJs();
		String rootNodeId=treeBodyJavascriptInfo.getRootTreeNodeId();
		String rootNodeName=treeBodyJavascriptInfo.getRootTreeNodeName();

		StringBuffer jsBuf = new StringBuffer();
		jsBuf.append("var ").append(jsTreeRootNodeVarName);
		jsBuf.append(" = new WebFXTree('").append(StringEscapeUtils.escapeJavaScript(rootNodeName)).append("','");
		jsBuf.append(StringEscapeUtils.escapeJavaScript(rootNodeId)).append("','").append(treeSelectModel).append("','").append(isDispRootEle?"Y":"N").append("');\n");
		// The body code calls add on the root variable, so it must follow the root declaration and
		// come before createTreeSelect.
		jsBuf.append(treeBodyJSString);
		jsBuf.append("createTreeSelect('").append(treeSelectComponentName).append("',").append(jsTreeRootNodeVarName);
		// Height and width are passed as quoted strings, larger as a bare JavaScript boolean.
		jsBuf.append(",'"+StringEscapeUtils.escapeJavaScript(rootNodeName)+"','"+StringEscapeUtils.escapeJavaScript(rootNodeId)+"','").append(treeDivHeight).append("','").append(treeSelectWidth).append("',").append(larger).append(");");
		
		return jsBuf.toString();
	}
	
	/**
	 * Emits the subtree depth first: each item is declared and added to its parent before its own
	 * children, and tierNum starts at 1 under the root.
	 */
	private static String getSubTreeJsStr(String nameSpace, String parentName, int tierNum, List childrenList) {
		StringBuffer strBuf = new StringBuffer("");

		for (int i = 0; i < childrenList.size(); i++) {
			TreeNode currNode = (TreeNode) childrenList.get(i);
			// the id stands in the variable name with each character that a name can't hold as '_'
			String varName = nameSpace + "_sub_" + String.valueOf(currNode.getId()).replaceAll("\\W", "_") + "_" + tierNum;
			strBuf.append("var " + varName + " = new WebFXTreeItem('" + StringEscapeUtils.escapeJavaScript(currNode.getName()) + "','" + StringEscapeUtils.escapeJavaScript(currNode.getId())+ "');\n");
			strBuf.append(parentName + ".add(" + varName + ");\n");
			strBuf.append(getSubTreeJsStr(nameSpace, varName, tierNum + 1, currNode.getSubTreeNodeList()));
		}
		return strBuf.toString();
	}
}
