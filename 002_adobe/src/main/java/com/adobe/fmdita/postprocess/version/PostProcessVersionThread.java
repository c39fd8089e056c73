/*
 * Runs its parent's queue loop and overrides only how a task's payload is read and how it runs,
 * both by casting to PostProcessVersion.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.postprocess.PostProcessService;

import java.util.LinkedList;

/** A worker that takes version post-processing tasks from the shared queue. */
public class PostProcessVersionThread extends PostProcessService {

	public PostProcessVersionThread(int index, LinkedList<PostProcessVersion> queue, String[] processing) {
		super(index, queue, processing);
	}

	@Override
	protected String payload(Object task) {
		return ((PostProcessVersion) task).getPayload();
	}

	@Override
	protected void execute(Object task) {
		((PostProcessVersion) task).run();
	}
}
