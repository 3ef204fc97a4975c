/*
 * Builds in-memory lookup caches from the rows of a pool configuration table. Key/value caches run
 * SQL built from each row against any table, and tree caches are built by loader beans fetched
 * from the Spring context. initPool must run before any other method, because it creates the
 * synchronized maps that every loader and getter reads or writes. Rows with never_change true are
 * loaded once and their names are kept in neverChangeCacheNameSet. The getters for extra fields,
 * columns and trees re-query the pool table and rebuild on every call for any name not in that
 * set, while getValue only reads what is already loaded.
 */
package com.tf.quickdev.component.ui.datapool;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.ui.treeselect.TreeBodyJavascriptInfo;
import com.tf.quickdev.component.ui.treeselect.TreeNode;
import com.tf.quickdev.component.ui.treeselect.TreeNode2TreeSelectJavascript;
import com.tf.quickdev.component.ui.treeselect.loader.TreeNodeLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 系统缓存池
 * 
 */
@Component
public class StabilityUiDataPool {

	private static final Log log = LogFactory.getLog(StabilityUiDataPool.class);

	public StabilityUiDataPool() {

		if (log.isDebugEnabled()) {
			log.debug("Init StabilityUiDataPool !");
		}

	}
	
	
	/**
	 * Used only to look up TreeNodeLoader beans by the id stored in a pool row.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	private NamedParameterJdbcTemplate namedParaJdbcTemplate;
	
	@Resource
	private DictManagerInterface dictManagerInterface;
	
	@Autowired
	FrameworkTableNameSet frameworkTableNameSet;
	
	public void setDictManagerInterface(
			DictManagerInterface dictManagerInterface) {
		this.dictManagerInterface = dictManagerInterface;
	}
	
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	
	//set 一次性加载进内存的的cache
	private Set<String> neverChangeCacheNameSet;
	
	/**
	 * Maps a cache name to the change_stamp value seen when that cache was last loaded;
	 * forceLoadCacheIfNecessary compares against it to decide whether to reload.
	 */
	private Map stableButMaybeChangeCacheVersionMap=Collections.synchronizedMap(new HashMap());
	
	/**
	 * Per cache name a String[2][n]: index 0 holds the keys and index 1 the values, both in query
	 * row order.
	 */
	private Map<String,String[][]> colMap;
	
	/**
	 * Per cache name a key-to-value map; when keys repeat, the later row's value wins.
	 */
	private Map<String,Map<String,String>> rowMap;
	
	/**
	 * Per cache name the full result row maps, which include the key and value columns as well as
	 * the extra fields.
	 */
	private Map<String, Map[]> extraFieldsCacheMap;

	private Map<String, TreeNode> rootTreeNodeCacheMap;

	private Map<String, TreeBodyJavascriptInfo> treeBodyJsInfoCacheMap;

	/**
	 * Recreates all six cache structures, so calling it again drops everything loaded before, then
	 * runs three pool queries: never-change key/value rows, stable-but-changeable key/value rows,
	 * and never-change tree rows.
	 */
	public void initPool(){
		//请求线程同时读取和重新加载缓存
		extraFieldsCacheMap=Collections.synchronizedMap(new HashMap<String, Map[]>());
		treeBodyJsInfoCacheMap= Collections.synchronizedMap(new HashMap<String, TreeBodyJavascriptInfo>());
		rootTreeNodeCacheMap= Collections.synchronizedMap(new HashMap<String, TreeNode>());
		neverChangeCacheNameSet = Collections.synchronizedSet(new HashSet<String>());
		colMap=Collections.synchronizedMap(new HashMap<String,String[][]>());
		rowMap=Collections.synchronizedMap(new HashMap<String,Map<String,String>>());
		
		List keyAndValueCacheList = jdbcTemplate.queryForList("select *  from "
				+ frameworkTableNameSet.getPoolTableName()
				+ " where effective_flag='Y' and never_change='Y'  and (tree_node_loader_bean_id is null or tree_node_loader_bean_id='')");
        loadKeyAndValueCache(keyAndValueCacheList);		
        
        // These rows are not added to neverChangeCacheNameSet, so the getters still reload them on
        // each call; only their stamps are recorded.
        List stableButMaybeChangeCacheList = jdbcTemplate.queryForList("select *  from "
				+ frameworkTableNameSet.getPoolTableName()
				+ " where effective_flag='Y' and never_change='N'  and WHETHER_stable='Y'  and (tree_node_loader_bean_id is null or tree_node_loader_bean_id='')");
        
        loadKeyAndValueOfStableButMaybeChangeCache(stableButMaybeChangeCacheList);
		
        String selectStr = "select *   from "
    		+ frameworkTableNameSet.getPoolTableName()
    		+ " where effective_flag='Y' and never_change='Y'  and tree_node_loader_bean_id is not null ";
        
        List treeNodeLoaderCacheList = jdbcTemplate
		.queryForList(selectStr);

        loadTreeNodeCache(treeNodeLoaderCacheList);
		
		if (log.isDebugEnabled()) {
			log.debug("Load cache data completed !");
		}
		
	}

