/*
 * Builds a display tree of packages from dotted package names. addPackage files each name under
 * its parent path in packageNodeMap and walks up to the top segment, which goes into
 * rootPackageNameSet. load then collapses single-child chains from each root, collecting the
 * collapsed root paths in trueRootPackageNameSet, and finally copies the map into a
 * PackageTreeNode hierarchy under an empty root. All three collections are shared instance state,
 * so every addPackage call must come before load.
 */
package com.tf.quickdev.component.devcenter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackageTreeLoader
{
	private static final Log log = LogFactory.getLog(PackageTreeLoader.class);
	private Map<String,PackageNode> packageNodeMap=new HashMap<String,PackageNode>();
	private Set<String> rootPackageNameSet=new HashSet<String>();
	private Set<String> trueRootPackageNameSet=new HashSet<String>();
	
	/**
	 * Tracing "a.b.c": node "a.b" gets child "a.b.c" (short "c"), the call recurses on "a.b" so
	 * node "a" gets child "a.b", then "a" has no dot and is recorded as a root. The returned node
	 * is a fresh, unstored empty node.
	 */
	private PackageNode addPackage(String fullPackagePath)
	{
		int splitPosition=fullPackagePath.lastIndexOf(".");
		if(splitPosition==-1)
		{
			rootPackageNameSet.add(fullPackagePath);
			return new PackageNode();
		}else
		{
			String finalSubPackageName=fullPackagePath.substring(splitPosition+1,fullPackagePath.length());
			String mainPackagePath=fullPackagePath.substring(0,splitPosition);
			if (log.isInfoEnabled())
			{
				log.info(fullPackagePath);
				log.info(finalSubPackageName);
				log.info(mainPackagePath);
			}
			
			//如果该主包不存在
			PackageNode mainPackageNode = packageNodeMap.get(mainPackagePath);
			if(mainPackageNode==null)
			{
				mainPackageNode=new PackageNode(mainPackagePath, fullPackagePath);
				packageNodeMap.put(mainPackagePath, mainPackageNode);
			}else
			{
				mainPackageNode.addSubPackageFullPathSet(fullPackagePath);
			}
			
			// Recursing on the parent makes sure every ancestor has its own entry listing this
			// level as a child.
			return addPackage(mainPackagePath);
		}
	}
	
	/**
	 * subPackPathSet holds short paths relative to ptn; each child's full path is the parent's
	 * full path plus "." plus the short path, and that full path is the key used to find the
	 * child's own entry. A child with no entry becomes a leaf, since the recursive call gets an
	 * empty array.
	 */
	private void exportPackageTreeNode(PackageTreeNode ptn,String[] subPackPathSet)
	{
		String fullPath=ptn.getPackageFullPath();
		
		if (log.isInfoEnabled())
		{
			log.info("************* : " + fullPath);
		}
		
		for(String subPackPath:subPackPathSet)
		{
			log.info("******************** : " + subPackPath);
			PackageTreeNode subPtn=new PackageTreeNode();
			subPtn.setPackageFullPath(fullPath+"."+subPackPath);
			subPtn.setPackageShortPath(subPackPath);
			PackageNode subPn=packageNodeMap.get(subPtn.getPackageFullPath());
			if(subPn==null)
			{
				exportPackageTreeNode(subPtn, new String[0]);
				ptn.addSubPackageTreeNode(subPtn);
			}else
			{
				String[] subPackPathArr = subPn.getSubPackageShortPaths();
				exportPackageTreeNode(subPtn, subPackPathArr);
				ptn.addSubPackageTreeNode(subPtn);
			}
		}
		
	}
	
	/**
	 * Collapses chains of single-child packages into one node and
	 * returns the resulting path of the given package.
	 */
	private String organizePackageTree(String packName)
	{
		PackageNode pn = packageNodeMap.get(packName);
		if(pn==null)return packName;
		
		String subPackageNameArr[]=pn.getSubPackageFullPaths();
		
		// While there is exactly one child, pn takes over the child's path and is also stored
		// under that key. Example: root "com" whose only child "com.tf" has children "com.tf.dp"
		// and "com.tf.quick" ends with pn at "com.tf" holding those two children.
		while(subPackageNameArr.length==1)
		{
			PackageNode subPn = packageNodeMap.get(subPackageNameArr[0]);
			pn.setMainPackagePath(subPackageNameArr[0]);
			packageNodeMap.put(subPackageNameArr[0],pn);
			// A child with no entry is a leaf, so pn becomes that leaf with no children and the
			// leaf path is returned.
			if(subPn==null)
			{
				//If this level is root, record the main path
				int splitPosition=packName.lastIndexOf(".");
				if(splitPosition==-1)
				{
					trueRootPackageNameSet.add(pn.getMainPackagePath());
				}
				pn.clearSubPackagePathSet();
				return subPackageNameArr[0];
			}
			
			// Clearing before re-adding is needed because the main path has changed, and the
			// grandchildren's short paths must be recomputed against it.
			pn.clearSubPackagePathSet();
			pn.addSubPackageFullPaths(subPn.getSubPackageFullPaths());
			subPackageNameArr=subPn.getSubPackageFullPaths();
		}
		
		//If this level is root, record the main path
		int splitPosition=packName.lastIndexOf(".");
		if(splitPosition==-1)
		{
			trueRootPackageNameSet.add(pn.getMainPackagePath());
		}
		
		// Each child is removed first, then re-added under the path returned by the recursive
		// call, which may be deeper when that child collapsed too.
		for(String subPackagePath:subPackageNameArr)
		{
			pn.removeSubPackFullPath(subPackagePath);
			String subPackFullPath=organizePackageTree(subPackagePath);
			pn.addSubPackageFullPathSet(subPackFullPath);
		}
		
		return pn.getMainPackagePath();
	}

	/**
	 * Runs the loader on sample names and logs the resulting tree serialized as JSON through its
	 * getters.
	 */
	public static void main(String[] args)
	{
		PackageTreeLoader ptLoader=new PackageTreeLoader();
		ptLoader.addPackage("com.tf.dp.service.sqlengine");
		ptLoader.addPackage("com.tf.dp.service.permission.cala");
		ptLoader.addPackage("com.tf.dp.service.permission.sina.div.tagger");
		ptLoader.addPackage("com.tf.quick.biz.infomng");
		ptLoader.addPackage("com.tf.quick.logic.messagemng");
		ptLoader.addPackage("com.oursen.quick.biz.subjectconfig");
		PackageTreeNode ptn= ptLoader.load();
		log.info("******************************************************************************");

		JSONObject jsonObj=new JSONObject();
		jsonObj.put("tree",ptn);
		log.info(jsonObj.toString());
	}

	private PackageTreeNode load()
	{
		for(String rootPackName:rootPackageNameSet)
		{
			log.info(rootPackName);
		}
		for(String rootPackName:rootPackageNameSet)
		{
			organizePackageTree(rootPackName);
		}
		
		PackageTreeNode ptn=new PackageTreeNode();
		ptn.setPackageFullPath("");
		ptn.setPackageShortPath("");
		// The collapsed root paths are passed as short paths of the empty root, so the children's
		// full paths start with a dot that PackageTreeNode strips.
		String[] subPackPathSet=trueRootPackageNameSet.toArray(new String[trueRootPackageNameSet.size()]);
		exportPackageTreeNode(ptn,subPackPathSet);
		return ptn;
	}
}
