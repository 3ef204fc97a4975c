/*
 * Routes each request by the last segment of its URI to a controller method found by scanning the
 * Spring context's @Controller beans. It fills the method's arguments from the servlet objects or
 * request parameters, invokes it on a cached bean, and then either writes the result as JSON or
 * copies a Map result into request attributes and forwards to a JSP. init stores the servlet
 * context in a static field and builds the url map, so the static helpers that read the context
 * work only after init has run. A reload builds a new url map and swaps the reference in.
 */
package com.tf.quickdev.mvc;

import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.mvc.anno.Urls;
import com.tf.quickdev.mvc.anno.View;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The front controller: maps each @Url/@Urls value of the @Controller beans to its method, binds the request to
 * the method's parameters and answers its result as JSON (.ajax or @Ajax) or through the JSP its @View names.
 */
public class OursenDispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(OursenDispatcherServlet.class);

	/** the root of the JSPs that the @View values name */
	public static final String VIEW_ROOT = "/WEB-INF/views/";

	private static final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

	private static ServletContext servletContext;

	/**
	 * Volatile so that request threads see the map assigned by the latest reload. A reload never
	 * mutates a map that is already published; it fills a copy and then swaps the reference.
	 */
	private static volatile Map<String, Method> mappingMap = new HashMap<String, Method>();

	/**
	 * Holds one bean per controller class, fetched at first use. Until clearControllerBeanCache
	 * runs, requests keep using beans from the context that was current at that first use.
	 */
	private static Map<Class<?>, Object> controllerBeanCache = new ConcurrentHashMap<Class<?>, Object>();

	@Override
	public void init() {
		servletContext = getServletContext();
		// Empty names select every controller, so startup maps every @Url and @Urls value in the
		// context.
		reloadUrlMappingInfo("", "");
	}

	public static Map getMappingMap() {
		return mappingMap;
	}

	/**
	 * @return {the url's Method, the request parameter name of each of its parameters (null for the request,
	 *         response and session)}
	 */
	public static Object[] getMappingDetailInfo(String url) {
		// An unmapped url gives a null Method, which the overload dereferences at once.
		return getMappingDetailInfo(mappingMap.get(url));
	}

	private static Object[] getMappingDetailInfo(Method method) {
		Class<?>[] paramTypes = method.getParameterTypes();
		Annotation[][] paramAnnos = method.getParameterAnnotations();
		// Returns null when the names cannot be found for the class; a parameter then has a name
		// only through @Para.
		String[] discoveredNames = parameterNameDiscoverer.getParameterNames(method);
		String[] paramNames = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			// These parameters keep a null name because service passes the servlet objects
			// directly instead of reading a request parameter.
			if (ServletRequest.class.isAssignableFrom(paramTypes[i]) || ServletResponse.class.isAssignableFrom(paramTypes[i])
					|| HttpSession.class.isAssignableFrom(paramTypes[i])) {
				continue;
			}
			paramNames[i] = discoveredNames == null ? null : discoveredNames[i];
			// @Para takes precedence over the discovered name. For example, (String dictName,
			// HttpServletRequest r) gives ["dictName", null].
			for (Annotation anno : paramAnnos[i]) {
				if (anno instanceof Para) {
					paramNames[i] = ((Para) anno).value();
				}
			}
		}
		return new Object[] { method, paramNames };
	}

	/**
	 * Maps the urls of the controller named by its simple or full class name, or of every controller when both are
	 * empty.
	 */
	public static synchronized void reloadUrlMappingInfo(String simpleClassName, String fullClassName) {
		// hasText treats null, empty and whitespace-only text as absent, so ("", " ") also rescans
		// all controllers.
		boolean all = !StringUtils.hasText(simpleClassName) && !StringUtils.hasText(fullClassName);
		// A full reload starts empty, which drops urls of controllers that are gone. A partial
		// reload copies the current map so that other controllers' urls survive.
		Map<String, Method> newMappingMap = new HashMap<String, Method>(all ? new HashMap<String, Method>() : mappingMap);
		for (Object controller : getWebApplicationContext().getBeansWithAnnotation(Controller.class).values()) {
			// Strips a CGLIB proxy subclass so that the name checks and the declaring-class match
			// see the user's class.
			Class<?> controllerClass = ClassUtils.getUserClass(controller);
			if (!all && !controllerClass.getSimpleName().equals(simpleClassName)
					&& !controllerClass.getName().equals(fullClassName)) {
				continue;
			}
			// Removes the class's earlier urls first, so a url dropped from its annotations stops
			// resolving after the reload.
			newMappingMap.values().removeIf(method -> method.getDeclaringClass().equals(controllerClass));
			// getMethods lists public methods only, inherited ones included, so non-public methods
			// are never mapped.
			for (Method method : controllerClass.getMethods()) {
				if (method.isAnnotationPresent(Url.class)) {
					// A url claimed twice keeps whichever method is put last, and getMethods gives
					// no fixed order.
					newMappingMap.put(method.getAnnotation(Url.class).value(), method);
				}
				if (method.isAnnotationPresent(Urls.class)) {
					for (String url : method.getAnnotation(Urls.class).value()) {
						newMappingMap.put(url, method);
					}
				}
			}
		}
		// Published only once complete, so a concurrent request sees either the whole old map or
		// the whole new one. The synchronized modifier keeps two reloads from interleaving.
		mappingMap = newMappingMap;
		log.info("Url mappings: " + mappingMap.keySet());
	}

	public static void clearControllerBeanCache() {
		controllerBeanCache.clear();
	}

	private static WebApplicationContext getWebApplicationContext() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = request.getRequestURI();
		// Only the text after the last slash routes: /quickdev/any/Foo.ajax and /Foo.ajax both
		// look up "Foo.ajax". getRequestURI carries no query string.
		String url = uri.substring(uri.lastIndexOf('/') + 1);
		Method method = mappingMap.get(url);
		if (method == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, url + " is not mapped");
			return;
		}
		Class<?> controllerClass = method.getDeclaringClass();
		String modulePath = ControllerViewAndUrlPathManager.getInstance().getModulePath(controllerClass);
		String modulePrefix = modulePath.equals("") ? "" : modulePath + "/";
		// Gives JSPs the context path plus module path. For example, context /quickdev with module
		// sys gives /quickdev/sys/, and with no module it gives /quickdev/.
		request.setAttribute("urlPath", request.getContextPath() + "/" + modulePrefix);

		Class<?>[] paramTypes = method.getParameterTypes();
		// Parameter names are worked out again on every request; the url map stores only the
		// Method.
		String[] paramNames = (String[]) getMappingDetailInfo(method)[1];
		Object[] args = new Object[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			if (ServletRequest.class.isAssignableFrom(paramTypes[i])) {
				args[i] = request;
			} else if (ServletResponse.class.isAssignableFrom(paramTypes[i])) {
				args[i] = response;
			} else if (HttpSession.class.isAssignableFrom(paramTypes[i])) {
				args[i] = request.getSession();
			} else if (Map.class.isAssignableFrom(paramTypes[i])) {
				// Every request parameter is copied with its first value only, so a=1&a=2 binds a
				// to "1".
				Map<String, String> paramMap = new HashMap<String, String>();
				for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
					paramMap.put(entry.getKey(), entry.getValue()[0]);
				}
				args[i] = paramMap;
			} else {
				// Other parameters get the named request parameter as a String, or null when it is
				// absent. For invoke to accept the value, those parameters must be String-typed.
				args[i] = request.getParameter(paramNames[i]);
			}
		}

		// Looked up by type, so the class must resolve to a single bean in the context.
		Object controller = controllerBeanCache.computeIfAbsent(controllerClass,
				clazz -> getWebApplicationContext().getBean(clazz));
		Object result;
		try {
			result = method.invoke(controller, args);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} catch (InvocationTargetException e) {
			// Unwraps the controller's own exception as the cause and puts the url and argument
			// values in the message.
			throw new ServletException(url + " failed with " + Arrays.toString(args), e.getCause());
		}

		// JSON takes precedence over @View: a url ending in .ajax, or an @Ajax method, is written
		// as JSON even if @View is also present.
		if (url.endsWith(".ajax") || method.isAnnotationPresent(Ajax.class)) {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(JSONSerializer.toJSON(result).toString());
			return;
		}
		// Only a Map result reaches the JSP, with each entry stored as a request attribute under
		// its key's string form; any other result is dropped on this path.
		if (result instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
				request.setAttribute(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		// A non-JSON method without @View gets a NullPointerException here.
		String viewName = method.getAnnotation(View.class).value();
		// With module sys, "list" forwards to /WEB-INF/views/sys/list.jsp, while "|common/err"
		// forwards to /WEB-INF/views/common/err.jsp.
		String viewPath = viewName.startsWith("|") ? viewName.substring(1) : modulePrefix + viewName;
		request.getRequestDispatcher(VIEW_ROOT + viewPath + ".jsp").forward(request, response);
	}
}
