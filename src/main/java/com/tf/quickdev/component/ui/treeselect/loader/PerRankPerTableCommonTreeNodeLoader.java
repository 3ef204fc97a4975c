package com.tf.quickdev.component.ui.treeselect.loader;

import com.tf.quickdev.component.ui.treeselect.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 
 * <p><b>模块中文名</b>：动态树选择框</p>
 * 
 * <p><b>模块英文名</b>：TreeSelect</p>
 * 
 * <p><b>类详细描述</b>：
 * 列最少，速度最快，因生成的数据库语句简单。
 * 使用及查询方式为:
 * PerRankPerTableCommonTreeNodeLoader usage:
 * 	<pre> 
 *		<code>	
 *			###################################
			PERRANK
			IDFIL TABLENAME PARENTIDFIL NAMEFIL ORDFIL RANK
			meta_catalog_tree_item_id CNS_META_CATALOG_TREE_ITEM PARENT_CATALOG_TREE_ITEM_ID CATALOG_TREE_ITEM_NAME VALID_INDICATOR 1
			meta_catalog_id CNS_META_CATALOG PARENT_META_CATALOG_ID META_CATALOG_NAME VALID_INDICATOR 2
			----------------------------------------------
			select meta_catalog_tree_item_id id,catalog_tree_item_name name from CNS_META_CATALOG_TREE_ITEM where parent_catalog_tree_item_id='0' order by VALID_INDICATOR
			(if rank equals 1)
			select meta_catalog_id id,meta_catalog_name name from CNS_META_CATALOG where parent_meta_catalog_id='' order by VALID_INDICATOR
			(if rank equals 2)
			----------------------------------------------
			TREERECORD(file sample)
			0 1										[layer.   id]
			1 2										[layer.   id]
			2 3										[layer.   id]
			3 4										[layer.   id]
			......									[......       ]
			0 11									[layer.   id]
						 
			...............							[......]
			(if there are still nodes existing in sub node)
			0 111									[layer.   id]
									
		</code>
	</pre>
 * </p>
 * 
 */
public class PerRankPerTableCommonTreeNodeLoader implements TreeNodeLoader{
		/**
		 * Index i of every array describes rank i, so all five arrays must be at least as long as
		 * tableNames, whose length is the tree depth.
		 */
		private String[] tableNames;
		private String[] idFieldNames;
		private String[] nameFieldNames;
		private String[] orderFieldNames;
		
		/**
		 * 表示该rank对应的父节点名，
		 * 按rank顺序存放
		 */
		private String[] parentIdFieldNames;
		
		/**
		 * a springframework's inner jdbctemplate which help deal with jdbc connection
		 */
		private JdbcTemplate jdbcTemplate;
		
		
		/**
		 * loads the first level from tableNames[0], then the deeper levels rank by rank
		 */
		@Override
		public TreeNode load(TreeNode rootTreeNode) {
			//构造第一层节点
			String selectStr="select "+this.idFieldNames[0]+" id ,"+this.nameFieldNames[0]+" name from "+this.tableNames[0]+
							 " where "+this.parentIdFieldNames[0]+"=? order by "+this.orderFieldNames[0];
			// The root's own id is matched against parentIdFieldNames[0]; the root itself is never
			// read from a table here.
			List subTreeNodeMapList=this.jdbcTemplate.queryForList(selectStr, rootTreeNode.getId());
			
			//constructed the list
			List subTreeNodeList=new ArrayList();
			for(int i=0;i<subTreeNodeMapList.size();i++){
				Map<String,String> subTreeNodeMap=(Map<String,String>)subTreeNodeMapList.get(i);
				
				// The aliases id and name in the query are the keys read here. Both columns must
				// yield String values, as the generic cast is unchecked.
				TreeNode subTreeNode=new TreeNode(subTreeNodeMap.get("id"),subTreeNodeMap.get("name"));
				//set the subtreenode's sublist tree node
				if(1<tableNames.length)subTreeNode=load(subTreeNode, 1);
				//add the sub tree node into returned list
				subTreeNodeList.add(subTreeNode);
			}
			
			//set the subTreeNodeList 
			rootTreeNode.setSubTreeNodeList(subTreeNodeList);
			
			return rootTreeNode;
		}
		
