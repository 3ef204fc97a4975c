/*
 * Sets up three dictionary caches stamped 2020-01-01: T_DEPT, T_EMP on test_emp with test_dept as
 * related table, and T_OTHER on test_other. It tests both dictionary managers and two
 * after-returning advices. Stamps are read back from FW_STABILITY_DATA_POOL and compared with what
 * the managers report. The Redis-backed manager is also checked for how it treats a highest-stamp
 * key already present in Redis.
 */
package com.tf.quickdev.component.ui.datapool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tf.common.util.redis.RedisUtil;
import com.tf.quickdev.QuickdevTestSupport;
import com.tf.quickdev.component.ui.datapool.anno.RefreshDataPool;

import java.sql.Timestamp;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class DictManagersAndAdvicesTest extends QuickdevTestSupport {

	/**
	 * A Timestamp's string form, which ends in ".0".
	 */
	private static final String OLD_STAMP = "2020-01-01 00:00:00.0";

	@Before
	public void insertCaches() {
		insertPoolCache("T_DEPT", "N", "Y", null, null);
		jdbc().update("insert into FW_STABILITY_DATA_POOL (cache_name, table_name, related_table_name, never_change, whether_stable,"
				+ " effective_flag, change_stamp) values ('T_EMP', 'test_emp', 'test_dept', 'N', 'Y', 'Y', '2020-01-01'),"
				+ " ('T_OTHER', 'test_other', null, 'N', 'Y', 'Y', '2020-01-01')");
	}

	private String stamp(String cacheName) {
		return String.valueOf(jdbc().queryForObject("select change_stamp from FW_STABILITY_DATA_POOL where cache_name = ?",
				Timestamp.class, cacheName));
	}

	private String maxStamp() {
		// The highest stamp among effective, stable caches, which the managers are expected to
		// report.
		return jdbc().queryForObject("select max(change_stamp) from FW_STABILITY_DATA_POOL"
				+ " where effective_flag = 'Y' and whether_stable = 'Y'", String.class);
	}

	@Test
	public void redisManagerLoadsTheStampsAtInitAndFollowsModifications() {
		RedisAndDBDictManager manager = bean(RedisAndDBDictManager.class);
		RedisTemplate redisTemplate = bean(RedisTemplate.class);
		// Deleting the key first makes init compute the highest stamp from the table.
		redisTemplate.delete(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp"));
		manager.init();
		assertEquals(maxStamp(), manager.getMaxStampVersion());
		assertTrue(manager.getAllDictName().contains("T_DEPT"));
		assertEquals(OLD_STAMP, manager.getAllDictName2StampVersionMap().get("T_EMP"));

		// The upper-case name still matches test_dept. It bumps T_DEPT, and T_EMP through its
		// related table, and the manager's map follows. T_OTHER keeps its stamp.
		manager.modifyDictVersion("TEST_DEPT");
		assertNotEquals(OLD_STAMP, stamp("T_DEPT"));
		assertEquals(stamp("T_EMP"), manager.getAllDictName2StampVersionMap().get("T_EMP"));
		assertEquals(OLD_STAMP, manager.getAllDictName2StampVersionMap().get("T_OTHER"));
		assertEquals(maxStamp(), manager.getMaxStampVersion());

		// With the key already in Redis, init keeps that value rather than reading the table.
		redisTemplate.opsForValue().set(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp"), "kept");
		manager.init();
		assertEquals("kept", manager.getMaxStampVersion());
		// A table no cache uses is expected to pass without an exception.
		manager.modifyDictVersion("no_such_table");
	}

	@Test
	public void dbManagerReadsAndModifiesTheStampsInTheDatabase() {
		OnlyDBDictManager manager = bean(OnlyDBDictManager.class);
		assertEquals(OLD_STAMP, String.valueOf(manager.getAllDictName2StampVersionMap().get("T_EMP")));
		assertTrue(manager.getAllDictName().contains("T_OTHER"));
		// Tables are given as one comma-separated string with spaces. A change to test_emp does
		// not reach T_DEPT, even though T_EMP is related to test_dept.
		manager.modifyDictVersion("test_other, test_emp");
		assertNotEquals(OLD_STAMP, stamp("T_OTHER"));
		assertNotEquals(OLD_STAMP, stamp("T_EMP"));
		assertEquals(OLD_STAMP, stamp("T_DEPT"));
		assertEquals(maxStamp(), manager.getMaxStampVersion());
	}

	/**
	 * A public static class with no interfaces, so ProxyFactory proxies it by subclassing with
	 * CGLIB.
	 */
	public static class DeptService {
		@RefreshDataPool("test_other, test_dept")
		public void updateDept() {
		}

		public void findDept() {
		}

		public void saveEmp() {
		}
	}

	/**
	 * The advice runs after each proxied method returns normally.
	 */
	private DeptService proxy(AfterReturningAdvice advice) {
		ProxyFactory proxyFactory = new ProxyFactory(new DeptService());
		proxyFactory.addAdvice(advice);
		return (DeptService) proxyFactory.getProxy();
	}

	@Test
	public void annotationAdviceRefreshesTheTablesOfTheAnnotatedMethod() {
		RefreshStabilityUiDataPoolAdvice advice = new RefreshStabilityUiDataPoolAdvice();
		advice.setStabilityUiDataPool(bean(StabilityUiDataPool.class));
		DeptService service = proxy(advice);
		// A method without the annotation leaves the stamps alone.
		service.findDept();
		assertEquals(OLD_STAMP, stamp("T_OTHER"));
		service.updateDept();
		assertNotEquals(OLD_STAMP, stamp("T_OTHER"));
		assertNotEquals(OLD_STAMP, stamp("T_DEPT"));
		// The context's dictionary manager is expected to report the new stamp right after the
		// advice runs.
		assertEquals(stamp("T_DEPT"), ((DictManagerInterface) context().getBean("dictManagerInterface"))
				.getAllDictName2StampVersionMap().get("T_DEPT"));
	}

	@Test
	public void noAnnotationAdviceRefreshesTheTablesOfTheMatchingMethodNames() {
		RefreshStabilityUiDataPoolNoAnnoAdvice advice = new RefreshStabilityUiDataPoolNoAnnoAdvice();
		advice.setStabilityUiDataPool(bean(StabilityUiDataPool.class));
		// Keys are regular expressions over method names, here joined with "|", and values are
		// table lists. findDept matches neither pattern.
		advice.setRefreshDataPoolAttrs(Collections.singletonMap("save.*|update.*", "test_emp"));
		DeptService service = proxy(advice);
		service.findDept();
		assertEquals(OLD_STAMP, stamp("T_EMP"));
		service.saveEmp();
		assertNotEquals(OLD_STAMP, stamp("T_EMP"));
		assertEquals(OLD_STAMP, stamp("T_DEPT"));
	}
}
