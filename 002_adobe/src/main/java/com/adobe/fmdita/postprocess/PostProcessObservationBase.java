package com.adobe.fmdita.postprocess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** What the post-processing observers share: the on/off switch and their worker threads. */
public abstract class PostProcessObservationBase {
	/**
	 * Named after the subclass, so logs show which observer wrote them.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	/** Whether the post-processing launchers are enabled ("postprocess.enablelaunchers"). */
	protected boolean isEnabled = true;

	/**
	 * initThreads and deinitThreads start and stop the observer's worker threads.
	 */
	public abstract void initThreads();

	public abstract void deinitThreads();
}
