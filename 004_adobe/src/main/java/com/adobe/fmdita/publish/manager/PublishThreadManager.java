package com.adobe.fmdita.publish.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the external publishing processes (renderers) on a bounded pool, so few run at once; callers
 * queue a task and wait on its own feedback flag.
 */
@Component(service = PublishThreadManager.class, immediate = true)
public class PublishThreadManager {

	private static final Logger log = LoggerFactory.getLogger(PublishThreadManager.class);
	/**
	 * At most two publish tasks and two server tasks run at once. Any more wait in the pool's
	 * unbounded queue.
	 */
	private static final int PUBLISH_THREADS = 2;
	private static final int FMPS_THREADS = 2;

	private ExecutorService publishPool;
	private ExecutorService fmpsPool;

	/**
	 * Queueing before activation throws NullPointerException. After deactivation, submit throws
	 * RejectedExecutionException.
	 */
	@Activate
	protected void activate() {
		publishPool = Executors.newFixedThreadPool(PUBLISH_THREADS);
		fmpsPool = Executors.newFixedThreadPool(FMPS_THREADS);
	}

	@Deactivate
	protected void deactivate() {
		// Interrupts running tasks and drops queued ones, which then never run.
		publishPool.shutdownNow();
		fmpsPool.shutdownNow();
	}

	public void queuePublishTask(Runnable task) {
		log.debug("Queueing publish task {}", task);
		// The returned Future is dropped, so an exception thrown by the task reaches no log here.
		publishPool.submit(task);
	}

	public void queueFMPSTask(Runnable task, String sourcePath) {
		// sourcePath is used only for this log line. Both pools are shared by all sources.
		log.debug("Queueing publishing server task for {}", sourcePath);
		fmpsPool.submit(task);
	}

	/** Nothing to release: tasks are not kept, each caller waits on its own task (another publish of the same source runs on). */
	public void dequeueFMPSTask(String sourcePath) {
	}
}
