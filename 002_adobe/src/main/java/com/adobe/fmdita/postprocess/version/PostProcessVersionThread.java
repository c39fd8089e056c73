package com.adobe.fmdita.postprocess.version;

import java.util.LinkedList;

/**
 * A worker: takes version post-processing tasks from the shared queue and runs them, one at a
 * time; processing[index] holds the payload being worked on.
 */
public class PostProcessVersionThread implements Runnable {
	private final int index;
	private final LinkedList<PostProcessVersion> queue;
	private final String[] processing;
	private volatile boolean aborted = false;

	public PostProcessVersionThread(int index, LinkedList<PostProcessVersion> queue, String[] processing) {
		this.index = index;
		this.queue = queue;
		this.processing = processing;
	}

	public void abort() {
		aborted = true;
	}

	@Override
	public void run() {
		while (!aborted) {
			PostProcessVersion task;
			synchronized (queue) {
				while (queue.isEmpty() && !aborted) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				if (aborted) {
					return;
				}
				task = queue.poll();
			}
			processing[index] = task.getPayload();
			try {
				task.run();
			} finally {
				processing[index] = null;
			}
		}
	}
}
