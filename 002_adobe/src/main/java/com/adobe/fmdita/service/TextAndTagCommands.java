/*
 * Keeps a smart-suggestion index in the repository and mirrors each change to an external AI
 * service. The node at INDEX_ROOT holds the indexed folders in its multi-valued "paths" property
 * and one child entry per indexed document, named from its uuid. folderProfileIndexing changes the
 * folder list and indexes or drops whole trees, postprocessing indexes one document when its path
 * lies under a listed folder, and getPathUuidMapping tells whether a file has an entry. Each entry
 * written or removed is passed to send, which posts a JSON action only when a service URL is
 * configured.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.uuid.UuidUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;

/**
 * Keeps the smart-suggestion index: the folders that folder profiles give to the AI service
 * ("ai_config_content"), and one entry per indexed document under /var/dxml/smartsuggest. Each
 * document indexed or dropped is sent to the AI service when its URL is set.
 */
@Component(metatype = true, label = "Smart suggestion indexing")
@Service(TextAndTagCommands.class)
public class TextAndTagCommands {

	private static final Logger log = LoggerFactory.getLogger(TextAndTagCommands.class);

	static final String INDEX_ROOT = "/var/dxml/smartsuggest";
	static final String PATHS = "paths";
	static final String SERVICE_USER = "fmdita-serviceuser";

	/**
	 * The empty default leaves send doing nothing until a URL is configured.
	 */
	@Property(label = "AI service URL", value = "")
	static final String AI_SERVICE_URL = "ai.service.url";

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	private String serviceUrl = "";
	/**
	 * One thread, so asynchronous postprocessing calls run one after another in the order they
	 * were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Activate
	protected void activate(Map<String, Object> props) {
		// A missing property yields "", which disables calls to the AI service.
		serviceUrl = PropertiesUtil.toString(props.get(AI_SERVICE_URL), "");
	}

	@Deactivate
	protected void deactivate() {
		// Stops new submissions; tasks already queued still run.
		executor.shutdown();
	}

	/** Indexes the document with this uuid (bare, or in its file-name form "GUID-….dita") when it lies in an indexed folder. */
	public void postprocessing(String uuid, boolean async) {
		if (async) {
			// Resubmits the same work synchronously on the executor and returns at once; any
			// failure is then only logged by that task.
			executor.submit(() -> postprocessing(uuid, false));
			return;
		}
		try (ClosableResolver resolver = closableResourceFactory.getResolver(SERVICE_USER)) {
			Session session = resolver.getResolver().adaptTo(Session.class);
			String path = UuidUtils.getPathFromUUID(uuid, session);
			if (path != null && isUnder(path, indexedFolders(session))) {
				// The entry is keyed by the uuid read back from the path, not by the argument as
				// given.
				index(path, UuidUtils.getUUID(path, session), session);
				session.save();
			}
		} catch (Exception e) {
			log.error("Unable to index {} for smart suggestions", uuid, e);
		}
	}

	/** Adds folders to the index (indexing their documents) and drops others (removing theirs). */
	public void folderProfileIndexing(List<String> addedPaths, List<String> deletedPaths) {
		try (ClosableResolver resolver = closableResourceFactory.getResolver(SERVICE_USER)) {
			Session session = resolver.getResolver().adaptTo(Session.class);
			// Created when missing, so index can look up INDEX_ROOT and the folder list can be
			// stored.
			Node root = JcrUtils.getOrCreateByPath(INDEX_ROOT, "nt:unstructured", session);
			Set<String> folders = indexedFolders(session);
			if (deletedPaths != null) {
				// Deletions are applied before additions, so a folder in both lists ends up listed
				// and freshly indexed: deleted [/a] and added [/a] drop the entries of /a, then
				// index /a again.
				folders.removeAll(deletedPaths);
				for (String deleted : deletedPaths) {
					dropUnder(deleted, root);
				}
			}
			if (addedPaths != null) {
				folders.addAll(addedPaths);
			}
			// The LinkedHashSet keeps the old order and stores each folder once, even when added
			// twice.
			root.setProperty(PATHS, folders.toArray(new String[0]));
			if (addedPaths != null) {
				for (String added : addedPaths) {
					// A folder that does not exist is still recorded in the list, but nothing
					// below it is indexed.
					if (session.nodeExists(added)) {
						indexTree(session.getNode(added), session);
					}
				}
			}
			// One save for all changes; when an exception skips it the repository changes are not
			// saved, but AI service calls already made stay sent.
			session.save();
		} catch (Exception e) {
			log.error("Unable to update the smart suggestion index", e);
		}
	}

