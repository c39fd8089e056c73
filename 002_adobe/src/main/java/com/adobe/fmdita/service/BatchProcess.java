package com.adobe.fmdita.service;

import java.util.List;
import java.util.function.Function;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.guides.core.exception.GuidesException;

/**
 * Runs work over many items in batches, so that changes are saved batch by batch.
 */
@Component(immediate = true)
@Service(BatchProcess.class)
public class BatchProcess {

	private static final Logger log = LoggerFactory.getLogger(BatchProcess.class);

	/**
	 * Processes the items in order, calling afterBatch after every batchSize items and after the
	 * last. Stops when afterBatch returns false.
	 *
	 * @return number of items processed
	 */
	public <T> int runBatchJob(List<T> items, BatchOperation<T> operation, long batchSize) {
		int processed = 0;
		int inBatch = 0;
		for (T item : items) {
			// The result is not used: every item counts as processed, whatever processItem
			// returns.
			operation.processItem(item);
			processed++;
			// A batchSize of 0 or less makes every item its own batch.
			if (++inBatch >= batchSize) {
				inBatch = 0;
				if (!operation.afterBatch(processed)) {
					log.warn("Batch job stopped after {} of {} items", processed, items.size());
					return processed;
				}
			}
		}
		// Closes the last partial batch, e.g. 5 items in batches of 2 call afterBatch at 2, 4 and
		// 5; this last result is not checked.
		if (inBatch > 0) {
			operation.afterBatch(processed);
		}
		return processed;
	}

	/**
	 * Hands the nodes to the work batch by batch and saves the state after each batch.
	 */
	public void processNodeBatchAndSave(List<NodeHolder> nodes, Function<List<NodeHolder>, Boolean> work,
			long batchSize, State state) {
		// Kept at least 1 so the loop advances, e.g. 5 nodes in size 2 give batches of 2, 2 and 1.
		int size = (int) Math.max(1, batchSize);
		for (int from = 0; from < nodes.size(); from += size) {
			// subList is a view of nodes, so nodes must not change in size while work runs.
			List<NodeHolder> batch = nodes.subList(from, Math.min(nodes.size(), from + size));
			work.apply(batch);
			try {
				state.save();
			} catch (Exception e) {
				throw new GuidesException("Failed to save batch", e);
			}
		}
	}
}
