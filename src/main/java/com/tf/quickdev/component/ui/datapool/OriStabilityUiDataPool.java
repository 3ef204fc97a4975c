/*
 * Caches dictionary data described by rows of the pool configuration table, in two kinds:
 * key/value lists built by querying each configured table, and trees built by a loader bean from
 * the Spring context together with their rendered tree-select script. initPool creates all maps
 * and loads every effective row flagged never_change, recording those cache names in
 * neverChangeCacheNameSet so the getters serve them from memory. Any other name is reread from the
 * database on every getter call. notifyRefresh reloads the caches whose table_name or
 * related_table_name contains a changed table's name, and reload does the same for one cache name.
 */
package com.tf.quickdev.component.ui.datapool;

import com.tf.common.util.lang.StringUtils;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 代码池,池子初始化时,仅仅只把明确标记为不反复变化，并且当前有效的数据加载到系统中
 * 同时提供重置方法,对程序中的变更进行响应。
 * 
 * 稳定变化数据池，通常用来缓存变化十分不频繁的数据，例如下拉选框的选项，树控件等
 * 当前包括两种类型，normal和tree,用来缓存kv型和树型的数据。
 * Warnning: 缓存表格的定义中的查询条件，不应该出现子表等业务属性，因为数据池不和业务紧密相关
 * 
 * 具备缓存数据变更能力：程序修改数据后通知刷新。
 * 
 * @see {@link RefreshStabilityUiDataPoolAdvice }
 * @see {@link RefreshDataPool }
 *
 */		
/**
 * 本地代码池系统是基于JAVA MAP实现的原型版本。
 *
 */
@Component
public class OriStabilityUiDataPool {
	
	private static final Log log = LogFactory.getLog(OriStabilityUiDataPool.class);

	/**
	 * Used only to look up tree loader beans by the id stored in tree_node_loader_bean_id.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Runs every configuration and data query in this class; setJdbcTemplate can replace the
	 * injected instance.
	 */
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private NamedParameterJdbcTemplate namedParaJdbcTemplate;
	
	/**
	 * Only logs; the maps stay null until initPool runs, so initPool must be called before the
	 * loaders and the single-argument getters.
	 */
	public OriStabilityUiDataPool() {
		if (log.isDebugEnabled()) {
			log.debug("Init StabilityUiDataPool !");
		}
	}
	/**
	 * 数据池配置表的表名
	 */
	private String poolTableName="data_pool";
	/**
	 * 存储不变动类型的缓存对象的名称
	 */
	private Set<String> neverChangeCacheNameSet;

	/**
	 * 数据池的存储对象
	 */
	private Map<String, String[][]> colMap;
	/**
	 * Per cache name, a lookup from key to value used by getValue; colMap holds the same data as
	 * two parallel arrays in query order, so when two rows share a key the later row wins here
	 * while colMap keeps both.
	 */
	private Map<String, Map<String, String>> rowMap;
	//KV型缓存中的，缓存记录的其余字段
	private Map<String, Map[]> extraFieldsCacheMap;
	//树型缓存中的，树根节点，不同的缓存名称对应不同的根节点
	private Map<String, TreeNode> rootTreeNodeCacheMap;
	//树型缓存中的，已经渲染好的树控件的前端代码
	private Map<String, TreeBodyJavascriptInfo> treeBodyJsInfoCacheMap;
	