		/**
		 * Fills the children of currRootNode from the table for this rank, going one rank deeper
		 * per level. An empty result sets an empty list, and nodes at the last rank get no query,
		 * so their sub list is left as it was. One query runs per node above the last rank: with 3
		 * tables and 5 first-level nodes of 4 children each, that is 1 + 5 + 20 = 26 queries.
		 */
		public TreeNode load(TreeNode currRootNode,int rank) {
			// Table and column names go into the SQL text unbound; only the parent id is a bind
			// parameter.
			String selectStr="select "+this.idFieldNames[rank]+" id ,"+this.nameFieldNames[rank]+" name from "+this.tableNames[rank]+
							 " where "+this.parentIdFieldNames[rank]+"=? order by "+this.orderFieldNames[rank];
			
			List subTreeNodeMapList=this.jdbcTemplate.queryForList(selectStr, currRootNode.getId());
			
			//constructed the list
			List subTreeNodeList=new ArrayList();
			for(int i=0;i<subTreeNodeMapList.size();i++){
				Map<String,String> subTreeNodeMap=(Map<String,String>)subTreeNodeMapList.get(i);
				
				TreeNode subTreeNode=new TreeNode(subTreeNodeMap.get("id"),subTreeNodeMap.get("name"));
				//set the subtreenode's sub tree node
				if(rank+1<tableNames.length)subTreeNode=load(subTreeNode, rank+1);
				//add the sub tree node into returned list
				subTreeNodeList.add(subTreeNode);
			}
			
			//set the subTreeNodeList 
			currRootNode.setSubTreeNodeList(subTreeNodeList);
			
			return currRootNode;
		}

		/**
		 * @return the tableNames
		 */
		public String[] getTableNames() {
			return tableNames;
		}

		/**
		 * @param tableNames the tableNames to set
		 */
		public void setTableNames(String[] tableNames) {
			this.tableNames = tableNames;
		}

		/**
		 * @return the idFieldNames
		 */
		public String[] getIdFieldNames() {
			return idFieldNames;
		}

		/**
		 * @param idFieldNames the idFieldNames to set
		 */
		public void setIdFieldNames(String[] idFieldNames) {
			this.idFieldNames = idFieldNames;
		}

		/**
		 * @return the nameFieldNames
		 */
		public String[] getNameFieldNames() {
			return nameFieldNames;
		}

		/**
		 * @param nameFieldNames the nameFieldNames to set
		 */
		public void setNameFieldNames(String[] nameFieldNames) {
			this.nameFieldNames = nameFieldNames;
		}

		/**
		 * @return the orderFieldNames
		 */
		public String[] getOrderFieldNames() {
			return orderFieldNames;
		}

		/**
		 * @param orderFieldNames the orderFieldNames to set
		 */
		public void setOrderFieldNames(String[] orderFieldNames) {
			this.orderFieldNames = orderFieldNames;
		}

		/**
		 * @return the parentIdFieldNames
		 */
		public String[] getParentIdFieldNames() {
			return parentIdFieldNames;
		}

		/**
		 * @param parentIdFieldNames the parentIdFieldNames to set
		 */
		public void setParentIdFieldNames(String[] parentIdFieldNames) {
			this.parentIdFieldNames = parentIdFieldNames;
		}

		/**
		 * @return the jdbcTemplate
		 */
		public JdbcTemplate getJdbcTemplate() {
			return jdbcTemplate;
		}

		/**
		 * @param jdbcTemplate the jdbcTemplate to set
		 */
		public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
			this.jdbcTemplate = jdbcTemplate;
		}


}
