package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.commons.scheduler.Job;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;

/**
 * A service that removes stale nodes every day at a set time. The path to clean and the property
 * holding each node's time can be changed on the service's config node; the job gets them in its
 * configuration under getPathNodeProp() and "time_prop".
 */
public abstract class PurgeServiceBase {

	protected static final Logger log = LoggerFactory.getLogger(PurgeServiceBase.class);
	protected static final String TIME_PROP = "time_prop";
	/**
	 * 86,400 seconds, so after the first run the job repeats once a day.
	 */
	private static final long ONE_DAY_SECONDS = 24L * 60 * 60;

	private String jobId;

	public void activate(final ComponentContext ctx) {
		// Defaults are filled in first, so the job gets a complete configuration when the config
		// node is missing, unreadable or lacks a property.
		Map<String, Serializable> config = new HashMap<>();
		config.put(getPathNodeProp(), getDefaultCleanupPath());
		config.put(TIME_PROP, getDefaultTimeProp());
		try (ClosableResolver resolver = getClosableResourceFactory().getResolver("fmdita-serviceuser")) {
			Session session = resolver.getResolver().adaptTo(Session.class);
			Node configNode = getOrCreateConfigNode(session);
			if (configNode != null) {
				if (configNode.hasProperty(getPathNodeProp())) {
					config.put(getPathNodeProp(), configNode.getProperty(getPathNodeProp()).getString());
				}
				if (configNode.hasProperty(TIME_PROP)) {
					config.put(TIME_PROP, configNode.getProperty(TIME_PROP).getString());
				}
				// Persists the config node, which getOrCreateConfigNode may have just created.
				session.save();
			}
		} catch (Exception e) {
			// Any failure only falls back to the defaults; the job is still scheduled below.
			log.warn("{}: using default settings, config node not readable: {}", getServiceName(), e.getMessage());
		}
		// The first run is the next occurrence of getPurgeTime().
		jobId = getScheduler().Schedule(getCleanUpJob(), config, nextRun(getPurgeTime()), getJobTitle(),
				getServiceName(), -1, ONE_DAY_SECONDS);
		log.info("{} scheduled daily at {} as {}", getServiceName(), getPurgeTime(), jobId);
	}

	public void deactivate() {
		// jobId is cleared, so a second deactivate does nothing.
		if (jobId != null && getScheduler() != null) {
			getScheduler().Unschedule(jobId);
			jobId = null;
		}
	}

	/** @return next time of day "H:MM" from now; midnight when it can't be read */
	static java.util.Date nextRun(String time) {
		int hour = 0;
		int minute = 0;
		try {
			// "7:30" gives 07:30 and "7" gives 07:00. If the minute fails to parse, the hour
			// already read is kept with minute 0. A null or unparsable hour gives midnight.
			String[] parts = time.trim().split(":");
			hour = Integer.parseInt(parts[0]);
			minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (RuntimeException e) {
			log.warn("Invalid purge time {}, using 0:00", time);
		}
		Calendar next = Calendar.getInstance();
		// Calendar is lenient by default, so an out-of-range value such as "25:00" rolls over to
		// 01:00 of the next day.
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time equal to now also moves to tomorrow, so the first run is never in the past.
		if (!next.after(Calendar.getInstance())) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTime();
	}

	/** @return time of day ("H:MM") the purge runs at */
	protected String getPurgeTime() {
		return "0:00";
	}

	/** @return age in days after which a node is purged */
	protected abstract Long getPurgeDuration();

	protected abstract String getServiceName();

	/** @return name of the config property (and job configuration key) holding the path to clean */
	protected abstract String getPathNodeProp();

	protected abstract String getDefaultCleanupPath();

	/** @return name of the node property that holds a node's time, when not set on the config node */
	protected abstract String getDefaultTimeProp();

	protected abstract String getJobTitle();

	protected abstract ClosableResourceFactory getClosableResourceFactory();

	protected abstract JobScheduler getScheduler();

	protected abstract Node getOrCreateConfigNode(Session session);

	protected abstract Job getCleanUpJob();
}