	/**
	 * 设置数据池管理表的表名
	 * @param poolTableName
	 */
	public void setPoolTableName(String poolTableName) {
		// The name is concatenated into each later query; caches already loaded stay as they are
		// until they are reloaded.
		this.poolTableName=poolTableName;
	}
	/**
	 * 设置绑定的数据库资源
	 * @param jdbcTemplate
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	/**
	 * 数据池初始化，清除所有的缓存数据并重新加载
	 */
	public void initPool() {
		//请求线程同时读取和重新加载缓存
		extraFieldsCacheMap = Collections.synchronizedMap(new HashMap<String, Map[]>());
		// Fresh synchronized maps replace any previous ones, so calling initPool again drops every
		// cached entry, including names that were loaded on demand.
		treeBodyJsInfoCacheMap= Collections.synchronizedMap(new HashMap<String, TreeBodyJavascriptInfo>());
		rootTreeNodeCacheMap= Collections.synchronizedMap(new HashMap<String, TreeNode>());
		neverChangeCacheNameSet = Collections.synchronizedSet(new HashSet<String>());
		colMap = Collections.synchronizedMap(new HashMap<String, String[][]>());
		rowMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
		//查询KV型数据
		List keyAndValueCacheList= jdbcTemplate
				.queryForList("select *  from " + poolTableName +
						" where effective_flag='Y' and never_change='Y'  and (tree_node_loader_bean_id is null or tree_node_loader_bean_id='')");
		// The List loader still checks never_change on each row and records each loaded name as
		// never-changing.
		loadKeyAndValueCache(keyAndValueCacheList);
		//查询树型数据
		String selectStr="select *   from " + poolTableName +
				" where effective_flag='Y' and never_change='Y'  and tree_node_loader_bean_id is not null and tree_node_loader_bean_id!=''";
		// The two queries split rows by whether tree_node_loader_bean_id is blank, so a given row
		// is returned by only one of them.
		List treeNodeLoaderCacheList=jdbcTemplate
					.queryForList(selectStr);
		loadTreeNodeCache(treeNodeLoaderCacheList);
		if (log.isDebugEnabled()) {
			log.debug("Load cache data completed !");
		}
	}
	/**
	 * 重新载入所有的树型缓存对象到内存,此时这些缓存也满足不容易发生变化的数据的加载规则
	 * tree_node_loader_bean_id is not null and tree_node_loader_bean_id!='' and never_change='Y'
	 */
	public void loadTreeNodeCache(){
		// Reloads all never-changing trees; the key/value caches are left untouched.
		String selectStr="select *   from " + poolTableName +
				" where effective_flag='Y' and never_change='Y'  and tree_node_loader_bean_id is not null and tree_node_loader_bean_id!=''";
		List treeNodeLoaderCacheList=jdbcTemplate
					.queryForList(selectStr);
		loadTreeNodeCache(treeNodeLoaderCacheList);
	}
	/**
	 * 重新载入指定缓存名称的树型缓存对象到内存
	 * @param key
	 */
	public void loadTreeNodeCache(String key) {
		// Unlike the bulk loaders, this query ignores never_change and does not add the name to
		// neverChangeCacheNameSet, which is why the getters call it on every request for such
		// names; queryForMap throws unless exactly one row matches.
		String selectStr="select *   from " + poolTableName +
				" where cache_name=? and effective_flag='Y'  and tree_node_loader_bean_id is not null and tree_node_loader_bean_id!=''";
		Map treeNodeLoaderCacheMap=jdbcTemplate
					.queryForMap(selectStr, key);
			loadTreeNodeCache(treeNodeLoaderCacheMap);
	}
	/**
	 * 根据传入的树型缓存信息，加载指定的树型缓存对象到内存中
	 * @param treeNodeLoaderCacheList
	 */
	private void loadTreeNodeCache(List treeNodeLoaderCacheList){
		// Rows are loaded in query order; a row whose never_change flag StringUtils.isTrue rejects
		// is skipped and not recorded.
		for (int i=0;i<treeNodeLoaderCacheList.size();i++){
			Map treeNodeCacheInfoMap=(Map) treeNodeLoaderCacheList.get(i);
			String cacheName=(String) treeNodeCacheInfoMap.get("cache_name");
			String neverChangeFlag=(String) treeNodeCacheInfoMap
					.get("never_change");
			if (StringUtils.isTrue(neverChangeFlag)){
				//记录本次初始化过的缓存，方便后续查询时判断
				neverChangeCacheNameSet.add(cacheName);
				loadTreeNodeCache(treeNodeCacheInfoMap);
			}
		}
	}
	/**
	 * 将指定的树型缓存对象加载到内存中
	 * @param treeNodeCacheInfoMap
	 */
	private void loadTreeNodeCache(Map treeNodeCacheInfoMap){
		String cacheName=(String) treeNodeCacheInfoMap.get("cache_name");
		String loaderBeanId=(String) treeNodeCacheInfoMap.get("tree_node_loader_bean_id");
		String rootTreeNodeId=(String) treeNodeCacheInfoMap
						.get("root_tree_node_id");
		String rootTreeNodeName=(String) treeNodeCacheInfoMap
						.get("root_tree_node_name");
		// The bean id comes from the row, so each tree cache can use its own TreeNodeLoader;
		// getBean fails if no bean has that id.
		TreeNodeLoader treeNodeLoader=(TreeNodeLoader) applicationContext
				.getBean(loaderBeanId);
		// The loader receives a root built from the configured id and name, and the node it
		// returns is what gets cached and rendered.
		TreeNode rootTreeNode=treeNodeLoader.load(new TreeNode(rootTreeNodeId,
						rootTreeNodeName));
		TreeBodyJavascriptInfo treeBodyJavascriptInfo=TreeNode2TreeSelectJavascript
					.createTreeBodyJSInfo(rootTreeNode);
		// Both entries are replaced under the same cache name, so a reload overwrites the previous
		// tree and its script.
		rootTreeNodeCacheMap.put(cacheName, rootTreeNode);
		treeBodyJsInfoCacheMap.put(cacheName, treeBodyJavascriptInfo);
	}

