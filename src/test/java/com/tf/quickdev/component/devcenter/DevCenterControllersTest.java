/*
 * Drives the development-center urls through the dispatcher against the shared application and
 * checks what they report or reload. The areas covered are the url mapping listings and details,
 * the sequence cache, the stability data pool, the Spring context, and the url map. Several tests
 * remove entries from the dispatcher's static url map through getMappingMap and then call a reload
 * url that puts them back. The full-rescan assertion depends on the total count of mapped urls.
 */
package com.tf.quickdev.component.devcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.seq.DatabaseAutoIncreaseSequenceGenerator;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.mvc.OursenDispatcherServlet;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;

public class DevCenterControllersTest extends QuickdevTestSupport {

	@Test
	public void urlMappingInSameCtrllerConfigViewListsTheMappingsOfOneController() throws Exception {
		JSONArray mappings = (JSONArray) json("UrlMappingInSameCtrllerConfigView.ajax", "urlStr", "ReloadSeqInfo.ajax");
		// Four urls are mapped to the controller that answers ReloadSeqInfo.ajax, and every row
		// names that same controller.
		assertEquals(4, mappings.size());
		for (Object mapping : mappings) {
			assertEquals("ResourceUpdateController", ((JSONObject) mapping).getString("classSimpleName"));
		}
	}

	@Test
	public void urlMappingConfigInfoDetailNamesTheParameters() throws Exception {
		JSONObject detail = jsonObject("UrlMappingConfigInfoDetail.ajax", "id", "GetUnstableDict.ajax");
		// The String parameter keeps its discovered name and the HttpServletRequest parameter gets
		// null, as getMappingDetailInfo produces.
		assertEquals("[\"dictName\",null]", detail.getJSONArray("processMethodParamNameArr").toString());
		assertEquals("String dictName ,HttpServletRequest null ", detail.getJSONObject("mappingInfoMap").getString("paraNameClause"));
		assertTrue(detail.getString("quickInvokeParamHtmlStr").startsWith("?dictName=<input"));
		assertTrue(detail.getBoolean("isAjax"));
		assertFalse(detail.getBoolean("isNoParam"));

		detail = jsonObject("UrlMappingConfigInfoDetail.ajax", "id", "LoadUrlAndControllerMapping.ajax");
		assertEquals("[\"simpleClassName\",\"fullClassName\"]", detail.getJSONArray("processMethodParamNameArr").toString());
		assertTrue(detail.getString("quickInvokeParamHtmlStr").contains("&fullClassName=<input"));

		// A .page url without @Ajax is not answered as JSON, and its method takes no parameters.
		detail = jsonObject("UrlMappingConfigInfoDetail.ajax", "id", "DispStandardMathFormula.page");
		assertFalse(detail.getBoolean("isAjax"));
		assertTrue(detail.getBoolean("isNoParam"));
	}

	@Test
	public void reloadSeqInfoDropsTheCachedSequence() throws Exception {
		jdbc().update("insert into fw_sequence_info values ('T_SEQ', 0, 4)");
		DatabaseAutoIncreaseSequenceGenerator generator = bean(DatabaseAutoIncreaseSequenceGenerator.class);
		// After its first read the generator hands out values from memory, so the row's jump to
		// 100 has no effect yet.
		assertEquals("1", generator.generateNextSequence("T_SEQ"));
		jdbc().update("update fw_sequence_info set curr_sequence = 100 where sequence_name = 'T_SEQ'");
		assertEquals("2", generator.generateNextSequence("T_SEQ"));

		assertTrue(jsonObject("ReloadSeqInfo.ajax", "seqName", "T_SEQ").getString("msg").contains("T_SEQ"));
		// Once ReloadSeqInfo drops the cached sequence, numbering continues from the stored 100,
		// giving 101.
		assertEquals("101", generator.generateNextSequence("T_SEQ"));
	}

