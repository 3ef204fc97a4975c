/*
 * Resolves beans by name from the root Spring web context stored in the servlet context, reaching
 * that context from a JSP page context when needed.
 */
package com.tf.quickdev.ext.spring.web;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Looks beans up in the web application context.
 */
public class SpringWebApplicationContextUtils {

	public static Object getBean(ServletContext servletContext, String beanName) {
		// getRequiredWebApplicationContext throws IllegalStateException when no root context has
		// been registered yet.
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(beanName);
	}

	public static Object getBean(PageContext pageContext, String beanName) {
		return getBean(pageContext.getServletContext(), beanName);
	}
}