	/** @return path -> uuid of the file when it is indexed, else empty */
	public Map<String, String> getPathUuidMapping(String path, Session session) throws RepositoryException {
		Map<String, String> mapping = new HashMap<>();
		String uuidProp = path + "/jcr:content/fmUuid";
		if (session.propertyExists(uuidProp)) {
			String uuid = session.getProperty(uuidProp).getString();
			// Matches the entry by the same sanitized name index uses, so the raw uuid and the
			// entry name may differ.
			if (session.nodeExists(INDEX_ROOT + "/" + entryName(uuid))) {
				mapping.put(path, uuid);
			}
		}
		return mapping;
	}

	private void indexTree(Node node, Session session) throws RepositoryException {
		// An asset ends the descent; it is indexed only when its jcr:content carries fmUuid.
		if (node.isNodeType("dam:Asset")) {
			String uuidProp = "jcr:content/fmUuid";
			if (node.hasProperty(uuidProp)) {
				index(node.getPath(), node.getProperty(uuidProp).getString(), session);
			}
			return;
		}
		NodeIterator children = node.getNodes();
		while (children.hasNext()) {
			Node child = children.nextNode();
			// Skips content nodes of folders; only child folders and assets are walked.
			if (!"jcr:content".equals(child.getName())) {
				indexTree(child, session);
			}
		}
	}

	private void index(String path, String uuid, Session session) throws RepositoryException {
		// Reuses an existing entry, so indexing a document again updates its path and indexedAt
		// instead of adding a second entry.
		Node entry = JcrUtils.getOrAddNode(session.getNode(INDEX_ROOT), entryName(uuid), "nt:unstructured");
		entry.setProperty("uuid", uuid);
		entry.setProperty("path", path);
		entry.setProperty("indexedAt", Calendar.getInstance());
		send("index", uuid, path);
	}

	private void dropUnder(String folder, Node root) throws RepositoryException {
		// Entries are collected first and removed afterwards, so nothing is removed while the
		// children of root are being iterated.
		List<Node> drop = new ArrayList<>();
		NodeIterator entries = root.getNodes();
		while (entries.hasNext()) {
			Node entry = entries.nextNode();
			if (entry.hasProperty("path") && isUnder(entry.getProperty("path").getString(), Arrays.asList(folder))) {
				drop.add(entry);
			}
		}
		for (Node entry : drop) {
			// The AI service is told before the entry is removed, using the entry's stored uuid
			// and path.
			send("delete", entry.getProperty("uuid").getString(), entry.getProperty("path").getString());
			entry.remove();
		}
	}

	private Set<String> indexedFolders(Session session) throws RepositoryException {
		Set<String> folders = new LinkedHashSet<>();
		if (session.propertyExists(INDEX_ROOT + "/" + PATHS)) {
			for (Value v : session.getProperty(INDEX_ROOT + "/" + PATHS).getValues()) {
				folders.add(v.getString());
			}
		}
		return folders;
	}

	private static boolean isUnder(String path, Iterable<String> folders) {
		for (String folder : folders) {
			// A folder matches itself or, with a slash appended, its descendants: /a/b is under
			// /a, while /ab is not.
			if (path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/")) {
				return true;
			}
		}
		return false;
	}

	private static String entryName(String uuid) {
		// Each character other than a letter, digit, underscore or hyphen becomes an underscore,
		// so "x.dita" gives "x_dita".
		return uuid.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/** Tells the AI service; its failure leaves the local index as it is. */
	private void send(String action, String uuid, String path) {
		if (serviceUrl == null || serviceUrl.isEmpty()) {
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("action", action);
		body.addProperty("uuid", uuid);
		body.addProperty("path", path);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reading the status sends the request; any status of 300 or more, redirects included,
			// is only logged.
			int status = con.getResponseCode();
			if (status >= 300) {
				log.warn("AI service answered {} for {} of {}", status, action, path);
			}
			con.disconnect();
		} catch (IOException e) {
			// A malformed URL is an IOException too, so it is logged on each call rather than
			// failing the indexing.
			log.warn("AI service not reached for {} of {}", action, path, e);
		}
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory factory) {
		this.closableResourceFactory = factory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}
}