	/**
	 * 当其他程序修改了这些表，需要告诉缓存框架更新缓存时，调用该方法
	 * 
	 * @see {@link RefreshStabilityUiDataPoolAdvice}
	 * @param tableNameCommaStr
	 *            由逗号分割的表格名称，缓存配置的table_name或related_table_name至少包含这些表格名称的其中之一时才会刷新
	 */
	public void notifyRefresh(String tableNameCommaStr) {
		// For example sys_user, sys_role gives the two patterns %sys_user% and %sys_role%, each
		// matched against both table columns; a pool row matching both patterns is reloaded twice.
		String[] tableNameArr=tableNameCommaStr.split(",");
		for (int i=0;i<tableNameArr.length;i++) {
			// The trim allows spaces after commas; the surrounding % signs also match longer
			// names, so user matches sys_user.
			String tableNamePattern = "%" + tableNameArr[i].trim() + "%";
			String selectStr="select * from  " + poolTableName +
							" where (related_table_name like ?"
							+ " or table_name like ?) and never_change='Y' "
							+ "and  effective_flag='Y' ";
			List cacheList = jdbcTemplate.queryForList(selectStr, tableNamePattern, tableNamePattern);
			for (int j=0;j<cacheList.size();j++){
				Map cacheInfoMap = (Map) cacheList.get(j);
				String treeNodeLoaderBeanId=(String) cacheInfoMap
								.get("tree_node_loader_bean_id");
				String cacheName= (String) cacheInfoMap.get("cache_name");
				// A non-blank loader bean id marks a tree cache, and anything else is reloaded as
				// key/value; neverChangeCacheNameSet is not changed here.
				if (treeNodeLoaderBeanId != null
					&& !treeNodeLoaderBeanId.trim().equals("")) {
					log.debug("Aspect triggering TreeNode cache <<" + cacheName
						+ ">> Reload !");
					loadTreeNodeCache(cacheInfoMap);
				} else {
					log.debug("Aspect triggering KeyAndValue cache <<"
						+ cacheName + ">> Reload !");
					loadKeyAndValueCache(cacheInfoMap);
				}
			}
		}
	}
	
