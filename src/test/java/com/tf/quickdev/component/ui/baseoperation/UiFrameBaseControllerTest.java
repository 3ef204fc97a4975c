/*
 * Drives the UI controller's .ajax endpoints through the support class's request helpers and
 * checks their JSON replies. The data comes from test departments, pool-cache rows and two
 * fw_sql_option rows. The cases cover dictionary version checks, sending only the stable
 * dictionaries whose stamps differ from the client's, and filling where clauses from request
 * parameters and the session. They also cover SQL-option settings, optional search conditions, and
 * key/name dictionary pairs.
 */
package com.tf.quickdev.component.ui.baseoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.ui.datapool.DictManagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UiFrameBaseControllerTest extends QuickdevTestSupport {

	private DictManagerInterface dictManager() {
		return (DictManagerInterface) context().getBean("dictManagerInterface");
	}

	@Test
	public void checkCacheDictAsksForAnUpdateWhenTheVersionDiffers() throws Exception {
		String serverVersion = dictManager().getMaxStampVersion();
		// shouldUpdate is false only when the client's version equals the server's highest stamp.
		// An older date asks for an update.
		assertFalse(jsonObject("CheckCacheDict.ajax", "cacheMainVersion", serverVersion).getBoolean("shouldUpdate"));
		assertTrue(jsonObject("CheckCacheDict.ajax", "cacheMainVersion", "2000-01-01").getBoolean("shouldUpdate"));
	}

	@Test
	public void updateChangedDictSendsTheStableDictionariesWhoseVersionDiffers() throws Exception {
		insertDepartments();
		insertPoolCache("T_ALL", "N", "Y", null, null);
		insertPoolCache("T_TOP", "N", "Y", "parent_id = '0'", null);
		dictManager().modifyDictVersion("no_such_table");
		List<String> params = new ArrayList<String>();
		// Every known name/version pair except T_TOP is sent as alternating parameters. The reply
		// should therefore carry just T_TOP, with its stamp and the rows its where clause
		// (parent_id = '0') keeps.
		for (Object entry : dictManager().getAllDictName2StampVersionMap().entrySet()) {
			if (!((Map.Entry) entry).getKey().equals("T_TOP")) {
				params.add((String) ((Map.Entry) entry).getKey());
				params.add((String) ((Map.Entry) entry).getValue());
			}
		}
		JSONObject changed = jsonObject("UpdateChangedDict.ajax", params.toArray(new String[0]));
		assertTrue(changed.getBoolean("isOk"));
		JSONArray dicData = changed.getJSONArray("dicData");
		assertEquals(1, dicData.size());
		assertEquals("T_TOP", dicData.getJSONObject(0).getString("cacheName"));
		assertEquals("2020-01-01 00:00:00.0", dicData.getJSONObject(0).getString("version"));
		assertEquals("[{\"key\":\"1\",\"value\":\"研发\"},{\"key\":\"2\",\"value\":\"销售\"}]", dicData.getJSONObject(0).getString("value"));

		// Once T_TOP is also sent with its current stamp, nothing differs. isOk turns false, and
		// the reply carries the server's highest stamp instead.
		params.add("T_TOP");
		params.add("2020-01-01 00:00:00.0");
		JSONObject unchanged = jsonObject("UpdateChangedDict.ajax", params.toArray(new String[0]));
		assertFalse(unchanged.getBoolean("isOk"));
		assertEquals(dictManager().getMaxStampVersion(), unchanged.getString("version"));
	}

	@Test
	public void getUnstableDictFillsItsWhereClauseFromTheRequestAndTheSession() throws Exception {
		insertDepartments();
		insertPoolCache("T_SUB", "N", "N", "parent_id = :pid and id <> :skipId", null);
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/GetUnstableDict.ajax");
		request.addParameter("dictName", "T_SUB");
		request.addParameter("pid", "0");
		// :pid comes from the request parameter and :skipId from the session attribute. Parent 0
		// without id 2 leaves only department 1.
		request.getSession().setAttribute("skipId", "2");
		assertEquals("[{\"key\":\"1\",\"value\":\"研发\"}]", JSONSerializer.toJSON(request(request).getContentAsString()).toString());
	}

	private void insertSqlOptions() {
		insertDepartments();
		// In T_OPT, each comma-separated optional condition has its own named parameter. The type
		// list ',java.lang.Integer' has an empty first entry, so by position only minOrd gets a
		// type. The parameter ids is named as the in-clause one. T_OPT_W's SQL already has a where
		// clause.
		jdbc().update("insert into fw_sql_option (name, c_name, `sql`, paging_flag, per_page_row_num, searchable, template_js_var,"
				+ " search_option, grid_columns, optional_condition_expression, optional_condition_type, in_clause_sql_para, order_by)"
				+ " values ('T_OPT', '部门', 'select id, name, ord from test_dept', 'Y', 10, 'Y', 'deptVar', '{id:1}', '[{name:2}]',"
				+ " 'parent_id = :pid,ord >= :minOrd,id in (:ids)', ',java.lang.Integer', 'ids', 'ord desc, id'),"
				+ " ('T_OPT_W', '部门', 'select id, name, ord from test_dept where ord > 0', 'N', null, 'N', '', null, null,"
				+ " 'parent_id = :pid', null, null, null)");
	}

	@Test
	public void getSqlOptionInfoGivesTheOptionsSettings() throws Exception {
		insertSqlOptions();
		JSONObject info = jsonObject("GetSqlOptionInfo.ajax", "sqlOptName", "T_OPT");
		assertEquals("部门", info.getString("cName"));
		assertEquals("T_OPT", info.getString("name"));
		assertEquals("Y", info.getString("pagingFlag"));
		assertEquals("10", info.getString("perPageRowNum"));
		assertEquals("Y", info.getString("searchable"));
		// The grid columns come back prefixed with "gridColumns =", under the key grideColumns.
		assertEquals("gridColumns =[{name:2}]", info.getString("grideColumns"));
		// Checked on the raw body: the search option is wrapped in single quotes.
		assertTrue(request("GetSqlOptionInfo.ajax", "sqlOptName", "T_OPT").getContentAsString().contains("\"searchOption\":\"'{id:1}'\""));
	}

	@Test
	public void searchSqlOptionJoinsTheConditionsWhoseParametersAreGiven() throws Exception {
		insertSqlOptions();
		// With no parameters, every condition is dropped. The four departments come back ordered
		// by ord desc, then id.
		assertEquals("[\"2\",\"1\",\"11\",\"0\"]", ids(json("SearchSqlOption.ajax", "sqlOptName", "T_OPT")));
		assertEquals("[\"2\"]", ids(json("SearchSqlOption.ajax", "sqlOptName", "T_OPT", "pid", "0", "minOrd", "2")));
		// An empty pid drops its condition. The ids list "11,1" fills the in clause.
		assertEquals("[\"1\",\"11\"]", ids(json("SearchSqlOptionInLS.ajax", "sqlOptName", "T_OPT", "ids", "11,1", "pid", "")));
		// With T_OPT_W's own where clause (ord > 0), department 0 is left out and there is no
		// configured order.
		assertEquals("[\"1\",\"11\",\"2\"]", ids(json("SearchSqlOption.ajax", "sqlOptName", "T_OPT_W")));
		assertEquals("[\"11\"]", ids(json("SearchSqlOptionInLS.ajax", "sqlOptName", "T_OPT_W", "pid", "1")));
	}

	private static String ids(Object rows) {
		JSONArray ids = new JSONArray();
		for (Object row : (JSONArray) rows) {
			ids.add(((JSONObject) row).getString("id"));
		}
		return ids.toString();
	}

	@Test
	public void getSqlOptDictAndGetPoolDictAnswerKeyAndNameRows() throws Exception {
		insertSqlOptions();
		// dictData holds two parallel arrays, keys then names, for the rows whose ids are listed.
		assertEquals("[[\"1\",\"11\"],[\"研发\",\"后端\"]]", jsonObject("GetSqlOptDict.ajax", "sqlOptName", "T_OPT", "keyField", "id",
				"nameField", "name", "ids", "1,11").getString("dictData"));
		insertPoolCache("T_TOP", "N", "N", "parent_id = '0'", null);
		assertEquals("[[\"1\",\"2\"],[\"研发\",\"销售\"]]", jsonObject("GetPoolDict.ajax", "cacheName", "T_TOP").getString("dictData"));

		// With ord as the key field, departments 1 and 11 share the key "1", and both pairs are
		// kept.
		assertEquals("[[\"1\",\"1\"],[\"研发\",\"后端\"]]", jsonObject("GetSqlOptDict.ajax", "sqlOptName", "T_OPT", "keyField", "ord",
				"nameField", "name", "ids", "1,11").getString("dictData"));
		// A pool row inserted directly, keyed on ord and filtered by 'ord = 2', leaves only
		// department 2.
		jdbc().update("insert into FW_STABILITY_DATA_POOL (cache_name, table_name, key_field_name, value_field_name, where_clause)"
				+ " values ('T_ORD', 'test_dept', 'ord', 'name', 'ord = 2')");
		assertEquals("[[\"2\"],[\"销售\"]]", jsonObject("GetPoolDict.ajax", "cacheName", "T_ORD").getString("dictData"));
	}
}
