/*
 * Carries the generated tree-select script pieces: the root's script variable name, the script
 * body for the child items, and the root node's id and name.
 */
package com.tf.quickdev.component.ui.treeselect;

/**
 * <p><b>模块中文名</b>：动态树选择框</p>
 * 
 * <p><b>模块英文名</b>：TreeSelect</p>
 * 
 * <p><b>类描述</b>：用来保存树状选择框的JS部分的所有数据信息</p>
 * 
 *
 */
public class TreeBodyJavascriptInfo {
	/**
	 * The script variable name of the root tree object, to which the top child items are added.
	 */
	private String jsTreeRootNodeVarName;
	/**
	 * Script that declares the child items and links each one to its parent.
	 */
	private String treeBodyJs;
	
	//the root element's name
	private String rootTreeNodeName;
	
	//the root element's id
	private String rootTreeNodeId;
	
	
	
	public String getJsTreeRootNodeVarName() {
		return jsTreeRootNodeVarName;
	}
	public String getTreeBodyJs() {
		return treeBodyJs;
	}
	public String getRootTreeNodeName() {
		return rootTreeNodeName;
	}
	public String getRootTreeNodeId() {
		return rootTreeNodeId;
	}
	public void setJsTreeRootNodeVarName(String jsTreeRootNodeVarName) {
		this.jsTreeRootNodeVarName = jsTreeRootNodeVarName;
	}
	public void setTreeBodyJs(String subTreeJsStr) {
		this.treeBodyJs = subTreeJsStr;
		
	}
	public void setRootTreeNodeName(String name) {
		this.rootTreeNodeName=name;
	}
	public void setRootTreeNodeId(String id) {
		this.rootTreeNodeId=id;	
	}
	
	
	
}
