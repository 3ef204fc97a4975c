/*
 * Keeps one package path together with the set of its direct sub-packages, each stored twice: as a
 * full dotted path and as a short path relative to the main path. The short path is derived when
 * an entry is added, by dropping the main path and the following dot, so the main path must be set
 * before entries are added. A changed main path does not rewrite stored short paths, so callers
 * clear and re-add entries afterwards.
 */
package com.tf.quickdev.component.devcenter;

import java.util.HashSet;
import java.util.Set;

public class PackageNode
{
	Set<String> subPackageFullPathSet=new HashSet<String>();
	Set<String> subPackageShortPathSet=new HashSet<String>();
	String mainPackagePath="";

	public String[] getSubPackageFullPaths()
	{
		return subPackageFullPathSet.toArray(new String[subPackageFullPathSet.size()]);
	}

	public String[] getSubPackageShortPaths()
	{
		return subPackageShortPathSet.toArray(new String[subPackageShortPathSet.size()]);
	}

	/**
	 * Sets the main path before adding the first child, because addSubPackageFullPathSet derives
	 * the short path from it.
	 */
	public PackageNode(String mainPackagePath,String finalSubPackageName)
	{
		this.mainPackagePath=mainPackagePath;
		addSubPackageFullPathSet(finalSubPackageName);
	}
	
	/**
	 * Cuts at the last dot: "com.tf.dp" gives "com.tf", and a single segment such as "com" gives
	 * "".
	 */
	public String getParentPackagePath()
	{
		int splitPosition=mainPackagePath.lastIndexOf(".");
		if(splitPosition==-1)
		{
			return "";
		}else
		{
			return mainPackagePath.substring(0,splitPosition);
		}
	}
	
	public PackageNode()
	{
	}

	public void clearSubPackagePathSet()
	{
		subPackageFullPathSet=new HashSet<String>();
		subPackageShortPathSet=new HashSet<String>();
	}

	/**
	 * With main path "com.tf", adding "com.tf.dp" stores full "com.tf.dp" and short "dp"; a full
	 * path that does not contain the main path is kept only in the full set.
	 */
	public void addSubPackageFullPathSet(String subPackageFullPath)
	{
		subPackageFullPathSet.add(subPackageFullPath);
		int pos=subPackageFullPath.indexOf(mainPackagePath);
		if(pos!=-1)
		{
			subPackageShortPathSet.add(subPackageFullPath.substring(mainPackagePath.length()+1));
		}
	}
	
	public String getMainPackagePath()
	{
		return mainPackagePath;
	}

	public void setMainPackagePath(String mainPackagePath)
	{
		this.mainPackagePath=mainPackagePath;
	}

	public void addSubPackageFullPaths(String[] subPackageFullPaths)
	{
		for(String path:subPackageFullPaths)
		{
			addSubPackageFullPathSet(path);
		}
	}

	/**
	 * Computes the short path the same way as on add, so the main path must be unchanged since the
	 * entry was added.
	 */
	public void removeSubPackFullPath(String subPackageFullPath)
	{
		subPackageFullPathSet.remove(subPackageFullPath);
		subPackageShortPathSet.remove(subPackageFullPath.substring(mainPackagePath.length()+1));
	}
}