	/**
	 * 重新载入缓存
	 * @param cacheName 需要重新载入的缓存名称
	 */
	public void reload(String cacheName) {
		//查询KV型数据
		List keyAndValueCacheList=jdbcTemplate
			.queryForList("select *, DATE_FORMAT(change_stamp,"
				+ "'%Y-%m-%d %T') data_stamp  from " + poolTableName
					+ " where cache_name=?"
					+ " AND effective_flag='Y' and never_change='Y'"
					+ "  and (tree_node_loader_bean_id is null or"
					+ " tree_node_loader_bean_id='')", cacheName);
		// Only effective rows with never_change Y match, so a cache without that flag is not
		// reloaded by this method.
		loadKeyAndValueCache(keyAndValueCacheList);
		//查询树型数据
		String selectStr="select *, DATE_FORMAT(change_stamp,'%Y-%m-%d %T')"
				+" data_stamp   from " + poolTableName +
				" where  cache_name=?"
				+" AND  effective_flag='Y' and never_change='Y'"
				+" and tree_node_loader_bean_id is not null and"
				+" tree_node_loader_bean_id!=''";
		List treeNodeLoaderCacheList=jdbcTemplate
						.queryForList(selectStr, cacheName);
		loadTreeNodeCache(treeNodeLoaderCacheList);
		log.info("Load "+cacheName+" into memory cache completed !");
	}

	/**
	 * 重新载入所有的KV类型的缓存对象到内存,此时这些缓存也满足tree_node_loader_bean_id=null or tree_node_loader_bean_id=''
	 */
	public void loadKeyAnnValueCache() {
		//查询KV型数据
		List keyAndValueCacheList=jdbcTemplate
			.queryForList("select *, DATE_FORMAT(change_stamp,"
				+ "'%Y-%m-%d %T') data_stamp  from " + poolTableName
					+ " where effective_flag='Y' and"
					+ " (tree_node_loader_bean_id is null"
					+ " or tree_node_loader_bean_id='')");
		// Unlike initPool, this query has no never_change filter, but the List loader still skips
		// rows whose never_change is not true.
		loadKeyAndValueCache(keyAndValueCacheList);
	}
	/**
	 * 
	 * 重新载入指定缓存名称的KV缓存对象到内存
	 * @param cacheName
	 */
	private void loadKeyAndValueCache(String cacheName) {
		// No effective_flag or never_change filter applies and the name is not recorded, so this
		// runs again on each getter call for on-demand caches; queryForMap throws unless exactly
		// one row matches.
		String checkSql="select * from "+poolTableName+" where  cache_name =? ";
		Map cacheBaseInfoMap=jdbcTemplate
					.queryForMap(checkSql,new Object[]{cacheName});
		loadKeyAndValueCache(cacheBaseInfoMap);
	}
	
	
	/**
	 * 根据传入的KV缓存信息，加载指定的KV缓存对象到内存中
	 * @param codeCacheList
	 */
	private void loadKeyAndValueCache(List codeCacheList) {
		for (int i = 0; i < codeCacheList.size(); i++) {
			Map codeCacheInfoMap = (Map) codeCacheList.get(i);
			String cacheName=(String) codeCacheInfoMap.get("cache_name");
			String neverChangeFlag=(String) codeCacheInfoMap
					.get("never_change");
			if (StringUtils.isTrue(neverChangeFlag)){
				//记录本次初始化过的缓存，方便后续查询时判断
				neverChangeCacheNameSet.add(cacheName);
				loadKeyAndValueCache(codeCacheInfoMap);
			}	
		}
	}
	/**
	 * 将指定的KV型缓存对象加载到内存中
	 * @param codeCacheInfoMap
	 */
	private void loadKeyAndValueCache(Map codeCacheInfoMap) {
		String cacheName=(String) codeCacheInfoMap.get("cache_name");
		String tableName = (String) codeCacheInfoMap.get("table_name");
		String keyField = (String) codeCacheInfoMap.get("key_field_name");
		String valueField = (String) codeCacheInfoMap.get("value_field_name");
		String extraFields= (String) codeCacheInfoMap.get("extra_fields");
		String whereClause= (String) codeCacheInfoMap.get("where_clause");
		// A blank where_clause adds nothing, otherwise it is prefixed with where; a non-blank
		// extra_fields gets a leading comma.
		whereClause=(whereClause==null||whereClause.equals(""))?
									"":" where "+whereClause;
		extraFields=(extraFields==null||extraFields.trim().equals(""))?
													"":","+extraFields;
		// Example: key code, value name, extra_fields sort, table t_dict and where_clause type='A'
		// give select code ,name,sort  from t_dict where type='A'.
		String cacheDataSql="select "
				+ keyField + " ," + valueField+extraFields
				+ "  from " + tableName+whereClause;
		if (log.isDebugEnabled()) {
			log.debug(cacheDataSql);
		}
		List cacheDataList = jdbcTemplate.queryForList(cacheDataSql);
		// Row 0 holds keys and row 1 values, index j being the j-th result row; an empty result
		// gives two zero-length arrays rather than null.
		String[][] colDataArr = new String[2][cacheDataList.size()];
		Map[] extraFieldsMapArr=new Map[cacheDataList.size()];
		Map<String, String> rowDataMap = new HashMap<String, String>();
		for (int j = 0; j < cacheDataList.size(); j++) {
			Map colDataMap = (Map) cacheDataList.get(j);
			// Objects.toString keeps a null column null instead of turning it into the text null.
			String keyValue = Objects.toString(colDataMap.get(keyField), null);
			String valueValue = Objects.toString(colDataMap.get(valueField), null);
			colDataArr[0][j] = keyValue;
			colDataArr[1][j] = valueValue;
			// The whole row map is kept, so each entry also contains the key and value columns,
			// not only the extra fields.
			extraFieldsMapArr[j]=colDataMap;
			rowDataMap.put(keyValue, valueValue);
		}
		// The arrays and the map are fully built before being put, each replacing any earlier
		// entry for this cache name.
		colMap.put(cacheName, colDataArr);
		rowMap.put(cacheName, rowDataMap);
		extraFieldsCacheMap.put(cacheName, extraFieldsMapArr);
	}
	
