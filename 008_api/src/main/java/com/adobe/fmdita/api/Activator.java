package com.adobe.fmdita.api;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: keeps the bundle context from which the API's services are looked up.
 */
public class Activator implements BundleActivator {

	private static BundleContext bundleContext;

	public static BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void start(BundleContext context) {
		bundleContext = context;
	}

	@Override
	public void stop(BundleContext context) {
		// Cleared on stop, so getBundleContext returns null before start and after stop.
		bundleContext = null;
	}
}
