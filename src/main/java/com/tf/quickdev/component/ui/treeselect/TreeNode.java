package com.tf.quickdev.component.ui.treeselect;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its id, name and sub nodes (none until they are set).
 */
public class TreeNode {

	private String id;

	private String name;

	/**
	 * The list starts empty, so a leaf can be iterated without a null check unless a caller sets
	 * null.
	 */
	private List subTreeNodeList = new ArrayList();

	public TreeNode() {
	}

	public TreeNode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List getSubTreeNodeList() {
		return subTreeNodeList;
	}

	/**
	 * This keeps the caller's list itself, so later changes to that list show in the node.
	 */
	public void setSubTreeNodeList(List subTreeNodeList) {
		this.subTreeNodeList = subTreeNodeList;
	}
}
