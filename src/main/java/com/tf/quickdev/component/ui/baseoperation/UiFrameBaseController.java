/*
 * Serves the browser's dropdown and dictionary data and SQL-option search lists. Dictionary
 * endpoints compare version stamps from dictManagerInterface with what the client holds. They read
 * definitions from FW_STABILITY_DATA_POOL and build a key/value select from each definition's
 * stored table, key, value and where columns. SQL-option endpoints first load one valid option row
 * by name from the table that frameworkTableNameSet names. They then either return its display
 * settings or append Condition-built clauses and ORDER_BY to its SQL and run it through
 * DBUtils.search. getSqlOptDict reuses searchSqlOption and pivots its rows into a two-row
 * key/value array.
 */
package com.tf.quickdev.component.ui.baseoperation;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.db.DBUtils;
import com.tf.quickdev.component.ui.datapool.DictManagerInterface;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.ext.spring.jdbc.Condition;
import com.tf.quickdev.ext.spring.jdbc.ConditionDef;
import com.tf.quickdev.mvc.Data;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.mvc.anno.Urls;
import com.tf.quickdev.mvc.anno.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@Controller
public class UiFrameBaseController {
    private static final Log log = LogFactory.getLog(UiFrameBaseController.class);
	/**
	 * Used for plain SQL and positional ? parameters, while namedParaJdbcTemplate binds :name
	 * parameters, including list expansion for IN clauses.
	 */
	@Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private NamedParameterJdbcTemplate namedParaJdbcTemplate;
    /**
     * Supplies the two-row key/value arrays behind the pool endpoints, looked up by cache name.
     */
    @Autowired
    private StabilityUiDataPool stabilityUiDataPool;
    /**
     * Provides the name of the SQL-option table, which is concatenated into each option lookup
     * query.
     */
    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;

    @Resource
    private DictManagerInterface dictManagerInterface;

    /**
     * Lets the injected dictionary manager be replaced, which is the only way the version lookups
     * can be redirected.
     */
    public void setDictManagerInterface(DictManagerInterface dictManagerInterface) {
		this.dictManagerInterface = dictManagerInterface;
	}

	/**
     * 检测数据字典时间戳是否需要更新
     * @return
     */
    @Url("CheckCacheDict.ajax")
    @Ajax
    public Data searchCommonData(final String cacheMainVersion){
    	// cacheMainVersion must be non-null because equals is called on it; a null server version
    	// with a non-null client version counts as changed.
    	String serverVersion = dictManagerInterface.getMaxStampVersion();
    	Boolean shouldUpdate = false;
    	// Any difference flags an update, not only an older client value; for example, client "5"
    	// and server "6" give true, and equal strings give false.
    	if (!cacheMainVersion.equals(serverVersion)){
    		shouldUpdate = true;
    	}
        Data data = new Data();
        data.add("shouldUpdate", shouldUpdate);
        return data;
    }

