/*
 * Renders the JSP tags against Spring's mock page context and compares their exact HTML and
 * JavaScript. Before each test it loads departments, the T_NC cache with extra fields and two tree
 * caches into the data pool, and creates a fresh request. Options come either from a pool cache or
 * from a request attribute named by the tag. The tests check escaping of quotes, markup and
 * non-ASCII text. They also check that a tag handler reused with fewer attributes does not keep
 * values from its earlier use.
 */
package com.tf.quickdev.component.ui.taglibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.component.ui.template.TemplateEvaluator;
import com.tf.quickdev.component.ui.treeselect.TreeBodyJavascriptInfo;
import com.tf.quickdev.component.ui.treeselect.TreeNode;
import com.tf.quickdev.component.ui.treeselect.loader.PerRankPerTableCommonTreeNodeLoader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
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

	/**
	 * Runs one tag's start and end. The writer is flushed so that all tag output reaches the
	 * response before its body is read. UTF-8 lets non-ASCII text come back unchanged.
	 */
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

	/** the text as a JavaScript string literal holds it */
	private static String js(String text) {
		return StringEscapeUtils.escapeJavaScript(text);
	}

	@Test
	public void actionPrefixesRelativeActionsWithTheUrlPath() throws Exception {
		// A relative action gets the urlPath request attribute in front of it. One that starts
		// with "/" is left as it is.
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
		// The expected date adds one year and then subtracts one day.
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
		// The tag's output breaks lines inside its script. The static helper returns the same
		// assignments in the tighter layout checked next.
		assertTrue(render(tag).contains(" var depts = new Object();\n\n depts['0'] = '" + js("总部") + "'; depts['1'] = '" + js("研发")
				+ "'; depts['11'] = '" + js("后端") + "'; depts['2'] = '" + js("销售") + "';\n</script>"));
		assertEquals("<script> var d = new Object();\n d['0'] = '" + js("总部") + "'; d['1'] = '" + js("研发") + "'; d['11'] = '" + js("后端")
				+ "'; d['2'] = '" + js("销售") + "';</script>", DataPoolMapJsVarTag.makeDataPoolMapJsVar(request, "T_NC", "d"));
	}

	@Test
	public void displayDataMappingPrintsTheNamesOfTheKeys() throws Exception {
		DisplayDataMappingTag tag = new DisplayDataMappingTag();
		tag.setKey("T_NC");
		// The key names the cache, and each comma-separated value is mapped to its name.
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
		// nullOpt adds an empty first option, and the option whose key equals the value is marked
		// selected.
		assertTrue(html, html.startsWith("<select  name=\"T_NC\"  width=\"150\" >\n<Option value=\"\">&nbsp;</option>\n"));
		assertTrue(html, html.contains("<Option  Selected='selected' \nvalue=\"11\">后端</option>"));

		// From a scope, the attribute is a two-row array: the first row holds values and the
		// second holds labels.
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
		// allOpt adds the "all" option first. Labels from the pool come out as numeric character
		// references.
		assertTrue(html, html.contains("<Option value=\"\">所有</option>\n<Option value=\"1\">&#30740;&#21457;</option>\n<Option value=\"2\">"));

		request.setAttribute("rows", Arrays.asList(Collections.singletonMap("code", "<b>"), Collections.singletonMap("code", "c")));
		select = new SelectTag();
		select.setName("row");
		// The key string names the request attribute, followed by the field used twice. Markup in
		// the value is escaped with &lt; and &gt;.
		select.setKey("rows,code,code");
		select.setScope("request");
		assertTrue(render(select).contains("<Option value=\"&lt;b&gt;\">&lt;b&gt;</option>"));

		InstantSelectTag instant = new InstantSelectTag();
		instant.setName("rows");
		instant.setHiddenKey("code");
		instant.setValue("c");
		// The name is a request attribute holding rows, hiddenKey names the field used for values,
		// and the matching row is selected.
		assertTrue(render(instant).contains("<Option  Selected \nvalue=\"c\">c</option>"));
	}

	/** the container reuses a handler for the next tag with the same attributes, setting only those again */
	@Test
	public void aReusedHandlerKeepsNothingOfItsLastTag() throws Exception {
		request.setAttribute("pairs", new String[][] { { "a" }, { "A" } });
		request.setAttribute("others", new String[][] { { "b" }, { "B" } });
		GeneralSelectTag general = new GeneralSelectTag();
		general.setScope("request");
		general.setName("pairs");
		render(general);
		general.setScope("request");
		general.setName("others");
		// Only name and scope were set again, so the options must come from others alone.
		assertTrue(render(general).contains("<Option value=\"b\">B</option>"));

		request.setAttribute("rowsA", Arrays.asList(Collections.singletonMap("name", "a")));
		request.setAttribute("rowsB", Arrays.asList(Collections.singletonMap("name", "b")));
		InstantSelectTag instant = new InstantSelectTag();
		instant.setName("rowsA");
		render(instant);
		instant.setName("rowsB");
		assertTrue(render(instant).contains("value=\"b\">"));

		MonthSelectTag month = new MonthSelectTag();
		month.setName("month");
		month.setValue("+1");
		render(month);
		month.setName("month");
		// The second render sets no value. The selected month must be the current one, not the +1
		// kept from before.
		assertTrue(render(month).contains(String.format("<Option  Selected \nvalue=\"%02d\">", Calendar.getInstance().get(Calendar.MONTH) + 1)));
	}

	@Test
	public void monthAndYearSelectsSelectTheOffsetValue() throws Exception {
		Calendar now = Calendar.getInstance();
		MonthSelectTag month = new MonthSelectTag();
		month.setName("month");
		// Twelve months ahead lands on the current month again, and the select lists twelve
		// months.
		month.setValue("+12");
		String html = render(month);
		assertTrue(html, html.contains(String.format("<Option  Selected \nvalue=\"%02d\">", now.get(Calendar.MONTH) + 1)));
		assertEquals(12, html.split("<Option").length - 1);

		YearSelectTag year = new YearSelectTag();
		year.setName("year");
		year.setValue("-1");
		// With one year back selected and two past years, the three options run downward from this
		// year.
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
		// In the template, #budget^1# rounds to one decimal (100.5), #created^yyyy/MM# formats the
		// date, and plain #budget# keeps 100.50.
		tag.setTemplate("<td>#budget^1#</td><td>#created^yyyy/MM#</td><td>#budget#</td>");
		String html = render(tag);
		assertTrue(html, html.contains("var multiSelectTable_T_NC=\"<table class='ClearTable' width='100%'><tr><td width=30>"
				+ "<input code='0' text='&#24635;&#37096;' type=checkbox ></td><td s valign='middle'>&#24635;&#37096;</td><td>100.5</td><td>2024/01</td>"
				+ "<td>100.50</td></tr>"));
		assertTrue(html, html.contains("createMultiSelectWithRequire('T_NC',multiSelectTable_T_NC,'1',220,110,false,-1,'N');\n"
				+ "setMultiSelectValue('T_NC','1');"));

		request.setAttribute("people", new String[][] { { "o'b" }, { "O'Brien \"Jr\"" } });
		tag = new MultiSelectTag();
		tag.setName("people");
		tag.setScope("request");
		tag.setValue("o'b");
		html = render(tag);
		// Quotes are written as &apos; and &quot; inside attributes, and as \' inside the
		// JavaScript call.
		assertTrue(html, html.contains("<input code='o&apos;b' text='O&apos;Brien &quot;Jr&quot;' type=checkbox >"));
		assertTrue(html, html.contains("setMultiSelectValue('people','o\\'b');"));
		tag = new MultiSelectTag();
		tag.setName("nobody");
		tag.setScope("request");
		// A missing attribute gives an empty table, not an error.
		assertTrue(render(tag).contains("=\"<table class='ClearTable' width='100%'></table>\""));

		Map<String, Object> row = new HashMap<String, Object>();
		row.put("price", "$5 C:\\dir");
		// The $ and backslash characters are special in java.util.regex replacement text, and are
		// expected to come out literally. A ^2 format on a non-number leaves the text unchanged.
		assertEquals("<td>$5 C:\\dir</td><td>$5 C:\\dir</td>", TemplateEvaluator.directEvaluate(row, "<td>#price#</td><td>#price^2#</td>"));
	}

	@Test
	public void reqAttrObj2JSonJsVarDeclaresTheListAsJson() throws Exception {
		request.setAttribute("rows", Arrays.asList(Collections.singletonMap("id", "1")));
		ReqAttrObj2JSonJsVarTag tag = new ReqAttrObj2JSonJsVarTag();
		tag.setDataKey("rows");
		// The variable is named after the data key plus "JSonVar". A missing attribute gives an
		// empty array.
		assertEquals("var rowsJSonVar=[{\"id\":\"1\"}];\n", render(tag));
		tag.setDataKey("none");
		assertEquals("var noneJSonVar=[];\n", render(tag));
	}

	@Test
	public void treeTagsRenderTheLoadersTrees() throws Exception {
		TreeBodyJavascriptInfo info = bean(StabilityUiDataPool.class).getTreeBodyJavascriptInfoFromCache("T_TREE");
		String root = info.getJsTreeRootNodeVarName();
		// Each item's variable is the root variable plus "_sub_", the id and the depth, and each
		// item is added to its parent's variable.
		assertEquals("var " + root + "_sub_1_1 = new WebFXTreeItem('" + js("研发") + "','1');\n" + root + ".add(" + root + "_sub_1_1);\n"
				+ "var " + root + "_sub_11_2 = new WebFXTreeItem('" + js("后端") + "','11');\n" + root + "_sub_1_1.add(" + root + "_sub_11_2);\n"
				+ "var " + root + "_sub_2_1 = new WebFXTreeItem('" + js("销售") + "','2');\n" + root + ".add(" + root + "_sub_2_1);\n",
				info.getTreeBodyJs());

		TreeSelectTag treeSelect = new TreeSelectTag();
		treeSelect.setName("dept");
		treeSelect.setKey("T_TREE");
		treeSelect.setValue("11");
		// The tree select wraps the tree body in a WebFXTree root, created with 'ALL_ELEMENT' and
		// 'Y'. It then sets the chosen value in a second script.
		assertEquals("<script>var " + root + " = new WebFXTree('" + js("总部") + "','0','ALL_ELEMENT','Y');\n" + info.getTreeBodyJs()
				+ "createTreeSelect('dept'," + root + ",'" + js("总部") + "','0','300','150',true);</script>\n"
				+ "<script>setTreeSelectValue('dept','11');</script>\n", render(treeSelect));

		TreeTag tree = new TreeTag();
		tree.setKey("T_RANK");
		tree.setIsDispRootEle("N");
		String html = render(tree);
		String rankRoot = bean(StabilityUiDataPool.class).getTreeBodyJavascriptInfoFromCache("T_RANK").getJsTreeRootNodeVarName();
		// With isDispRootEle set to N, the root gets an empty third argument and 'N'. The rank
		// loader puts employee e1 under department 1.
		assertTrue(html, html.startsWith("<script>var " + rankRoot + " = new WebFXTree('" + js("根") + "','0','','N');\n"));
		assertTrue(html, html.contains("var " + rankRoot + "_sub_e1_2 = new WebFXTreeItem('" + js("张三") + "','e1');\n"
				+ rankRoot + "_sub_1_1.add(" + rankRoot + "_sub_e1_2);\n"));
		assertTrue(html, html.endsWith("  document.write(" + rankRoot + ");\n" + rankRoot + ".expandAll();</script>\n"));
		// Only items at depth 1 end their variable with "_1", so the count finds the root's two
		// departments.
		assertEquals("the root's departments 1 and 2", 2, html.split("_1 = new WebFXTreeItem").length - 1);

		TreeNode quoted = new TreeNode("r'1", "Ro'ot");
		quoted.getSubTreeNodeList().add(new TreeNode("a-1", "O'Brien"));
		request.setAttribute("quoted", quoted);
		tree = new TreeTag();
		tree.setKey("quoted");
		tree.setScope("request");
		html = render(tree);
		assertTrue(html, html.contains(" = new WebFXTree('Ro\\'ot','r\\'1','','Y');\n"));
		// Quotes in names and ids are escaped as \'. The "-" in id a-1 becomes "_" in the variable
		// name.
		assertTrue(html, html.contains("_sub_a_1_1 = new WebFXTreeItem('O\\'Brien','a-1');\n"));
	}

	@Test
	public void aPerRankLoaderOfOneRankLoadsTheRootsChildren() {
		PerRankPerTableCommonTreeNodeLoader loader = new PerRankPerTableCommonTreeNodeLoader();
		loader.setJdbcTemplate(jdbc());
		loader.setTableNames(new String[] { "test_dept" });
		loader.setIdFieldNames(new String[] { "id" });
		loader.setNameFieldNames(new String[] { "name" });
		loader.setOrderFieldNames(new String[] { "ord" });
		loader.setParentIdFieldNames(new String[] { "parent_id" });
		// A one-rank loader on test_dept gives root "0" its two children, ordered by ord, so
		// department 2 comes second.
		List children = loader.load(new TreeNode("0", "root")).getSubTreeNodeList();
		assertEquals(2, children.size());
		assertEquals("销售", ((TreeNode) children.get(1)).getName());
	}
}
