/*
 * Inserts menu items whose ids start with Z: two top-level modules under parent '-1', children
 * with a sort order, and Z103 disabled with state 'N'. It checks the module list, the menu tree
 * JSON of one module, and the accordion builder's caches. The builder keeps menu items per module
 * and generated scripts per user and module. Those scripts survive database changes until
 * reloadTreeMenu or removeMenuJsonObjectCache is called.
 */
package com.tf.quickdev.component.ui.consoletree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class ConsoleTreeTest extends QuickdevTestSupport {

	@Before
	public void insertMenus() {
		// The columns are: id, parent id, title, page, icon, sort order and state.
		jdbc().update("insert into fw_menu_item values ('Z1', '-1', '系统', 'sys.do', 'sys.png', 1, 'Y'),"
				+ " ('Z101', 'Z1', '用户', 'user.do', null, 2, 'Y'), ('Z102', 'Z1', '角色', 'role.do', null, 1, 'Y'),"
				+ " ('Z10101', 'Z101', '新增', 'add.do', null, 1, 'Y'), ('Z103', 'Z1', '停用', 'off.do', null, 3, 'N'),"
				+ " ('Z2', '-1', '报表', 'report.do', null, 2, 'Y')");
	}

	@Test
	public void getModuleListListsTheTopLevelModules() throws Exception {
		JSONArray modules = jsonObject("GetModuleList.ajax").getJSONArray("moduleList");
		JSONArray testModules = new JSONArray();
		for (Object module : modules) {
			// Only the Z modules inserted here are compared, so other menu rows in the table do
			// not matter.
			if (((JSONObject) module).getString("menu_id").startsWith("Z")) {
				testModules.add(((JSONObject) module).getString("menu_id") + " " + ((JSONObject) module).getString("menu_title"));
			}
		}
		assertEquals("[\"Z1 系统\",\"Z2 报表\"]", testModules.toString());
	}

	@Test
	public void getMenuItemDataGivesTheModulesMenuTree() throws Exception {
		// Children are ordered by the sort column, so Z102 (order 1) comes before Z101 (order 2).
		// Disabled Z103 is left out, and the icon key appears only where an icon is set.
		assertEquals("{\"menuId\":\"Z1\",\"name\":\"系统\",\"icon\":\"sys.png\",\"page\":\"sys.do\",\"children\":["
				+ "{\"menuId\":\"Z102\",\"name\":\"角色\",\"page\":\"role.do\",\"children\":[]},"
				+ "{\"menuId\":\"Z101\",\"name\":\"用户\",\"page\":\"user.do\",\"children\":["
				+ "{\"menuId\":\"Z10101\",\"name\":\"新增\",\"page\":\"add.do\",\"children\":[]}]}]}",
				jsonObject("GetMenuItemData.ajax", "moduleId", "Z1").toString());
	}

	@Test
	public void menuBuilderCachesScriptsAndReloadsOneModule() {
		SynAndEntireConsoleAccordionMenuBuilder builder = bean(SynAndEntireConsoleAccordionMenuBuilder.class);
		builder.init();
		// The Z1 list holds four items: the module row first, then Z101, Z102 and Z10101. Disabled
		// Z103 is not among them.
		assertEquals(4, ((List) builder.menuItemListMap.get("Z1")).size());
		assertEquals("Z1", ((Map) ((List) builder.menuItemListMap.get("Z1")).get(0)).get("menu_id"));

		String z1Script = builder.getTreemenuJsScriptStr("Z1", "u1", null);
		// The module is typed root, items with children are typed node, and childless items are
		// typed leaf. Items without an icon get node.png or leaf.png.
		assertEquals("{'id':'Z1','type':'root','text':'系统','title':'系统','icon':'sys.png','action':'sys.do','nodes':["
				+ "{'id':'Z102','type':'leaf','text':'角色','title':'角色','icon':'leaf.png','action':'role.do'},"
				+ "{'id':'Z101','type':'node','text':'用户','title':'用户','icon':'node.png','action':'user.do','nodes':["
				+ "{'id':'Z10101','type':'leaf','text':'新增','title':'新增','icon':'leaf.png','action':'add.do'}]}]}", z1Script);
		String z2Script = builder.getTreemenuJsScriptStr("Z2", "u1", null);
		// The Z2 script is expected to come out the same for both users.
		assertEquals(z2Script, builder.getTreemenuJsScriptStr("Z2", "u2", null));

		jdbc().update("update fw_menu_item set menu_title = concat(menu_title, '2'), state = 'Y' where menu_id like 'Z%'");
		// After the table update, the cached script for u1 and Z1 is still served unchanged.
		assertEquals(z1Script, builder.getTreemenuJsScriptStr("Z1", "u1", null));
		// Reloading Z1 picks up the new titles and the now-enabled Z103, giving 5 items. u1's
		// cached Z2 script stays old.
		builder.reloadTreeMenu("Z1");
		assertEquals(5, ((List) builder.menuItemListMap.get("Z1")).size());
		assertTrue(builder.getTreemenuJsScriptStr("Z1", "u1", null).contains("'text':'系统2'"));
		assertEquals(z2Script, builder.getTreemenuJsScriptStr("Z2", "u1", null));

		// Dropping u1's cache makes u1 see the new Z2 titles, while u2 keeps its cached script.
		builder.removeMenuJsonObjectCache("u1");
		assertTrue(builder.getTreemenuJsScriptStr("Z2", "u1", null).contains("'text':'报表2'"));
		assertEquals(z2Script, builder.getTreemenuJsScriptStr("Z2", "u2", null));
	}
}