    @Url("UpdateChangedDict.ajax")
    @Ajax
    public Data getChangedStorage(final Map paramMap){
    	// This list is narrowed in place below, so whatever remains is exactly the set of
    	// dictionaries to reload.
    	List<String> allStabilityCacheList = dictManagerInterface.getAllDictName();
    	Map allStabilityVersionMap = dictManagerInterface.getAllDictName2StampVersionMap();//存储的是需要刷新的稳定数据名跟变动时间戳的map
    	// paramMap maps cache name to the client's stamp. For example, server {A:5, B:7} and
    	// client {A:"5", B:"6"} drop A and keep B. Names the server does not know are ignored.
    	for (Object dataKey : paramMap.keySet()){//依前台数据取差集,把不需要读取的key从allStabilityCacheList中去除。
    		if (allStabilityVersionMap.get(dataKey) != null && allStabilityVersionMap.get(dataKey).toString().equals(paramMap.get(dataKey))){
    			allStabilityCacheList.remove(dataKey);
    		}
    	}
    	// When nothing differs, the client still gets the current maximum stamp so it can store it
    	// and stop asking.
    	if(allStabilityCacheList.size()<=0){
        	String msg = "前台下拉版本与内存或redis定义的时间版本不一致触发下拉更新，但后台没有需要更新的下拉数据！！！";
        	if (log.isInfoEnabled()) {
        		log.info(msg);
            }
        	String serverVersion = dictManagerInterface.getMaxStampVersion();//当前最大变动时间戳
        	return new Data("isOk", false, "msg", msg, "version", serverVersion);
    	}else{
    		// The named list parameter expands into the IN list, so one query fetches every
    		// remaining definition.
    		String changedStorageListSql = "select CACHE_NAME, CHANGE_STAMP,TABLE_NAME,KEY_FIELD_NAME,VALUE_FIELD_NAME,WHERE_CLAUSE from FW_STABILITY_DATA_POOL where cache_name in (:allStabilityCacheList) ";
        	Map<String,Object> parm = new HashMap<String,Object>();
        	parm.put("allStabilityCacheList", allStabilityCacheList);
        	List<Map<String,Object>> changedStorageList = namedParaJdbcTemplate.queryForList(changedStorageListSql, parm);
        	String searchSql = "";
        	List sendback = new ArrayList();
        	for(int t=0;t<changedStorageList.size();t++){
        		Map changeDetailMap = new HashMap();
        		List<Map<String,Object>> changeDetailList = new ArrayList<Map<String,Object>>();
        		// Aliases the configured columns to key and value. For example, KEY_FIELD_NAME
        		// code, VALUE_FIELD_NAME label and TABLE_NAME t_x give "select code 'key',label
        		// 'value' from t_x". The stored values are concatenated as they are.
        		searchSql = "select " + changedStorageList.get(t).get("KEY_FIELD_NAME") + " 'key'," +changedStorageList.get(t).get("VALUE_FIELD_NAME")+ " 'value' from " +changedStorageList.get(t).get("TABLE_NAME");
        		// A null or blank WHERE_CLAUSE adds no where keyword, so the whole table is read.
        		if(changedStorageList.get(t).get("WHERE_CLAUSE")!=null && !changedStorageList.get(t).get("WHERE_CLAUSE").toString().trim().equals("")){
            		searchSql += " where "+changedStorageList.get(t).get("WHERE_CLAUSE");
            	}
            	if (log.isInfoEnabled()) {
                    log.info(searchSql);
                }
            	// Runs one query per changed dictionary; each row comes back as a map with key and
            	// value entries.
            	changeDetailList = jdbcTemplate.queryForList(searchSql);
            	// toString here requires CACHE_NAME and CHANGE_STAMP to be non-null in every
            	// returned definition row.
            	changeDetailMap.put("cacheName", changedStorageList.get(t).get("CACHE_NAME").toString());
            	changeDetailMap.put("version", changedStorageList.get(t).get("CHANGE_STAMP").toString());
            	changeDetailMap.put("value", changeDetailList);
            	sendback.add(changeDetailMap);
        	}
            Data data = new Data();
            data.add("isOk", true);
            data.add("dicData", sendback);
        	
        	return data;
    	}
    }
    @Url("GetUnstableDict.ajax")
    @Ajax
    public List getUnstableDict(final String dictName, final HttpServletRequest request){
    	// Loads a single dictionary definition by name on demand, without checking any version
    	// stamp.
    	String unstableCacheSql = "select CACHE_NAME, CHANGE_STAMP,TABLE_NAME,KEY_FIELD_NAME,VALUE_FIELD_NAME,WHERE_CLAUSE from FW_STABILITY_DATA_POOL where cache_name = :dictName ";
    	Map<String,Object> parm = new HashMap<String,Object>();
    	parm.put("dictName", dictName);
    	List<Map<String,Object>> cacheList = namedParaJdbcTemplate.queryForList(unstableCacheSql, parm);
    	// A matching definition row must exist, since get(0) on an empty result throws
    	// IndexOutOfBoundsException.
    	String searchSql = "select " + cacheList.get(0).get("KEY_FIELD_NAME") + " 'key'," +cacheList.get(0).get("VALUE_FIELD_NAME")+ " 'value' from " +cacheList.get(0).get("TABLE_NAME");
    	String whereStr = (String) cacheList.get(0).get("WHERE_CLAUSE");
    	if(whereStr!=null && !whereStr.trim().equals("")){
    		searchSql = searchSql + " where " + whereStr;
    		// A colon marks named parameters in the where clause. Their values come from request
    		// parameters first and then from session attributes, so a session attribute overwrites
    		// a request parameter with the same name.
    		if(whereStr.contains(":")){//包含冒号的sql语句，要拿对应参数去查sql
    			HttpSession session =  request.getSession();
    			Enumeration e = session.getAttributeNames();
    			Map sessionParamMap = new HashMap();
    			for (Object paramName : request.getParameterMap().keySet()) {
    				// getParameter yields only the first value of a multi-valued parameter.
    				sessionParamMap.put(paramName, request.getParameter((String) paramName));
    			}
    			while(e.hasMoreElements()){
    				String key = (String)e.nextElement();
    				sessionParamMap.put(key, session.getAttribute(key));
    			}
    			List optionList = namedParaJdbcTemplate.queryForList(searchSql,sessionParamMap);
	    		return optionList;
    		}
    	}
    	// Reached when the where clause is absent or has no colon, so the statement needs no
    	// bindings.
    	return jdbcTemplate.queryForList(searchSql);
    }
    /**
     * 取出含有配置的sql参数，便于填充页面时对ui控件的初始化准备
     * 
     * @param sqlOptName
     * @return
     */
    @Url("GetSqlOptionInfo.ajax")
    @Ajax
    public Data getSqlOptionInfo(final String sqlOptName, final Map sqlParaMap) {
        // queryForMap needs exactly one valid row for the name or Spring throws. Its
        // case-insensitive map lets both paging_flag and SEARCH_OPTION be read.
        Map sqlOptMap = jdbcTemplate.queryForMap("select * from " + frameworkTableNameSet.getSqlOptTableName() + " where name=?"
                + " and valid_flag='Y'", sqlOptName);
        String pagingFlag = (String) sqlOptMap.get("paging_flag");
        String cName = (String) sqlOptMap.get("c_name");
        String name = (String) sqlOptMap.get("name");
        String perPageRowNum = StringUtils.null2Str(sqlOptMap.get("per_page_row_num"));
        String searchable = StringUtils.null2Str(sqlOptMap.get("searchable"));
        String templateJsVar = StringUtils.null2Str(sqlOptMap.get("SEARCH_OPTION"));
        String grideColumns = StringUtils.null2Str(sqlOptMap.get("GRID_COLUMNS"));
        Data data = new Data();
        data.add("perPageRowNum", perPageRowNum);
        data.add("pagingFlag", pagingFlag);
        data.add("cName", cName);
        data.add("name", name);
        data.add("searchable", searchable);
        // Wraps searchOption in single quotes and prefixes the grid columns with an assignment, so
        // the page can emit both directly as script text.
        data.add("searchOption", "'" + templateJsVar + "'");
        data.add("grideColumns", "gridColumns =" + grideColumns);
        return data;
    }

