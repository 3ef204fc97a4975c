package com.tf.quickdev.component.ui.treeselect.loader;

import com.tf.quickdev.component.ui.treeselect.TreeNode;

/**
 * <p><b>模块中文名</b>：动态树选择框</p>
 * 
 * <p><b>模块英文名</b>：TreeSelect</p>
 * 
 * <p><b>接口描述</b>：该接口是为了通过父树节点来获取所有的孩子树节点信息，<br>
 * </p>
 * 
 *
 */
public interface TreeNodeLoader {	
	/**
	 * this method is used to return the specified tree node
	 * @param rootTreeNode the current tree node's id and name are loaded from database
	 */
	public TreeNode load(TreeNode rootTreeNode);
}
