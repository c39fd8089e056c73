package com.adobe.fmdita.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.common.State;
import com.adobe.fmdita.output.Preset;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.google.gson.annotations.Expose;

/**
 * A named group of maps whose outputs are generated together.
 */
public class MapCollection {

	private static final Logger log = LoggerFactory.getLogger(MapCollection.class);

	@Expose
	private final String id;
	@Expose
	private final String title;
	@Expose
	private final String thumbnail;
	@Expose
	private final List<MapCollectionEntry> entries = new ArrayList<>();

	/**
	 * transient keeps the session and the path out of Gson output.
	 */
	private final transient String collectionPath;
	private final transient Session session;

	/**
	 * Entries are read once here; later changes in the repository are not seen by this object.
	 */
	MapCollection(Node node) throws RepositoryException {
		this.session = node.getSession();
		this.id = node.getName();
		// A missing title or thumbnail becomes an empty string.
		this.title = JcrUtils.getStringProperty(node, "title", "");
		this.thumbnail = JcrUtils.getStringProperty(node, "thumbnail", "");
		this.collectionPath = node.getPath();
		// A collection without an entries node has an empty list.
		if (node.hasNode(MapCollectionEntry.ENTRIES)) {
			NodeIterator it = node.getNode(MapCollectionEntry.ENTRIES).getNodes();
			while (it.hasNext()) {
				entries.add(MapCollectionEntry.fromNode(it.nextNode()));
			}
		}
	}

	public String getCollectionPath() {
		return collectionPath;
	}

	/** @return the entry with the id, or null */
	public MapCollectionEntry getEntry(String entryID) {
		for (MapCollectionEntry entry : entries) {
			if (entry.getId().equals(entryID)) {
				return entry;
			}
		}
		return null;
	}

	/** Adds the entry under a new id and writes it; the caller saves the session. @return the id */
	public String addAndSaveEntry(Session session, MapCollectionEntry entry) throws RepositoryException {
		// Any id on the given entry is ignored; a fresh random id is used.
		String entryID = UUID.randomUUID().toString();
		MapCollectionEntry stored = new MapCollectionEntry(entryID, entry.getSource(), entry.getTitle(), entry.getPresets());
		// Written before it is added to the list, so a failed write leaves the list unchanged.
		stored.save(session, collectionPath);
		entries.add(stored);
		return entryID;
	}

	/** Removes the entry; the caller saves the session. */
	public void removeEntry(Session session, String entryID) throws RepositoryException {
		String path = collectionPath + "/" + MapCollectionEntry.ENTRIES + "/" + entryID;
		// An id without a node is still removed from the list.
		if (session.nodeExists(path)) {
			session.getNode(path).remove();
		}
		entries.removeIf(e -> e.getId().equals(entryID));
	}

	/**
	 * Starts the publish workflow for each preset of the selected entries (all entries when none
	 * are selected), recording an output history entry for each with the session the collection
	 * was read with.
	 */
	public void generate(WorkflowSession wfSession, List<String> selectedIDs) throws RepositoryException, WorkflowException {
		OutputHistory outputHistory = OSGIServiceUtil.getService(MapCollection.class, OutputHistory.class);
		AEMVars aemVars = OSGIServiceUtil.getService(MapCollection.class, AEMVars.class);
		// One model for every entry; the key is a path below the workflow root.
		WorkflowModel model = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
		for (MapCollectionEntry entry : entries) {
			// An empty selection means all entries; unknown ids match nothing.
			if (!selectedIDs.isEmpty() && !selectedIDs.contains(entry.getId())) {
				continue;
			}
			for (String preset : entry.getPresets()) {
				// Each preset gets its own history node, which the workflow receives as
				// outputHistoryPath.
				Node historyNode = outputHistory.generateOutputHistoryNode(entry.getSource(), new State(session)).getJcrNode();
				Preset.populateHistoryNode(historyNode, entry.getSource(), preset, true);
				WorkflowData data = wfSession.newWorkflowData("JCR_PATH", entry.getSource());
				data.getMetaDataMap().put("operation", "GENERATEOUTPUT");
				data.getMetaDataMap().put("outputName", preset);
				data.getMetaDataMap().put("outputHistoryPath", historyNode.getPath());
				// A failure here ends the loop; workflows already started are not undone.
				wfSession.startWorkflow(model, data);
				log.info("Started generation of {} for {} in collection {}", preset, entry.getSource(), id);
			}
		}
	}
}
