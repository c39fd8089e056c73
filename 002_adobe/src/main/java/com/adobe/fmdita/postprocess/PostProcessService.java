package com.adobe.fmdita.postprocess;

import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker: takes post-processing tasks from the shared queue and runs them, one at a time;
 * processing[index] holds the payload being worked on.
 */
public class PostProcessService implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(PostProcessService.class);
	private final int index;
	private final Deque<?> queue;
	private final String[] processing;
	private volatile boolean aborted = false;

	public PostProcessService(int index, Deque<?> queue, String[] processing) {
		this.index = index;
		this.queue = queue;
		this.processing = processing;
	}

	public void abort() {
		aborted = true;
	}

	/** The payload a task works on. */
	protected String payload(Object task) {
		return ((PostProcess) task).command.getPayload();
	}

	protected void execute(Object task) {
		((PostProcess) task).run();
	}

	@Override
	public void run() {
		while (!aborted) {
			Object task;
			synchronized (queue) {
				// Waits in a loop so that a spurious wakeup, or a task another worker took first,
				// sends this worker back to waiting.
				while (queue.isEmpty() && !aborted) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// Restores the interrupt flag before leaving, so the owner of the thread
						// can still see it.
						Thread.currentThread().interrupt();
						return;
					}
				}
				if (aborted) {
					return;
				}
				task = queue.poll();
			}
			// Set outside the lock, so others can read it while the task runs. The finally clears
			// it even when the task fails.
			processing[index] = payload(task);
			try {
				execute(task);
			} catch (RuntimeException e) {
				log.warn("Post processing of {} failed", processing[index], e);
			} finally {
				processing[index] = null;
			}
		}
	}
}