	@Test
	public void loadNewStabilityUiDataPoolItemReloadsOneCacheOrByType() throws Exception {
		insertDepartments();
		insertPoolCache("T_DEPT", "Y", "Y", null, null);
		insertTreeCache("T_TREE", "testDeptTreeLoader");
		StabilityUiDataPool pool = bean(StabilityUiDataPool.class);
		// Loads both caches before any name changes, so the first read below shows the old name.
		pool.initPool();

		jdbc().update("update test_dept set name = '研发一部' where id = '1'");
		assertEquals("研发", pool.getValue("T_DEPT", "1"));
		request("LoadNewStabilityUiDataPoolItem.ajax", "cacheName", "T_DEPT");
		assertEquals("研发一部", pool.getValue("T_DEPT", "1"));

		jdbc().update("update test_dept set name = '研发二部' where id = '1'");
		// An empty cacheName with type KeyAndValue reloads the key-value caches only, and the tree
		// still holds the name loaded by initPool.
		request("LoadNewStabilityUiDataPoolItem.ajax", "cacheName", "", "type", "KeyAndValue");
		assertEquals("研发二部", pool.getValue("T_DEPT", "1"));
		// Names appear in the tree script as quoted, JavaScript-escaped literals; the closing
		// quote keeps a longer name such as 研发二部 from matching.
		assertTrue(pool.getTreeBodyJavascriptInfoFromCache("T_TREE").getTreeBodyJs().contains("'" + StringEscapeUtils.escapeJavaScript("研发") + "'"));

		// Type TreeNode rebuilds the tree from the current rows.
		request("LoadNewStabilityUiDataPoolItem.ajax", "cacheName", "", "type", "TreeNode");
		assertTrue(pool.getTreeBodyJavascriptInfoFromCache("T_TREE").getTreeBodyJs().contains("'" + StringEscapeUtils.escapeJavaScript("研发二部") + "'"));

		jdbc().update("update test_dept set name = '研发三部' where id = '1'");
		// An empty type reloads both kinds of cache, and the reply's message reports a whole-pool
		// reload.
		assertTrue(jsonObject("LoadNewStabilityUiDataPoolItem.ajax", "cacheName", "", "type", "").getString("msg").contains("整个"));
		assertEquals("研发三部", pool.getValue("T_DEPT", "1"));
		assertTrue(pool.getTreeBodyJavascriptInfoFromCache("T_TREE").getTreeBodyJs().contains("'" + StringEscapeUtils.escapeJavaScript("研发三部") + "'"));
	}

	@Test
	public void reloadSpringConfigInfoRunsTheNextRequestsOnNewBeans() throws Exception {
		insertDepartments();
		insertPoolCache("T_DEPT", "Y", "Y", null, null);
		StabilityUiDataPool oldPool = bean(StabilityUiDataPool.class);
		// Removing this url first shows that isReloadUrlMappingInfo=Y also rebuilds the url map,
		// since the url answers again afterwards.
		OursenDispatcherServlet.getMappingMap().remove("GetPoolDict.ajax");

		assertTrue(jsonObject("ReloadSpringConfigInfo.ajax", "isReloadUrlMappingInfo", "Y").getString("msg").contains("SpringConfig"));
		StabilityUiDataPool newPool = bean(StabilityUiDataPool.class);
		// The refreshed context supplies a new pool instance, and its keys come back in string
		// order: 0, 1, 11, 2.
		assertNotSame(oldPool, newPool);
		assertEquals(Arrays.asList("0", "1", "11", "2"), Arrays.asList(newPool.getKeyAndValueCol("T_DEPT")[0]));
		assertEquals("[[\"0\",\"1\",\"11\",\"2\"],[\"总部\",\"研发\",\"后端\",\"销售\"]]",
				jsonObject("GetPoolDict.ajax", "cacheName", "T_DEPT").getString("dictData"));
		// Without the flag the context reload still succeeds.
		assertTrue(jsonObject("ReloadSpringConfigInfo.ajax").getString("msg").contains("SpringConfig"));
	}

	@Test
	public void loadUrlAndControllerMappingRescansOneControllerOrAll() throws Exception {
		OursenDispatcherServlet.getMappingMap().remove("GetModuleList.ajax");
		OursenDispatcherServlet.getMappingMap().remove("GetPoolDict.ajax");
		// A simple class name rescans only that controller, so its url comes back while the other
		// removed url stays missing.
		request("LoadUrlAndControllerMapping.ajax", "simpleClassName", "ConsoleTreeController", "fullClassName", "");
		assertTrue(OursenDispatcherServlet.getMappingMap().containsKey("GetModuleList.ajax"));
		assertFalse(OursenDispatcherServlet.getMappingMap().containsKey("GetPoolDict.ajax"));

		// A full class name alone also selects one controller.
		request("LoadUrlAndControllerMapping.ajax", "simpleClassName", "",
				"fullClassName", "com.tf.quickdev.component.ui.baseoperation.UiFrameBaseController");
		assertTrue(OursenDispatcherServlet.getMappingMap().containsKey("GetPoolDict.ajax"));

		OursenDispatcherServlet.getMappingMap().remove("GetPoolDict.ajax");
		request("LoadUrlAndControllerMapping.ajax", "simpleClassName", "", "fullClassName", "");
		// Both names empty rescans every controller. 20 is the total url count across all
		// controllers, so adding or removing any mapped url changes this assertion.
		assertEquals(20, OursenDispatcherServlet.getMappingMap().size());
	}
}
