/*
 * Drives the dispatcher servlet with mock requests built on the shared test support and its
 * servletContext. One test reads the URL mapping listing and checks both its set of URLs and one
 * entry's handler details, and another checks that an unknown URL answers 404. A third checks the
 * urlPath request attribute and the JSP forward. The last seeds database rows through jdbc() and
 * helper inserts, then checks that .do URLs forward to a view with their data as request
 * attributes.
 */
package com.tf.quickdev.mvc;

import static org.junit.Assert.assertEquals;

import com.tf.quickdev.QuickdevTestSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class OursenDispatcherServletTest extends QuickdevTestSupport {

	@Test
	public void urlMappingConfigViewListsEveryUrlOfTheFiveControllers() throws Exception {
		// The listing is expected to be a JSON array of objects, each with a url key.
		JSONArray mappings = (JSONArray) json("UrlMappingConfigView.ajax");
		Map<String, JSONObject> byUrl = new HashMap<String, JSONObject>();
		// Keying by url keeps only the last entry for a repeated url, so the set comparison below
		// cannot catch duplicates.
		for (Object mapping : mappings) {
			byUrl.put(((JSONObject) mapping).getString("url"), (JSONObject) mapping);
		}
		// Both sides are TreeSets, so order is ignored, but the 20 URLs must match exactly: adding
		// or dropping any mapping fails this test.
		assertEquals(new TreeSet<String>(Arrays.asList("UrlMappingConfigView.ajax", "UrlMappingInSameCtrllerConfigView.ajax",
				"UrlMappingConfigInfoDetail.ajax", "ReloadSeqInfo.ajax", "LoadNewStabilityUiDataPoolItem.ajax",
				"ReloadSpringConfigInfo.ajax", "LoadUrlAndControllerMapping.ajax", "CheckCacheDict.ajax", "UpdateChangedDict.ajax",
				"GetUnstableDict.ajax", "GetSqlOptionInfo.ajax", "SearchSqlOption.ajax", "SearchSqlOptionInLS.ajax",
				"SqlOptionChoice.do", "PoolOptionChoice.do", "GetSqlOptDict.ajax", "GetPoolDict.ajax", "DispStandardMathFormula.page",
				"GetMenuItemData.ajax", "GetModuleList.ajax")), new TreeSet<String>(byUrl.keySet()));
		JSONObject mapping = byUrl.get("GetSqlOptDict.ajax");
		assertEquals("com.tf.quickdev.component.ui.baseoperation", mapping.getString("fullPackageName"));
		assertEquals("UiFrameBaseController", mapping.getString("classSimpleName"));
		assertEquals("getSqlOptDict", mapping.getString("processMethodName"));
		assertEquals("Data", mapping.getString("processMethodReturnClass"));
		// The four parameter types of getSqlOptDict, comma separated in declaration order.
		assertEquals("String,String,String,Map", mapping.getString("paraNameClause"));
	}

	@Test
	public void unmappedUrlAnswers404() throws Exception {
		assertEquals(404, request("NoSuchUrl.ajax").getStatus());
	}

	@Test
	public void urlPathIsTheContextPathAndTheModulePathOfThePackageInfo() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/quickdev/UrlMappingConfigView.ajax");
		// The mock does not derive the context path from the URI, so it is set by hand to match
		// the URI prefix.
		request.setContextPath("/quickdev");
		request(request);
		// The context path is followed by the module path, devcenter here; below, the formula page
		// adds no module path, leaving only /quickdev/.
		assertEquals("/quickdev/devcenter/", request.getAttribute("urlPath"));

		request = new MockHttpServletRequest(servletContext, "GET", "/quickdev/DispStandardMathFormula.page");
		request.setContextPath("/quickdev");
		MockHttpServletResponse response = request(request);
		assertEquals("/quickdev/", request.getAttribute("urlPath"));
		assertEquals("/WEB-INF/views/common/DispStandardMathFormula.jsp", response.getForwardedUrl());
	}

	@Test
	public void doUrlsForwardToTheirViewWithTheDataAsRequestAttributes() throws Exception {
		jdbc().update("insert into fw_sql_option (name, c_name, `sql`, paging_flag, per_page_row_num, searchable, template_js_var)"
				+ " values ('T_OPT', '部门', 'select id, name from test_dept', 'Y', 15, 'N', 'deptVar')");
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/SqlOptionChoice.do");
		request.addParameter("sqlOptName", "T_OPT");
		MockHttpServletResponse response = request(request);
		assertEquals("/WEB-INF/views/common/DispSqlOptionList.jsp", response.getForwardedUrl());
		assertEquals("部门", request.getAttribute("cName"));
		assertEquals("T_OPT", request.getAttribute("name"));
		// The column was inserted as the number 15 but is expected back as the string "15".
		assertEquals("15", request.getAttribute("perPageRowNum"));
		assertEquals("Y", request.getAttribute("pagingFlag"));
		assertEquals("N", request.getAttribute("searchable"));
		assertEquals("deptVar", request.getAttribute("templateJsVar"));

		insertDepartments();
		insertPoolCache("T_DEPT", "N", "N", "parent_id = '0'", null);
		request = new MockHttpServletRequest(servletContext, "GET", "/PoolOptionChoice.do");
		request.addParameter("cacheName", "T_DEPT");
		response = request(request);
		assertEquals("/WEB-INF/views/common/DispPoolOptionList.jsp", response.getForwardedUrl());
		// The first row holds the ids and the second row the names, position for position.
		String[][] optionArr = (String[][]) request.getAttribute("optionArr");
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(optionArr[0]));
		assertEquals(Arrays.asList("研发", "销售"), Arrays.asList(optionArr[1]));
	}
}
