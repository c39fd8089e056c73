package com.adobe.fmdita.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up an OSGi service from code that is not a component, through the bundle of the caller.
 */
public final class OSGIServiceUtil {

	private OSGIServiceUtil() {
	}

	/**
	 * @return the highest ranked service registered under the given class, or null when none is
	 *         registered or the caller's bundle is not active
	 */
	public static <T> T getService(Class<?> caller, Class<T> clazz) {
		// Null when the caller's class was not loaded by a bundle.
		Bundle bundle = FrameworkUtil.getBundle(caller);
		if (bundle == null) {
			return null;
		}
		BundleContext context = bundle.getBundleContext();
		// The context is null while the bundle is not started.
		if (context == null) {
			return null;
		}
		ServiceReference<T> ref = context.getServiceReference(clazz);
		// getService can still return null if the service went away after the reference was read.
		return ref == null ? null : context.getService(ref);
	}
}