	/**
	 * 获取缓存表中的其余字段集合
	 * @param cacheName
	 */
	public Map[] getExtraFieldsMapArrayFromCache(String cacheName) {
		//根据前次缓存判断，如果缓存并不是从未改变的内容，每次都重新读取一遍
		if (!neverChangeCacheNameSet.contains(cacheName)) {
			// On-demand caches are reread from the database before every read; names loaded by
			// initPool are served from memory.
			loadKeyAndValueCache(cacheName);
		}
		return extraFieldsCacheMap.get(cacheName);		
	}
	
	/**
	 * 从缓存池中获取对应的中文值
	 * @param key 以逗号分割的多个key，分别取它们的值输入到buffer中
	 * PS:如果使用key或key列表查询不到结果，就以传入的key值作为值返回
	 */
	public String getValue(String cacheName, String key) {
		//根据前次缓存判断，如果缓存并不是从未改变的内容，每次都重新读取一遍
		if (!neverChangeCacheNameSet.contains(cacheName)) {
			loadKeyAndValueCache(cacheName);
		}
		// The whole key is tried first, so a stored key that itself contains a comma still matches
		// directly.
		String value = rowMap.get(cacheName).get(key);
		if (value==null) {
			// A null key that is not in the map gives an empty string instead of null.
			if (key==null) return "";
			if (key.contains(",")) {
				 // Parts are not trimmed, and split drops trailing empty parts: with 1=Male and
				 // 2=Female, key 1,3 gives Male,3 and key 1,2, gives Male,Female.
				 String[] subKey=key.split(",");
				 StringBuffer buf=new StringBuffer();
			    for (int i=0;i<subKey.length;i++) {
				    String subValue=rowMap.get(cacheName).get(subKey[i]);
				    if (subValue==null) {
				      buf.append(subKey[i]);
			      } else {
				      buf.append(subValue);
			      }
				   if (i<subKey.length-1) buf.append(",");
			    }
				return buf.toString();
			} else {
				// An unknown single key is returned as its own display value.
				return key;
			}
		}
		return value;
	}
	