	/**
	 * 加载所有永不变化的树节点缓存
	 */
	public void loadTreeNodeCache(){
        String selectStr = "select *   from "
    		+ frameworkTableNameSet.getPoolTableName()
    		+ " where effective_flag='Y' and never_change='Y'  and tree_node_loader_bean_id is not null ";
        
        List treeNodeLoaderCacheList = jdbcTemplate
		.queryForList(selectStr);
        
        loadTreeNodeCache(treeNodeLoaderCacheList);
		
	}
	
	/**
	 * 
	 * @param key:只传一条cache_name
	 */
	public void loadTreeNodeCache(String key){
		String selectStr = "select *   from "
        		+ frameworkTableNameSet.getPoolTableName()
        		+ " where cache_name=? and effective_flag='Y'  and tree_node_loader_bean_id is not null ";
            
            Map treeNodeLoaderCacheMap = jdbcTemplate
    		.queryForMap(selectStr, new Object[] { key });
            
            loadTreeNodeCache(treeNodeLoaderCacheMap);			
	}
	
	private void loadTreeNodeCache(List treeNodeLoaderCacheList) {
		// Only rows whose never_change flag passes StringUtils.isTrue are registered and loaded;
		// all others are skipped silently.
		for(int i=0;i<treeNodeLoaderCacheList.size();i++){
			Map treeNodeCacheInfoMap = (Map)treeNodeLoaderCacheList.get(i);
			String cacheName=(String)treeNodeCacheInfoMap.get("cache_name");
			String neverChangeFlag=(String)treeNodeCacheInfoMap.get("never_change");
			if(StringUtils.isTrue(neverChangeFlag)){				
				neverChangeCacheNameSet.add(cacheName);
				
				loadTreeNodeCache(treeNodeCacheInfoMap);
				
			}
		}
		
	}

	private void loadTreeNodeCache(Map treeNodeCacheInfoMap) {		
			String cacheName = (String) treeNodeCacheInfoMap.get("cache_name");
			String loaderBeanId = (String) treeNodeCacheInfoMap
					.get("tree_node_loader_bean_id");
			String rootTreeNodeId = (String) treeNodeCacheInfoMap
					.get("root_tree_node_id");
			String rootTreeNodeName = (String) treeNodeCacheInfoMap
					.get("root_tree_node_name");


			// The loader receives a root node made from the row's id and name and returns the root
			// that is cached; both the node and its generated JavaScript info are stored under the
			// same cache name, replacing earlier entries.
			TreeNodeLoader treeNodeLoader = (TreeNodeLoader) applicationContext.getBean(loaderBeanId);
			
			TreeNode rootTreeNode = treeNodeLoader.load(new TreeNode(rootTreeNodeId,rootTreeNodeName));
			
			TreeBodyJavascriptInfo treeBodyJavascriptInfo = TreeNode2TreeSelectJavascript.createTreeBodyJSInfo(rootTreeNode);
			
			rootTreeNodeCacheMap.put(cacheName, rootTreeNode);
			
			treeBodyJsInfoCacheMap.put(cacheName, treeBodyJavascriptInfo);									
	}
	
	/**
	 * tableNameCommaStr 逗号分隔的表名，如表有修改，需要调用此方法 传参数是表名，不是缓存名
	 * 
	 * @param tableNameCommaStr
	 */
	public void notifyRefresh(String tableNameCommaStr){
		dictManagerInterface.modifyDictVersion(tableNameCommaStr);
	}
	
