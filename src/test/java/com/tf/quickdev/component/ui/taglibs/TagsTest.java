package com.tf.quickdev.component.ui.taglibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.component.ui.treeselect.TreeBodyJavascriptInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class TagsTest extends QuickdevTestSupport {

	private MockHttpServletRequest request;

	@Before
	public void loadPool() {
		insertDepartments();
		insertPoolCache("T_NC", "Y", "Y", null, "budget, created");
		insertTreeCache("T_TREE", "testDeptTreeLoader");
		insertTreeCache("T_RANK", "testDeptEmpTreeLoader");
		bean(StabilityUiDataPool.class).initPool();
		request = new MockHttpServletRequest(servletContext);
	}

	private String render(TagSupport tag) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		MockPageContext pageContext = new MockPageContext(servletContext, request, response);
		tag.setPageContext(pageContext);
		tag.doStartTag();
		tag.doEndTag();
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void actionPrefixesRelativeActionsWithTheUrlPath() throws Exception {
		request.setAttribute("urlPath", "/quickdev/devcenter/");
		ActionTag tag = new ActionTag();
		tag.setAction("Save.do");
		assertEquals("/quickdev/devcenter/Save.do", render(tag));
		tag.setAction("/other/Save.do");
		assertEquals("/other/Save.do", render(tag));
	}

	@Test
	public void currentDatePrintsTheOffsetDate() throws Exception {
		CurrentDateTag tag = new CurrentDateTag();
		tag.setPattern("yyyyMMdd");
		tag.setDay(-1);
		tag.setYear(1);
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.YEAR, 1);
		expected.add(Calendar.DATE, -1);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(expected.getTime()), render(tag));
	}

	@Test
	public void dataPoolMapJsVarDeclaresTheCachesAsJsObjects() throws Exception {
		DataPoolMapJsVarTag tag = new DataPoolMapJsVarTag();
		tag.setCacheName("T_NC");
		tag.setVarName("depts");
		assertTrue(render(tag).contains(" var depts = new Object();\n\n depts['0'] = '总部'; depts['1'] = '研发'; depts['11'] = '后端';"
				+ " depts['2'] = '销售';\n</script>"));
		assertEquals("<script> var d = new Object();\n d['0'] = '总部'; d['1'] = '研发'; d['11'] = '后端'; d['2'] = '销售';</script>",
				DataPoolMapJsVarTag.makeDataPoolMapJsVar(request, "T_NC", "d"));
	}

	@Test
	public void displayDataMappingPrintsTheNamesOfTheKeys() throws Exception {
		DisplayDataMappingTag tag = new DisplayDataMappingTag();
		tag.setKey("T_NC");
		tag.setValue("1,11");
		assertEquals("研发,后端", render(tag));
	}

	@Test
	public void selectsRenderTheirOptionsFromThePoolOrAScope() throws Exception {
		GeneralSelectTag general = new GeneralSelectTag();
		general.setName("T_NC");
		general.setValue("11");
		general.setNullOpt(true);
		String html = render(general);
		assertTrue(html, html.startsWith("<select  name=\"T_NC\"  width=\"150\" >\n<Option value=\"\">&nbsp;</option>\n"));
		assertTrue(html, html.contains("<Option  Selected='selected' \nvalue=\"11\">后端</option>"));

		request.setAttribute("pairs", new String[][] { { "a" }, { "A" } });
		general = new GeneralSelectTag();
		general.setName("pair");
		general.setKey("pairs");
		general.setScope("request");
		assertTrue(render(general).contains("<Option value=\"a\">A</option>"));

		SelectTag select = new SelectTag();
		select.setName("T_NC");
		select.setCondition("parent_id = '0'");
		select.setAllOpt(true);
		html = render(select);
		assertTrue(html, html.contains("<Option value=\"\">所有</option>\n<Option value=\"1\">&#30740;&#21457;</option>\n<Option value=\"2\">"));

		request.setAttribute("rows", Arrays.asList(Collections.singletonMap("code", "<b>"), Collections.singletonMap("code", "c")));
		select = new SelectTag();
		select.setName("row");
		select.setKey("rows,code,code");
		select.setScope("request");
		assertTrue(render(select).contains("<Option value=\"&lt;b&gt;\">&lt;b&gt;</option>"));

		InstantSelectTag instant = new InstantSelectTag();
		instant.setName("rows");
		instant.setHiddenKey("code");
		instant.setValue("c");
		assertTrue(render(instant).contains("<Option  Selected \nvalue=\"c\">c</option>"));
	}

	@Test
	public void monthAndYearSelectsSelectTheOffsetValue() throws Exception {
		Calendar now = Calendar.getInstance();
		MonthSelectTag month = new MonthSelectTag();
		month.setName("month");
		month.setValue("+12");
		String html = render(month);
		assertTrue(html, html.contains(String.format("<Option  Selected \nvalue=\"%02d\">", now.get(Calendar.MONTH) + 1)));
		assertEquals(12, html.split("<Option").length - 1);

		YearSelectTag year = new YearSelectTag();
		year.setName("year");
		year.setValue("-1");
		year.setPast("2");
		html = render(year);
		int thisYear = now.get(Calendar.YEAR);
		assertTrue(html, html.contains("<Option value=\"" + thisYear + "\">" + thisYear + "</option>\n<Option  Selected \nvalue=\""
				+ (thisYear - 1) + "\">" + (thisYear - 1) + "</option>\n<Option value=\"" + (thisYear - 2)));
		assertEquals(3, html.split("<Option").length - 1);
	}

	@Test
	public void multiSelectRendersItsRowsWithTheTemplateOfTheExtraFields() throws Exception {
		MultiSelectTag tag = new MultiSelectTag();
		tag.setName("T_NC");
		tag.setValue("1");
		tag.setTemplate("<td>#budget^1#</td><td>#created^yyyy/MM#</td><td>#budget#</td>");
		String html = render(tag);
		assertTrue(html, html.contains("var multiSelectTable_T_NC=\"<table class='ClearTable' width='100%'><tr><td width=30>"
				+ "<input code='0' text='总部' type=checkbox ></td><td s valign='middle'>总部</td><td>100.5</td><td>2024/01</td>"
				+ "<td>100.50</td></tr>"));
		assertTrue(html, html.contains("createMultiSelectWithRequire('T_NC',multiSelectTable_T_NC,'1',220,110,false,-1,'N');\n"
				+ "setMultiSelectValue('T_NC','1');"));
	}

	@Test
	public void reqAttrObj2JSonJsVarDeclaresTheListAsJson() throws Exception {
		request.setAttribute("rows", Arrays.asList(Collections.singletonMap("id", "1")));
		ReqAttrObj2JSonJsVarTag tag = new ReqAttrObj2JSonJsVarTag();
		tag.setDataKey("rows");
		assertEquals("var rowsJSonVar=[{\"id\":\"1\"}];\n", render(tag));
	}

	@Test
	public void treeTagsRenderTheLoadersTrees() throws Exception {
		TreeBodyJavascriptInfo info = bean(StabilityUiDataPool.class).getTreeBodyJavascriptInfoFromCache("T_TREE");
		String root = info.getJsTreeRootNodeVarName();
		assertEquals("var " + root + "_sub_1_1 = new WebFXTreeItem('研发','1');\n" + root + ".add(" + root + "_sub_1_1);\n"
				+ "var " + root + "_sub_11_2 = new WebFXTreeItem('后端','11');\n" + root + "_sub_1_1.add(" + root + "_sub_11_2);\n"
				+ "var " + root + "_sub_2_1 = new WebFXTreeItem('销售','2');\n" + root + ".add(" + root + "_sub_2_1);\n",
				info.getTreeBodyJs());

		TreeSelectTag treeSelect = new TreeSelectTag();
		treeSelect.setName("dept");
		treeSelect.setKey("T_TREE");
		treeSelect.setValue("11");
		assertEquals("<script>var " + root + " = new WebFXTree('总部','0','ALL_ELEMENT','Y');\n" + info.getTreeBodyJs()
				+ "createTreeSelect('dept'," + root + ",'总部','0','300','150',true);</script>\n"
				+ "<script>setTreeSelectValue('dept','11');</script>\n", render(treeSelect));

		TreeTag tree = new TreeTag();
		tree.setKey("T_RANK");
		tree.setIsDispRootEle("N");
		String html = render(tree);
		String rankRoot = bean(StabilityUiDataPool.class).getTreeBodyJavascriptInfoFromCache("T_RANK").getJsTreeRootNodeVarName();
		assertTrue(html, html.startsWith("<script>var " + rankRoot + " = new WebFXTree('根','0','','N');\n"));
		assertTrue(html, html.contains("var " + rankRoot + "_sub_e1_2 = new WebFXTreeItem('张三','e1');\n"
				+ rankRoot + "_sub_1_1.add(" + rankRoot + "_sub_e1_2);\n"));
		assertTrue(html, html.endsWith("  document.write(" + rankRoot + ");\n" + rankRoot + ".expandAll();</script>\n"));
		assertEquals(4, html.split("_1 = new WebFXTreeItem").length - 1);
	}
}
