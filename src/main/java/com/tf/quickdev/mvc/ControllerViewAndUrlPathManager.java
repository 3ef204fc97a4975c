package com.tf.quickdev.mvc;

import com.tf.quickdev.mvc.anno.Module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives a controller class its module path: the @Module(viewPath) on the package-info of its package or of the
 * nearest enclosing package, "" where there is none.
 */
public class ControllerViewAndUrlPathManager {

	private static final ControllerViewAndUrlPathManager instance = new ControllerViewAndUrlPathManager();

	private Map<Class<?>, String> modulePathMap = new ConcurrentHashMap<Class<?>, String>();

	public static ControllerViewAndUrlPathManager getInstance() {
		return instance;
	}

	public void reloadPathInfo() {
		// This swaps in a fresh map instead of clearing, so each path is looked up again on next
		// use.
		modulePathMap = new ConcurrentHashMap<Class<?>, String>();
	}

	public String getModulePath(Class<?> controllerClass) {
		String modulePath = modulePathMap.get(controllerClass);
		if (modulePath == null) {
			modulePath = "";
			for (String packageName = controllerClass.getPackage().getName(); !packageName.equals(""); packageName = packageName
					.substring(0, Math.max(packageName.lastIndexOf('.'), 0))) {
				try {
					// Passing false reads the annotation without running the class's static
					// initialisers.
					Module module = Class.forName(packageName + ".package-info", false, controllerClass.getClassLoader())
							.getAnnotation(Module.class);
					if (module != null) {
						modulePath = module.viewPath();
						break;
					}
				} catch (ClassNotFoundException e) {
					// no package-info here: look at the enclosing package
				}
			}
			// The "" result is cached too, so a package tree without @Module is searched only once
			// per class.
			modulePathMap.put(controllerClass, modulePath);
		}
		return modulePath;
	}
}