	/**
	 * 重新加载某一缓存的数据
	 * 
	 * @param cacheName
	 */
	public void reload(String cacheName) {
		
		List keyAndValueCacheList = jdbcTemplate.queryForList("select *, DATE_FORMAT(change_stamp,'%Y-%m-%d %T') data_stamp  from "
				+ frameworkTableNameSet.getPoolTableName()
				+ " where cache_name=? AND effective_flag='Y' and never_change='Y'  and (tree_node_loader_bean_id is null or tree_node_loader_bean_id='')",
				new Object[] { cacheName });        	
		
        loadKeyAndValueCache(keyAndValueCacheList);		
        
		String selectStr = "select *, DATE_FORMAT(change_stamp,'%Y-%m-%d %T') data_stamp   from "
				+ frameworkTableNameSet.getPoolTableName()
				+ " where  cache_name=? AND  effective_flag='Y' and never_change='Y' and tree_node_loader_bean_id is not null ";

		List treeNodeLoaderCacheList = jdbcTemplate.queryForList(selectStr, new Object[] { cacheName });

		loadTreeNodeCache(treeNodeLoaderCacheList);
		
		log.info("Load "+cacheName+" into memory cache completed !");
	}
	
	
	/**
	 * Selects all effective non-tree rows, but the list loader keeps only never-change ones.
	 */
	public void loadKeyAnnValueCache(){
		List keyAndValueCacheList = jdbcTemplate.queryForList("select *, DATE_FORMAT(change_stamp,'%Y-%m-%d %T') data_stamp  from "
				+ frameworkTableNameSet.getPoolTableName()
				+ " where effective_flag='Y' and (tree_node_loader_bean_id is null or tree_node_loader_bean_id='')");        	
		
        loadKeyAndValueCache(keyAndValueCacheList);	
	}
	
	
	/**
	 * Loads one cache by name without checking effective_flag; queryForMap throws unless exactly
	 * one row matches.
	 */
	private void loadKeyAndValueCache(String cacheName){	
		String checkSql =
			"select * from "+ frameworkTableNameSet.getPoolTableName() + " where  cache_name =? ";

	log.info("##############"+cacheName+"############");
	
	Map cacheBaseInfoMap = jdbcTemplate.queryForMap(checkSql,new Object[] { cacheName });
	loadKeyAndValueCache(cacheBaseInfoMap);
	}
	
	private void loadKeyAndValueOfStableButMaybeChangeCache(List codeCacheList) {
		for(int i=0;i<codeCacheList.size();i++){
			Map codeCacheInfoMap = (Map) codeCacheList.get(i);
			String cacheName = (String) codeCacheInfoMap.get("cache_name");
			
			// The stamp is stored before loading, so a failed load still leaves the new stamp
			// recorded.
			stableButMaybeChangeCacheVersionMap.put(cacheName, codeCacheInfoMap.get("change_stamp"));
			
			loadKeyAndValueCache(codeCacheInfoMap);
		}
		
	}
	
	private void loadKeyAndValueCache(List codeCacheList) {
		for(int i=0;i<codeCacheList.size();i++){
			Map codeCacheInfoMap = (Map) codeCacheList.get(i);
			String cacheName = (String) codeCacheInfoMap.get("cache_name");
			String neverChangeFlag = (String) codeCacheInfoMap.get("never_change");
			if(StringUtils.isTrue(neverChangeFlag)){
				
				neverChangeCacheNameSet.add(cacheName);
				
				loadKeyAndValueCache(codeCacheInfoMap);
			}
		}		
	}

