/*
 * Output node of the package tree, holding a full path, a short display path and an ordered list
 * of children. setPackageFullPath strips one leading dot, so a child of the empty root, built as
 * "" + "." + "com.tf", is stored as "com.tf".
 */
package com.tf.quickdev.component.devcenter;

import java.util.ArrayList;
import java.util.List;

public class PackageTreeNode
{
	private String packageFullPath;
	private String packageShortPath;
	List<PackageTreeNode> subPackageTreeNodeList=new ArrayList<PackageTreeNode>();

	public void addSubPackageTreeNode(PackageTreeNode subNode)
	{
		subPackageTreeNodeList.add(subNode);
	}
	
	public List<PackageTreeNode> getSubPackageTreeNodeList()
	{
		return subPackageTreeNodeList;
	}

	public void setSubPackageTreeNodeList(List<PackageTreeNode> subPackageTreeNodeList)
	{
		this.subPackageTreeNodeList=subPackageTreeNodeList;
	}

	public void setPackageShortPath(String packageShortPath)
	{
		this.packageShortPath=packageShortPath;
	}

	public String getPackageShortPath()
	{
		return packageShortPath;
	}

	public void setPackageFullPath(String packageFullPath)
	{
		if(packageFullPath.startsWith("."))
		{
			packageFullPath = packageFullPath.substring(1);
		}
		this.packageFullPath=packageFullPath;
	}

	public String getPackageFullPath()
	{
		return packageFullPath;
	}
}
