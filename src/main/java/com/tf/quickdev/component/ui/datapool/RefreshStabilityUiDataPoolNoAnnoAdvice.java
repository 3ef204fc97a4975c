/*
 * Spring after-returning advice that triggers pool refreshes by method name instead of by
 * annotation: refreshDataPoolAttrs maps a regular expression to a comma-separated list of table
 * names, and each configured name is sent to notifyRefresh separately.
 */
package com.tf.quickdev.component.ui.datapool;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.AfterReturningAdvice;

@SuppressWarnings("rawtypes")
public class RefreshStabilityUiDataPoolNoAnnoAdvice implements AfterReturningAdvice {

	private static final Log log = LogFactory
			.getLog(RefreshStabilityUiDataPoolNoAnnoAdvice.class);
	private StabilityUiDataPool stabilityUiDataPool;

	private Map refreshDataPoolAttrs;

	public void setRefreshDataPoolAttrs(Map refreshDataPoolAttrs) {
		this.refreshDataPoolAttrs = refreshDataPoolAttrs;
	}

	@SuppressWarnings("unchecked")
	public void afterReturning(Object returnValue, Method method,
			Object[] args, Object target) throws Throwable {
		String methodName = method.getName();
		Set entrySet = refreshDataPoolAttrs.entrySet();
		Iterator iterator = entrySet.iterator();
		// 方法名匹配配置的正则时，通知刷新对应的表格
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String regex = (String) entry.getKey();
			// String.matches needs the whole method name to match, so the pattern save matches
			// save but not saveUser; a name matching several patterns triggers each of their
			// lists.
			if (methodName.matches(regex)) {
				String[] cacheTableNameArr = ((String) refreshDataPoolAttrs.get(regex))
						.split(",");
				if (cacheTableNameArr.length != 0) {
					for (int i = 0; i < cacheTableNameArr.length; i++) {
						// Each name gets its own trimmed notifyRefresh call, so sys_user, sys_role
						// gives two calls.
						stabilityUiDataPool.notifyRefresh(cacheTableNameArr[i]
								.trim());
						log.info("******************************************");
						log.info(method.getName() + " : "
								+ target.getClass().getSimpleName());
						log.info("Notify " + cacheTableNameArr[i] + " refresh");
						log.info("******************************************");
					}
				}
			}
		}
	}

	public void setStabilityUiDataPool(
			StabilityUiDataPool stabilityUiDataPool) {
		this.stabilityUiDataPool = stabilityUiDataPool;
	}
}