	/**
	 * Builds the data query from the pool row. Example: key "t.id code", value "t.name label",
	 * extra_fields "a,b", where_clause "x=1" gives "select t.id code ,t.name label,a,b  from tbl
	 * where x=1".
	 */
	private void loadKeyAndValueCache(Map codeCacheInfoMap) {
		String cacheName = (String) codeCacheInfoMap.get("cache_name");
		String tableName = (String) codeCacheInfoMap.get("table_name");
		String keyField = (String) codeCacheInfoMap.get("key_field_name");
		String valueField = (String) codeCacheInfoMap.get("value_field_name");
		String extraFields = (String) codeCacheInfoMap.get("extra_fields");
		String whereClause = (String) codeCacheInfoMap.get("where_clause");
		whereClause=whereClause==null||whereClause.equals("")?"":" where "+whereClause;
		extraFields=extraFields==null||extraFields.trim().equals("")?"":","+extraFields;
		String cacheDataSql = "select " + keyField + " ," + valueField +extraFields+"  from "
				+ tableName + whereClause;

		if (log.isDebugEnabled()) {
			log.debug(cacheDataSql);
		}
		List cacheDataList = jdbcTemplate.queryForList(cacheDataSql);
		String[][] colDataArr = new String[2][cacheDataList.size()];
		Map[] extraFieldsMapArr=new Map[cacheDataList.size()];
		Map<String,String> rowDataMap = new HashMap<String, String>();
		
		// Result maps are keyed by column label, so a field written with an alias is read back by
		// the text after its last space: "t.id code" becomes "code".
		if (keyField.indexOf(" ") != -1) {
			keyField = keyField.substring(keyField.lastIndexOf(" ") + 1,
					keyField.length());
		}
		
		if (valueField.indexOf(" ") != -1) {
			valueField = valueField.substring(valueField.lastIndexOf(" ") + 1,
					valueField.length());
		}		
		
		
			
		for (int j = 0; j < cacheDataList.size(); j++) {

			Map colDataMap = (Map) cacheDataList.get(j);
			// Objects.toString with a null default keeps SQL NULL as null instead of the text
			// "null"; a null key is still accepted by the HashMap.
			String keyValue = Objects.toString(colDataMap.get(keyField), null);
			String valueValue = Objects.toString(colDataMap.get(valueField), null);
			
			colDataArr[0][j] = keyValue;
			colDataArr[1][j] = valueValue;
			extraFieldsMapArr[j] = colDataMap;
			
			rowDataMap.put(keyValue, valueValue);

		}

		// The three puts are separate, so a concurrent reader can briefly see the new column array
		// with the old row map or extra fields.
		colMap.put(cacheName, colDataArr);
		rowMap.put(cacheName, rowDataMap);
		extraFieldsCacheMap.put(cacheName, extraFieldsMapArr);
	}	
	
	/**
	 * The result array shares the row maps returned by the query; callers that change them change
	 * the cached data.
	 */
	public Map[] getExtraFieldsMapArrayFromCache(String cacheName){
		if(!neverChangeCacheNameSet.contains(cacheName)){
			loadKeyAndValueCache(cacheName);
		}
		return extraFieldsCacheMap.get(cacheName);
	}
	
	/**
	 * 根据缓存名称和缓存 key 得到 value 得方法
	 * 
	 * @param cacheName
	 * @param key
	 * @return
	 */
	public String getValue(String cacheName, String key) {
		
		// Nothing is loaded here, so the cache must already exist; for an unknown cache name
		// rowMap.get returns null and the call fails with a NullPointerException.
		String value = rowMap.get(cacheName).get(key);
		
		// A miss falls back: a null key gives "", a comma key maps each part, and any other key is
		// returned unchanged. Example: with 1->A and 9 missing, "1,9" gives "A,9".
		if(value==null){
			if(key==null)
				return "";
			else if(key.contains(",")){
				// String.split drops trailing empty parts, so "1," yields just "A".
				String[] subKey =  key.split(",");
				StringBuffer buf = new StringBuffer();
				for(int i=0;i<subKey.length;i++){
					String subValue = rowMap.get(cacheName).get(subKey[i]);
					if(subValue==null)
						buf.append(subKey[i]);
					else
						buf.append(subValue);
					
					if(i<subKey.length-1)
					buf.append(",");
				}
				return buf.toString();
			}
			else
				return key;
			
		}else
		
		return value;
	}

	/**
	 * 获取树节点的root node
	 * @param cacheName
	 * @return
	 */
	public TreeNode getRootTreeNodeFromCache(String cacheName) {
		if(!neverChangeCacheNameSet.contains(cacheName)){
			loadTreeNodeCache(cacheName);
		}
		return rootTreeNodeCacheMap.get(cacheName);
	}

