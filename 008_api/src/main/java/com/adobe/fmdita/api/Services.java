/*
 * Holds one shared instance that caches the Replicator, ResourceResolverFactory and
 * DITASearchSerializer services found in the OSGi bundle context. getInstance creates the instance
 * and runs init once. Each getter that finds its field still null calls init again, which looks up
 * all three services and stores the ones found through the setters. init throws GuidesApiException
 * only while the static retry counter is at most 5; after that, a missing service comes back from
 * its getter as null.
 */
package com.adobe.fmdita.api;

import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.day.cq.replication.Replicator;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Services {

	private static Services services = null;
	private Replicator replicator = null;
	private ResourceResolverFactory resourceResolverFactory = null;
	private DITASearchSerializer serializer = null;
	/**
	 * The constructor sets it to -1, so the first init call raises it to 0; init reads it to
	 * decide whether a failure is thrown.
	 */
	private static volatile int retryCount;

	private static final Logger log = LoggerFactory.getLogger(Services.class);

	private Services() {
		retryCount = -1;
	}

	public static Services getInstance() {
		if (services != null) {
			return services;
		}

		// The second null check inside the lock stops two threads that both saw null from each
		// creating an instance. An init failure here is only logged, so the caller still gets the
		// instance with some services unset.
		synchronized (Services.class) {
			if (services == null) {
				log.debug("Setting a new instance for Services");
				services = new Services();

				try {
					Services.init();
				} catch (GuidesApiException e) {
					log.debug("API service initialization error: {}", e.getMessage());
				}
			}
		}

		return services;
	}

	public void setReplicator(Replicator replicator) {
		this.replicator = replicator;
	}

	public Replicator getReplicator() throws GuidesApiException {
		if (replicator == null) {
			log.debug("reinitializing since the Replicator is null");
			init();
		}
		return replicator;
	}

	public void setResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
		this.resourceResolverFactory = resourceResolverFactory;
	}

	public ResourceResolverFactory getResourceResolverFactory() throws GuidesApiException {
		if (resourceResolverFactory == null) {
			init();
		}
		return resourceResolverFactory;
	}

	public DITASearchSerializer getSerializer() throws GuidesApiException {
		if (serializer == null) {
			init();
		}
		return serializer;
	}

	public void setSerializer(DITASearchSerializer serializer) {
		this.serializer = serializer;
	}

	public static synchronized int incrementRetryCount() {
		// Post-increment returns the count from before the increment.
		return retryCount++;
	}

	public static synchronized int getRetryCount() {
		return retryCount;
	}

	private enum CLASS_TYPE {
		REPLICATOR, RESOLVER, DITASEARCH;
	}

	@SuppressWarnings("unused")
	private static synchronized boolean init() throws GuidesApiException {

		incrementRetryCount();

		log.debug("Initialiazing api service , retry count={}", getRetryCount());

		BundleContext context = Activator.getBundleContext();

		boolean hasError = false;

		// The non-short-circuit OR runs all three lookups even after one fails, so every
		// registered service is still stored.
		hasError = hasError | setService(context, CLASS_TYPE.REPLICATOR);
		hasError = hasError | setService(context, CLASS_TYPE.RESOLVER);
		hasError = hasError | setService(context, CLASS_TYPE.DITASEARCH);

		// only report the failure while the retry budget is not exhausted
		if (hasError == true && getRetryCount() <= 5) {
			// Worked count: failing calls one to six see counts 0 to 5 and throw; the seventh sees
			// 6, skips the throw and returns true.
			throw new GuidesApiException(
					"Unable to initialize API services correctly. Check whether the bundle has been initialized correctly.");

		}

		return hasError;

	}

	/**
	 * Returns true when the context has no reference for the type. Otherwise it writes the service
	 * onto the static instance, which getInstance assigns before calling init.
	 */
	private static boolean setService(BundleContext context, CLASS_TYPE class_type) {

		ServiceReference sRef = null;
		Boolean hasError = false;

		switch (class_type) {
			case REPLICATOR: {
				sRef = context.getServiceReference(Replicator.class);
			}
				break;
			case RESOLVER: {
				sRef = context.getServiceReference(ResourceResolverFactory.class);
			}
				break;
			case DITASEARCH: {
				sRef = context.getServiceReference(DITASearchSerializer.class);
			}
				break;
			default:
				break;
		}

		if (sRef != null) {
			switch (class_type) {
				case REPLICATOR: {
					services.setReplicator((Replicator) context.getService(sRef));
				}
					break;
				case RESOLVER: {
					services.setResourceResolverFactory((ResourceResolverFactory) context.getService(sRef));
				}
					break;
				case DITASEARCH: {
					services.setSerializer((DITASearchSerializer) context.getService(sRef));
				}
					break;
				default:
					return true;
			}
		} else {
			hasError = true;
		}

		return hasError;
	}

}
