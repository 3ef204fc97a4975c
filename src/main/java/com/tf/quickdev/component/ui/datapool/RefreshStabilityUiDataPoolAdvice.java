/*
 * Spring after-returning advice: once an advised method returns normally, it checks the target
 * class's own method for RefreshDataPool and, if present, passes the annotation's trimmed value to
 * the pool's notifyRefresh; otherwise it only logs.
 */
package com.tf.quickdev.component.ui.datapool;

import com.tf.quickdev.component.ui.datapool.anno.RefreshDataPool;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.AfterReturningAdvice;

public class RefreshStabilityUiDataPoolAdvice implements AfterReturningAdvice {
	private static final Log log = LogFactory
			.getLog(RefreshStabilityUiDataPoolAdvice.class);

	private StabilityUiDataPool stabilityUiDataPool;

	public void setStabilityUiDataPool(StabilityUiDataPool stabilityUiDataPool) {
		this.stabilityUiDataPool = stabilityUiDataPool;
	}

	@Override
	public void afterReturning(Object returnValue, Method method,
			Object[] args, Object target) throws Throwable {
		// The method is looked up again on the target's class so that an annotation placed on the
		// implementation, not on the interface, is found; getMethod sees only public methods and
		// throws if none matches.
		Method priMethod = target.getClass().getMethod(
				method.getName(), method.getParameterTypes());
		if (priMethod.isAnnotationPresent(RefreshDataPool.class)) {
			RefreshDataPool rdpAnnoValue = priMethod
					.getAnnotation(RefreshDataPool.class);
			log.info("******************************************");
			log.info(method.getName() + " : " + target.getClass().getSimpleName());
			log.info("Notify " + rdpAnnoValue.value() + " refresh");
			stabilityUiDataPool.notifyRefresh(rdpAnnoValue.value().trim());
			log.info("******************************************");
		} else {
			log.info("******** No refresh operate ["
					+ method.getName() + " : "
					+ target.getClass().getSimpleName() + "]*******");
		}
	}
}
