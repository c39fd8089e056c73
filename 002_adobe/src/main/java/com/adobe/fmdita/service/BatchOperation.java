package com.adobe.fmdita.service;

/**
 * Work done on the items of a batch job, one by one, with a step after each batch (e.g. commit).
 */
public interface BatchOperation<T> {

	/** @return whether the item was processed */
	boolean processItem(T item);

	/**
	 * @param processed number of items processed so far
	 * @return false to stop the job
	 */
	boolean afterBatch(int processed);
}