    /**
     * sql选项搜索列表,下拉搜索框专用
     * 
     * @param sqlOptName
     * @return
     */
    @Url("SearchSqlOption.ajax")
    @Ajax
    public List searchSqlOption(final String sqlOptName, final Map sqlParaMap) {
        Map sqlOptMap = jdbcTemplate.queryForMap("select * from " + frameworkTableNameSet.getSqlOptTableName() + " where name=?"
                + " and valid_flag='Y'", sqlOptName);
        String sqlStr = (String) sqlOptMap.get("sql");
        String optionalConditionExpression = StringUtils.null2Str(sqlOptMap.get("optional_condition_expression"));
        String optionalConditionType = StringUtils.null2Str(sqlOptMap.get("optional_condition_type"));
        // Each comma-separated expression becomes one optional condition; a blank setting yields
        // none.
        String[] expressionArr = null;
        if (optionalConditionExpression.trim().equals("")) {
            expressionArr = new String[0];
        } else {
            expressionArr = optionalConditionExpression.split(",");
        }
        // Lists parameter names whose comma-joined values must be bound as lists for IN clauses.
        String inClauseSqlPara = StringUtils.null2Str(sqlOptMap.get("in_clause_sql_para")).trim();
        String[] inClauseSqlParaArr = null;
        if (inClauseSqlPara.equals("")) {
            inClauseSqlParaArr = new String[0];
        } else {
            inClauseSqlParaArr = inClauseSqlPara.split(",");
        }
        // 把in中的参数转换为列表
        for (int i = 0; i < inClauseSqlParaArr.length; i++) {
            // The value must be a String; for example, ids="1,2,3" is replaced in the caller's map
            // by the list [1, 2, 3].
            String currInParaValueCommaStr = (String) sqlParaMap.get(inClauseSqlParaArr[i]);
            if (currInParaValueCommaStr != null && !currInParaValueCommaStr.equals("")) {
                sqlParaMap.put(inClauseSqlParaArr[i], Arrays.asList(currInParaValueCommaStr.split(",")));
            }
        }
        // Types pair with expressions by position. For example, types ",java.lang.Integer" give
        // the first expression no type and the second Integer. Missing trailing types also mean no
        // type.
        String[] typeArr = optionalConditionType.split(",");
        Object[][] conditionArr = new Object[expressionArr.length][];
        try {
            for (int i = 0; i < expressionArr.length; i++) {
                if (typeArr.length <= i || typeArr[i].trim().equals("")) {
                    conditionArr[i] = new Object[] { expressionArr[i] };
                } else {
                    conditionArr[i] = new Object[] { expressionArr[i], Class.forName(typeArr[i].trim()) };
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        ConditionDef conditionDef = new ConditionDef(conditionArr);
        Condition condition = new Condition(conditionDef, sqlParaMap);
        String selectStr = "";
        // Checks for " where " with spaces, case-insensitively, to choose between a clause that
        // opens with where and one joined to the existing where.
        if (sqlStr.toLowerCase().indexOf(" where ") == -1) {
            selectStr = sqlStr + condition.getConditionClauseWithWhere();
        } else {
            selectStr = sqlStr + condition.getConditionClauseWithStartRelateOperatorIfNeeded();
        }
        // The order by is appended after the conditions so it stays the final clause.
        String orderByFieldName = StringUtils.null2Str(sqlOptMap.get("ORDER_BY")).trim();
        if (orderByFieldName != null && !orderByFieldName.equals("")) {
            selectStr = selectStr + " order by " + orderByFieldName;
        }
        // Binds sqlParaMap, including the converted IN lists, to the composed statement.
        return DBUtils.search(namedParaJdbcTemplate, selectStr, sqlParaMap);
    }

    /**
     * sql选项搜索列表,下拉搜索框专用
     * 
     * @param sqlOptName
     * @return
     */
    @Url("SearchSqlOptionInLS.ajax")
    @Ajax
    public List searchSqlOptionInLS(final String sqlOptName, final Map sqlParaMap) {
        // Follows the same steps as searchSqlOption under a separate URL. Changes to one do not
        // reach the other.
        Map sqlOptMap = jdbcTemplate.queryForMap("select * from " + frameworkTableNameSet.getSqlOptTableName() + " where name=?"
                + " and valid_flag='Y'", sqlOptName);
        String sqlStr = (String) sqlOptMap.get("sql");
        String optionalConditionExpression = StringUtils.null2Str(sqlOptMap.get("optional_condition_expression"));
        String optionalConditionType = StringUtils.null2Str(sqlOptMap.get("optional_condition_type"));
        String[] expressionArr = null;
        if (optionalConditionExpression.trim().equals("")) {
            expressionArr = new String[0];
        } else {
            expressionArr = optionalConditionExpression.split(",");
        }
        String inClauseSqlPara = StringUtils.null2Str(sqlOptMap.get("in_clause_sql_para")).trim();
        String[] inClauseSqlParaArr = null;
        if (inClauseSqlPara.equals("")) {
            inClauseSqlParaArr = new String[0];
        } else {
            inClauseSqlParaArr = inClauseSqlPara.split(",");
        }
        // 把in中的参数转换为列表
        for (int i = 0; i < inClauseSqlParaArr.length; i++) {
            String currInParaValueCommaStr = (String) sqlParaMap.get(inClauseSqlParaArr[i]);
            if (currInParaValueCommaStr != null && !currInParaValueCommaStr.equals("")) {
                sqlParaMap.put(inClauseSqlParaArr[i], Arrays.asList(currInParaValueCommaStr.split(",")));
            }
        }
        String[] typeArr = optionalConditionType.split(",");
        Object[][] conditionArr = new Object[expressionArr.length][];
        try {
            for (int i = 0; i < expressionArr.length; i++) {
                if (typeArr.length <= i || typeArr[i].trim().equals("")) {
                    conditionArr[i] = new Object[] { expressionArr[i] };
                } else {
                    conditionArr[i] = new Object[] { expressionArr[i], Class.forName(typeArr[i].trim()) };
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        ConditionDef conditionDef = new ConditionDef(conditionArr);
        Condition condition = new Condition(conditionDef, sqlParaMap);
        String selectStr = "";
        if (sqlStr.toLowerCase().indexOf(" where ") == -1) {
            selectStr = sqlStr + condition.getConditionClauseWithWhere();
        } else {
            selectStr = sqlStr + condition.getConditionClauseWithStartRelateOperatorIfNeeded();
        }
        String orderByFieldName = StringUtils.null2Str(sqlOptMap.get("ORDER_BY")).trim();
        if (orderByFieldName != null && !orderByFieldName.equals("")) {
            selectStr = selectStr + " order by " + orderByFieldName;
        }
        return DBUtils.search(namedParaJdbcTemplate, selectStr, sqlParaMap);
    }

    /**
     * sql选项列表选择下拉搜索框
     * 
     * @param sqlOptName
     * @return
     */
    @Url("SqlOptionChoice.do")
    @View("|common/DispSqlOptionList")
    public Data getSqlOptionList(final String sqlOptName, final Map sqlParaMap) {
        // Returns this option's display settings for the list view. It sends template_js_var
        // unquoted, where getSqlOptionInfo sends quoted SEARCH_OPTION.
        Map sqlOptMap = jdbcTemplate.queryForMap("select * from " + frameworkTableNameSet.getSqlOptTableName() + " where name=?"
                + " and valid_flag='Y'", sqlOptName);
        String pagingFlag = (String) sqlOptMap.get("paging_flag");
        String cName = (String) sqlOptMap.get("c_name");
        String name = (String) sqlOptMap.get("name");
        String perPageRowNum = StringUtils.null2Str(sqlOptMap.get("per_page_row_num"));
        String searchable = StringUtils.null2Str(sqlOptMap.get("searchable"));
        String templateJsVar = StringUtils.null2Str(sqlOptMap.get("template_js_var"));
        Data data = new Data();
        data.add("perPageRowNum", perPageRowNum);
        data.add("pagingFlag", pagingFlag);
        data.add("cName", cName);
        data.add("name", name);
        data.add("searchable", searchable);
        data.add("templateJsVar", templateJsVar);
        return data;
    }

    /**
     * pool选项列表选择下拉搜索框
     * 
     * @param cacheName
     * @return
     */
    @Url("PoolOptionChoice.do")
    @View("|common/DispPoolOptionList")
    public Data getPoolOptionList(final String cacheName) {
        // Hands the pool's key/value array to the list view as optionArr.
        String[][] dataArr = stabilityUiDataPool.getKeyAndValueCol(cacheName);
        Data data = new Data();
        data.add("optionArr", dataArr);
        return data;
    }

    /**
     * 取得下拉数组，第一行为键，第二行为值
     * 
     * @param sqlOptName
     * @param keyField
     * @param nameField
     * @param paraMap
     * @return
     */
    @Url("GetSqlOptDict.ajax")
    @Ajax
    public Data getSqlOptDict(final String sqlOptName, final String keyField, final String nameField, final Map paraMap) {
        // Reuses the full option search, so IN parameters in paraMap are converted to lists in
        // place here too.
        List list = searchSqlOption(sqlOptName, paraMap);
        // Row 0 holds keys and row 1 holds names. For example, rows {id:1,n:x} and {id:2,n:y} give
        // [[1,2],[x,y]].
        String[][] colDataArr = new String[2][list.size()];
        for (int j = 0; j < list.size(); j++) {
            Map colDataMap = (Map) list.get(j);
            // The null default keeps a missing or null column as null rather than the text "null".
            String keyValue = Objects.toString(colDataMap.get(keyField), null);
            String valueValue = Objects.toString(colDataMap.get(nameField), null);
            colDataArr[0][j] = keyValue;
            colDataArr[1][j] = valueValue;
        }
        Data data = new Data();
        data.add("dictData", colDataArr);
        return data;
    }

    /**
     * 取得下拉数组
     * 
     * @param cacheName
     *            pool名称
     * @return
     */
    @Url("GetPoolDict.ajax")
    @Ajax
    public Data getPoolDict(final String cacheName) {
    	// Same array as getPoolOptionList, returned as dictData for ajax callers instead of to a
    	// view.
    	String[][] dataArr = stabilityUiDataPool.getKeyAndValueCol(cacheName);
        Data data = new Data();
        data.add("dictData", dataArr);
        return data;
    }

    /**
     * Only maps the URL to the formula page view and adds no model data.
     */
    @Urls("DispStandardMathFormula.page")
    @View("|common/DispStandardMathFormula")
    public void dispSomePage() {
    }
}