	/**
	 * 获取树的 javascript 信息
	 * @param cacheName
	 * @return
	 */
	public TreeBodyJavascriptInfo getTreeBodyJavascriptInfoFromCache(String cacheName) {
		if(!neverChangeCacheNameSet.contains(cacheName)){
			loadTreeNodeCache(cacheName);
		}
		return treeBodyJsInfoCacheMap.get(cacheName);
	}
	
	
	/**
	 * 检测某一cacheName对应的表数据变化
	 * 
	 * @param cacheName
	 */
	public void forceLoadCacheIfNecessary(String cacheName) {
		if(!neverChangeCacheNameSet.contains(cacheName)){
			
			if(stableButMaybeChangeCacheVersionMap.containsKey(cacheName)){
				String checkSql =
					"select * from "+ frameworkTableNameSet.getPoolTableName() + " where  cache_name =? ";

			log.info("##############"+cacheName+"############");
			
				Map cacheBaseInfoMap = jdbcTemplate.queryForMap(checkSql,new Object[] { cacheName });
				
				Object cachedStamp = stableButMaybeChangeCacheVersionMap.get(cacheName);
				// Spring returns query rows as case-insensitive maps, so the upper-case key finds
				// the same column that init read as change_stamp.
				Object currentStamp = cacheBaseInfoMap.get("CHANGE_STAMP");
				// A missing cached stamp always forces a reload; otherwise the stamps are compared
				// with equals, so values of different types count as changed.
				if(cachedStamp==null||!cachedStamp.equals(currentStamp)){
					loadKeyAndValueCache(cacheBaseInfoMap);
					stableButMaybeChangeCacheVersionMap.put(cacheName, currentStamp);
				}
			}else{			
				loadKeyAndValueCache(cacheName);
			}
		}
	}
	
	public String[][] getKeyAndValueCol(String cacheName){
		if(!neverChangeCacheNameSet.contains(cacheName)){
			loadKeyAndValueCache(cacheName);
		}
		return colMap.get(cacheName);
	}
	

	/**
	 * 读取数据表，值与CODE_CACHE的一致，只是多了一个条件（联动）
	 * @param key时作为缓存池map里的key
	 * @param condition为联动条件，假如CODE_CACHE无联动条件，则条件为condition
	 * 如有，则condition为（whereClause+" and "+condition）
	 * @return
	 */
	public String[][] getKeyAndValueCol(String key,String condition) {
		
			String checkSql =
				"select * from "+ frameworkTableNameSet.getPoolTableName() + " where  cache_name =? ";

			Map cacheBaseInfoMap = jdbcTemplate.queryForMap(checkSql,new Object[] { key });
		String tableName = (String) cacheBaseInfoMap.get("table_name");
		String keyField = (String) cacheBaseInfoMap.get("key_field_name");
		String valueField = (String) cacheBaseInfoMap.get("value_field_name");
		String whereClause = (String) cacheBaseInfoMap.get("where_clause");
		whereClause=whereClause==null||whereClause.equals("")?condition:whereClause+" and "+condition;
		// Only when both where_clause and condition are empty or null is the WHERE left off; a
		// non-empty where_clause with a null condition produces "... and null".
		whereClause=whereClause==null||whereClause.equals("")?"":" where "+whereClause;
		String cacheDataSql = "select " + keyField + " ," + valueField +"  from "
				+ tableName + whereClause;

		log.info(cacheDataSql);
		List cacheDataList = jdbcTemplate.queryForList(cacheDataSql);
		String[][] colDataArr = new String[2][cacheDataList.size()];
		if (keyField.indexOf(" ") != -1) {
			keyField = keyField.substring(keyField.lastIndexOf(" ") + 1,
					keyField.length());
		}
		if (valueField.indexOf(" ") != -1) {
			valueField = valueField.substring(valueField.lastIndexOf(" ") + 1,
					valueField.length());
		}		
		
		for (int j = 0; j < cacheDataList.size(); j++) {

			Map colDataMap = (Map) cacheDataList.get(j);
			colDataArr[0][j] = Objects.toString(colDataMap.get(keyField), null);
			colDataArr[1][j] = Objects.toString(colDataMap.get(valueField), null);

		}


		// A new array on each call, never stored in colMap.
		return colDataArr;
	}
}
