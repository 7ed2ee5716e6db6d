package com.wiyun.common.utils;

import java.lang.reflect.Method;

/**
 * A method found on a service proxy, with where its SIM slot argument goes, if it has one.
 */
class ReflectedMethod {
	final Object target;
	final Method method;
	boolean slotFound;
	boolean slotAfterArgs;

	ReflectedMethod(Object target, Method method) {
		this.target = target;
		this.method = method;
		// Set once here, so invoke can reach methods on service proxies whose classes are not
		// public.
		method.setAccessible(true);
	}

	/**
	 * Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
	 */
	Object invoke(Object... args) throws Exception {
		return method.invoke(target, args);
	}

	/**
	 * Calls the method with no arguments; null when that fails.
	 */
	Object getValue() {
		try {
			return invoke();
		} catch (Exception e) {
			return null;
		}
	}
}
