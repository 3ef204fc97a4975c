/*
 * Loads the data pool from test departments before each test. T_NC has budget and created as extra
 * fields, T_SC has the where clause parent_id = '0', and T_UN is the third key/value cache. T_TREE
 * is built by the testDeptTreeLoader bean. The tests cover key/value and tree lookups, which
 * caches keep their loaded data after the table changes, reloading when a stamp changes, mapping
 * codes to names, and a second pool class that loads from a named table.
 */
package com.tf.quickdev.component.ui.datapool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.ui.treeselect.TreeNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

public class StabilityUiDataPoolTest extends QuickdevTestSupport {

	private StabilityUiDataPool pool;

	@Before
	public void loadPool() {
		insertDepartments();
		insertPoolCache("T_NC", "Y", "Y", null, "budget, created");
		insertPoolCache("T_SC", "N", "Y", "parent_id = '0'", null);
		insertPoolCache("T_UN", "N", "N", null, null);
		insertTreeCache("T_TREE", "testDeptTreeLoader");
		pool = bean(StabilityUiDataPool.class);
		pool.initPool();
	}

	@Test
	public void initPoolLoadsKeyValueExtraFieldAndTreeCaches() {
		// The key column and value column are parallel arrays, in order 0, 1, 11, 2.
		assertEquals(Arrays.asList("0", "1", "11", "2"), Arrays.asList(pool.getKeyAndValueCol("T_NC")[0]));
		assertEquals(Arrays.asList("总部", "研发", "后端", "销售"), Arrays.asList(pool.getKeyAndValueCol("T_NC")[1]));
		assertEquals("后端", pool.getValue("T_NC", "11"));
		// A condition passed at lookup narrows T_SC to the department with ord 2.
		assertEquals(Arrays.asList("2"), Arrays.asList(pool.getKeyAndValueCol("T_SC", "ord = 2")[0]));
		Map[] extraFields = pool.getExtraFieldsMapArrayFromCache("T_NC");
		// The budget keeps its scale, "100.50", and the timestamp uses its string form.
		assertEquals("100.50", extraFields[0].get("budget").toString());
		assertEquals("2024-01-02 03:04:05.0", extraFields[0].get("created").toString());

		TreeNode root = pool.getRootTreeNodeFromCache("T_TREE");
		assertEquals("0 总部", root.getId() + " " + root.getName());
		TreeNode rd = (TreeNode) root.getSubTreeNodeList().get(0);
		// Department 11 hangs under 1, and 1 and 2 are the root's children in that order.
		assertEquals("1 研发 11", rd.getId() + " " + rd.getName() + " " + ((TreeNode) rd.getSubTreeNodeList().get(0)).getId());
		assertEquals("2", ((TreeNode) root.getSubTreeNodeList().get(1)).getId());
		assertEquals("总部", pool.getTreeBodyJavascriptInfoFromCache("T_TREE").getRootTreeNodeName());
	}

	@Test
	public void neverChangingCachesAreKeptAndTheOthersReRead() {
		jdbc().update("update test_dept set name = concat(name, '*')");
		// T_NC keeps the loaded name. T_UN and T_SC are expected to show the renamed rows through
		// getKeyAndValueCol.
		assertEquals("研发", pool.getKeyAndValueCol("T_NC")[1][1]);
		assertEquals("研发*", pool.getKeyAndValueCol("T_UN")[1][1]);
		assertEquals("研发*", pool.getKeyAndValueCol("T_SC")[1][0]);
	}

	@Test
	public void aChangedStampReloadsAStableButChangingCache() {
		jdbc().update("update test_dept set name = concat(name, '*')");
		// The stamp is unchanged, so the forced check keeps the cached name for getValue.
		pool.forceLoadCacheIfNecessary("T_SC");
		assertEquals("研发", pool.getValue("T_SC", "1"));

		// The upper-case table name still matches, and a new stamp is written for T_SC. The next
		// forced check then reloads it.
		pool.notifyRefresh("TEST_DEPT");
		assertNotEquals("2020-01-01 00:00:00", jdbc().queryForObject(
				"select change_stamp from FW_STABILITY_DATA_POOL where cache_name = 'T_SC'", String.class));
		pool.forceLoadCacheIfNecessary("T_SC");
		assertEquals("研发*", pool.getValue("T_SC", "1"));
	}

	@Test
	public void getValueMapsEachOfCommaSeparatedKeysAndFallsBackToTheKey() {
		// Each comma-separated key is mapped on its own. An unknown key such as x passes through,
		// and null gives "".
		assertEquals("研发,x,销售", pool.getValue("T_NC", "1,x,2"));
		assertEquals("x", pool.getValue("T_NC", "x"));
		assertEquals("", pool.getValue("T_NC", null));
	}

	@Test
	public void dataDisplayMapperMapsCodeFieldsToNames() {
		DataDisplayMapper mapper = new DataDisplayMapper();
		mapper.setStabilityUiDataPool(pool);
		Map<String, String> row = new HashMap<String, String>();
		row.put("dept", "1");
		row.put("depts", "1,2");
		// "dept->deptName@T_NC" keeps the code and writes the name into a new field. "depts@T_SC"
		// replaces the codes in place, one name per comma-separated code.
		mapper.mapping(Arrays.asList(row), new String[] { "dept->deptName@T_NC", "depts@T_SC" });
		assertEquals("{dept=1, deptName=研发, depts=研发,销售}", new TreeMap<String, String>(row).toString());

		row.put("dept", "11");
		// Mapping one row returns that map with the field replaced.
		assertEquals("后端", mapper.mapping(row, new String[] { "dept@T_UN" }).get("dept"));
	}

	@Test
	public void oriPoolLoadsItsOwnTableAndReloadsOnNotifyRefresh() {
		OriStabilityUiDataPool oriPool = bean(OriStabilityUiDataPool.class);
		// The table name must be set before initPool.
		oriPool.setPoolTableName("FW_STABILITY_DATA_POOL");
		oriPool.initPool();
		assertEquals("研发", oriPool.getValue("T_NC", "1"));
		assertEquals("研发", oriPool.getValue("T_UN", "1"));
		assertEquals("研发", ((TreeNode) oriPool.getRootTreeNodeFromCache("T_TREE").getSubTreeNodeList().get(0)).getName());

		jdbc().update("update test_dept set name = concat(name, '*')");
		// This pool also keeps T_NC unchanged until notifyRefresh. After that call, T_NC, the tree
		// and T_SC all show the new names.
		assertEquals("研发", oriPool.getValue("T_NC", "1"));
		oriPool.notifyRefresh("test_dept");
		assertEquals("研发*", oriPool.getValue("T_NC", "1"));
		assertEquals("研发*", ((TreeNode) oriPool.getRootTreeNodeFromCache("T_TREE").getSubTreeNodeList().get(0)).getName());
		assertEquals(Arrays.asList("研发*", "销售*"), Arrays.asList(oriPool.getKeyAndValueCol("T_SC")[1]));
	}
}