	/**
	 * 从缓存池中获取树型对象
	 */
	public TreeNode getRootTreeNodeFromCache(String cacheName) {
		//根据前次缓存判断，如果缓存并不是从未改变的内容，每次都重新读取一遍
		if (!neverChangeCacheNameSet.contains(cacheName)) {
			// On this path the tree is rebuilt through its loader bean and re-rendered on every
			// call.
			loadTreeNodeCache(cacheName);
		}
		return rootTreeNodeCacheMap.get(cacheName);
	}
	
	/**
	 * 从缓存池中获取树型控件的js前端代码
	 */
	public TreeBodyJavascriptInfo getTreeBodyJavascriptInfoFromCache(String cacheName) {
		//根据前次缓存判断，如果缓存并不是从未改变的内容，每次都重新读取一遍
		if (!neverChangeCacheNameSet.contains(cacheName)) {
			loadTreeNodeCache(cacheName);
		}
		return treeBodyJsInfoCacheMap.get(cacheName);
	}
	
	/**
	 * 按照指定的缓存名称，获取KV型缓存对象在内存中的存在形式
	 */
	public String[][] getKeyAndValueCol(String cacheName) {
		/**
		 * 根据前次缓存判断，如果缓存并不是从未改变的内容，
		 * 每次都重新读取一遍
		 */
		if (!neverChangeCacheNameSet.contains(cacheName)) {
			// For a never-changing cache, the stored array itself is returned, so a caller's
			// changes to it show up in later reads.
			loadKeyAndValueCache(cacheName);
		}
		return colMap.get(cacheName);
	}

	/**
	 * 	扩展定义的取kv方法，当不使用已经定义的name=key的缓存对象，而是希望
	 * 根据自己的实际环境自行定制查询条件时，可调用key设置查询对对象的key
	 * 配置表中的where条件为空时才使用传入的condition，若不设置，仅仅传入''空字符串即可
	 * @param key ：缓存对象的别名，使用范围全局（不可与系统已有的key冲突）
	 * @param condition
	 */
	public String[][] getKeyAndValueCol(String key, String condition) {
		// Nothing here is cached or recorded: the pool row is read and its table queried on every
		// call, and extra_fields is ignored.
		String[][] colDataArr = null;
		String checkSql = "select * from " + poolTableName
				+ " where  cache_name =? ";
		// queryForMap throws unless exactly one pool row has this cache name; no effective_flag
		// filter applies.
		Map cacheBaseInfoMap = jdbcTemplate.queryForMap(checkSql,
				new Object[] { key });
		String tableName = (String) cacheBaseInfoMap.get("table_name");
		String keyField = (String) cacheBaseInfoMap.get("key_field_name");
		String valueField = (String) cacheBaseInfoMap.get("value_field_name");
		String whereClause = (String) cacheBaseInfoMap.get("where_clause");
		// The configured where_clause wins and condition is used only when it is null or empty; an
		// empty where_clause with condition status=1 gives where status=1, and both empty give no
		// where clause.
		whereClause = (whereClause==null || whereClause.equals(""))?condition:whereClause;
		whereClause = (whereClause==null || whereClause.equals(""))?
									"":" where "+whereClause;
		String cacheDataSql = "select " + keyField + " ," + valueField + "  from "
				+ tableName + whereClause;
		List cacheDataList = jdbcTemplate.queryForList(cacheDataSql);
		colDataArr = new String[2][cacheDataList.size()];
		for (int j = 0; j < cacheDataList.size(); j++) {
			Map colDataMap = (Map) cacheDataList.get(j);
			String keyValue = Objects.toString(colDataMap.get(keyField), null);
			String valueValue = Objects.toString(colDataMap.get(valueField), null);
			colDataArr[0][j] = keyValue;
			colDataArr[1][j] = valueValue;
		}
		return colDataArr;
	}
}
