/*
 * Stores bulk activation collections as Sling resources and reports them as javax.json values.
 * Every method that takes a collection path resolves it through the private collection helper,
 * which rejects any path outside ROOT with IllegalArgumentException. Creating methods stamp
 * created and createdBy, and property or map changes stamp lastModified and lastModifiedBy through
 * modified. Changes are saved only when the commit flag is true; with false, the caller must
 * commit the resolver later. Persistence failures surface as IllegalStateException.
 */
package com.adobe.fmdita.service;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;

/**
 * Bulk activation collections: named sets of maps to activate together, with a history of their
 * activations. A collection is a node under /var/dxml/bulkactivationcollections with its
 * properties (jcr:title, ...), its maps in "maps" (multi-valued) and one child of "history" per
 * activation; that child is the progress node the activation writes its log (jcr:data) and
 * status to.
 */
@Component
@Service(BulkActivationCollectionManager.class)
public class BulkActivationCollectionManager {

	public static final String ROOT = "/var/dxml/bulkactivationcollections";
	static final String MAPS = "maps";
	static final String HISTORY = "history";
	static final String NT_UNSTRUCTURED = "nt:unstructured";

	/** Creates a collection named after its title; @return its path */
	public String doPostCollection(ResourceResolver resolver, String title, Map<String, Object> properties, boolean commit) {
		try {
			// ROOT is made on first use; autoCommit false means it is not saved on its own, only
			// with the collection when commit is true.
			Resource root = ResourceUtil.getOrCreateResource(resolver, ROOT, NT_UNSTRUCTURED, NT_UNSTRUCTURED, false);
			// Builds a slug: the title is trimmed and lowercased, and each run of characters other
			// than a-z, 0-9, _ and - becomes one hyphen, so "My Maps!" gives "my-maps-".
			String base = title == null ? "" : title.trim().toLowerCase().replaceAll("[^a-z0-9_-]+", "-");
			// A null or blank title gives the name "collection", but a title such as "!!!" gives
			// "-".
			String name = base.isEmpty() ? "collection" : base;
			// Appends -1, -2 and so on until the name is free, so a second "my-maps-" becomes
			// "my-maps--1".
			for (int i = 1; root.getChild(name) != null; i++) {
				name = (base.isEmpty() ? "collection" : base) + "-" + i;
			}
			// The caller's map is copied, and the puts that follow override any of the same keys
			// the caller gave.
			Map<String, Object> props = new HashMap<>(properties);
			props.put("jcr:primaryType", NT_UNSTRUCTURED);
			props.put("jcr:title", title);
			props.put("created", Calendar.getInstance());
			props.put("createdBy", resolver.getUserID());
			Resource collection = resolver.create(root, name, props);
			commit(resolver, commit);
			return collection.getPath();
		} catch (PersistenceException e) {
			throw new IllegalStateException("Unable to create collection " + title, e);
		}
	}

	public void setCollectionProperties(ResourceResolver resolver, String path, Map<String, Object> properties, boolean commit) {
		ModifiableValueMap props = collection(resolver, path).adaptTo(ModifiableValueMap.class);
		// Values are merged over the existing ones; keys that are not in the map keep their
		// values.
		props.putAll(properties);
		modified(props, resolver);
		commit(resolver, commit);
	}

	public ValueMap doGetProperties(ResourceResolver resolver, String path) {
		return collection(resolver, path).getValueMap();
	}

	/** Sets the maps of the collection to the paths given. */
	public void doPostMaps(ResourceResolver resolver, String path, JsonArray maps, boolean commit) {
		List<String> paths = new ArrayList<>();
		for (JsonValue v : maps) {
			// Non-string and blank entries are skipped and the rest are trimmed, so ["  /a ", "",
			// 3] stores ["/a"].
			if (v instanceof JsonString && !((JsonString) v).getString().trim().isEmpty()) {
				paths.add(((JsonString) v).getString().trim());
			}
		}
		ModifiableValueMap props = collection(resolver, path).adaptTo(ModifiableValueMap.class);
		// Replaces the whole list rather than appending to it.
		props.put(MAPS, paths.toArray(new String[0]));
		modified(props, resolver);
		commit(resolver, commit);
	}

	public JsonArray doGetMaps(ResourceResolver resolver, String path) {
		JsonArrayBuilder maps = Json.createArrayBuilder();
		for (String map : collection(resolver, path).getValueMap().get(MAPS, new String[0])) {
			JsonObjectBuilder entry = Json.createObjectBuilder().add("path", map);
			Resource mapResource = resolver.getResource(map);
			// Each stored path is reported even when no resource exists there any longer; name is
			// added only when the path resolves.
			entry.add("exists", mapResource != null);
			if (mapResource != null) {
				entry.add("name", mapResource.getName());
			}
			maps.add(entry);
		}
		return maps.build();
	}

	/** Adds an activation to the history; @return the path of the entry */
	public String doAddHistoryEntry(ResourceResolver resolver, String path, Map<String, Object> params, boolean commit) {
		try {
			Resource collection = collection(resolver, path);
			Resource history = collection.getChild(HISTORY);
			if (history == null) {
				// The history child is made on the first activation.
				history = resolver.create(collection, HISTORY, Map.of("jcr:primaryType", NT_UNSTRUCTURED));
			}
			Calendar now = Calendar.getInstance();
			// Names the entry by the current time in milliseconds; entries made in the same
			// millisecond get -1, -2 and so on.
			String name = "h" + now.getTimeInMillis();
			for (int i = 1; history.getChild(name) != null; i++) {
				name = "h" + now.getTimeInMillis() + "-" + i;
			}
			Map<String, Object> props = new HashMap<>(params);
			props.put("jcr:primaryType", NT_UNSTRUCTURED);
			props.put("created", now);
			props.put("createdBy", resolver.getUserID());
			Resource entry = resolver.create(history, name, props);
			commit(resolver, commit);
			return entry.getPath();
		} catch (PersistenceException e) {
			throw new IllegalStateException("Unable to add history entry to " + path, e);
		}
	}

	/** Entries newest first. */
	public JsonObject doGetHistory(ResourceResolver resolver, String path) {
		JsonArrayBuilder entries = Json.createArrayBuilder();
		for (Resource entry : historyEntries(resolver, path)) {
			entries.add(entryJson(entry));
		}
		return Json.createObjectBuilder().add("path", path).add(HISTORY, entries).build();
	}

	/** The latest activation alone, and how many there were. */
	public JsonObject doGetQuickHistory(ResourceResolver resolver, String path) {
		List<Resource> entries = historyEntries(resolver, path);
		JsonObjectBuilder result = Json.createObjectBuilder().add("path", path).add("count", entries.size());
		if (!entries.isEmpty()) {
			// historyEntries reverses the child order, so index 0 is the last child listed; with
			// no history, count is 0 and latest is absent.
			result.add("latest", entryJson(entries.get(0)));
		}
		return result.build();
	}

	public void doDeleteHistory(ResourceResolver resolver, String path, Set<String> entries, boolean commit) {
		try {
			Resource history = collection(resolver, path).getChild(HISTORY);
			for (String entry : entries) {
				// Only the last path segment is used, looked up under this collection's history,
				// so a full path and a bare name both work; unknown names are skipped.
				Resource r = history == null ? null : resolver.getResource(history, entry.substring(entry.lastIndexOf('/') + 1));
				if (r != null) {
					resolver.delete(r);
				}
			}
			commit(resolver, commit);
		} catch (PersistenceException e) {
			throw new IllegalStateException("Unable to delete history of " + path, e);
		}
	}

	/** Deletes the collections at the paths given; paths outside the collections are left. */
	public void doDeleteCollections(ResourceResolver resolver, String[] paths, boolean commit) {
		try {
			for (String path : paths) {
				// The slash after ROOT means ROOT itself and sibling paths such as ROOT + "x" are
				// skipped, not deleted.
				Resource r = path.startsWith(ROOT + "/") ? resolver.getResource(path) : null;
				if (r != null) {
					resolver.delete(r);
				}
			}
			commit(resolver, commit);
		} catch (PersistenceException e) {
			throw new IllegalStateException("Unable to delete collections", e);
		}
	}

	public JsonArray doGetCollections(ResourceResolver resolver) {
		JsonArrayBuilder result = Json.createArrayBuilder();
		Resource root = resolver.getResource(ROOT);
		if (root != null) {
			for (Resource c : root.getChildren()) {
				ValueMap props = c.getValueMap();
				result.add(Json.createObjectBuilder().add("path", c.getPath())
						.add("title", props.get("jcr:title", c.getName()))
						.add("maps", props.get(MAPS, new String[0]).length));
			}
		}
		return result.build();
	}

	/** Who created and last changed the collection, and when. */
	public JsonObject doGetAuditLogInfo(ResourceResolver resolver, String path) {
		ValueMap props = collection(resolver, path).getValueMap();
		JsonObjectBuilder info = Json.createObjectBuilder();
		for (String key : new String[] { "createdBy", "lastModifiedBy" }) {
			// Missing values come out as empty strings, so every key is always present.
			info.add(key, props.get(key, ""));
		}
		for (String key : new String[] { "created", "lastModified" }) {
			Calendar c = props.get(key, Calendar.class);
			// Calendars are written as Instant text, that is ISO-8601 in UTC.
			info.add(key, c == null ? "" : c.toInstant().toString());
		}
		return info.build();
	}

	private static Resource collection(ResourceResolver resolver, String path) {
		// Checks the prefix before resolving, so a null path or one outside ROOT fails the same
		// way as a missing one.
		Resource r = path == null || !path.startsWith(ROOT + "/") ? null : resolver.getResource(path);
		if (r == null) {
			throw new IllegalArgumentException("No bulk activation collection at " + path);
		}
		return r;
	}

	private static List<Resource> historyEntries(ResourceResolver resolver, String path) {
		List<Resource> entries = new ArrayList<>();
		Resource history = collection(resolver, path).getChild(HISTORY);
		if (history != null) {
			Iterator<Resource> it = history.listChildren();
			while (it.hasNext()) {
				// Inserting each child at index 0 reverses the listing order, so the last listed
				// child comes first.
				entries.add(0, it.next());
			}
		}
		return entries;
	}

	private static JsonObject entryJson(Resource entry) {
		ValueMap props = entry.getValueMap();
		JsonObjectBuilder json = Json.createObjectBuilder().add("path", entry.getPath());
		for (Map.Entry<String, Object> p : props.entrySet()) {
			Object v = p.getValue();
			// jcr: properties are left out, and only strings and calendars are written, so
			// numbers, booleans and arrays stored on an entry do not appear in the JSON.
			if (p.getKey().startsWith("jcr:")) {
				continue;
			} else if (v instanceof String) {
				json.add(p.getKey(), (String) v);
			} else if (v instanceof Calendar) {
				json.add(p.getKey(), ((Calendar) v).toInstant().toString());
			}
		}
		return json.build();
	}

	private static void modified(ModifiableValueMap props, ResourceResolver resolver) {
		props.put("lastModified", Calendar.getInstance());
		props.put("lastModifiedBy", resolver.getUserID());
	}

	private static void commit(ResourceResolver resolver, boolean commit) {
		// With commit false, the changes stay pending in the resolver.
		if (commit) {
			try {
				resolver.commit();
			} catch (PersistenceException e) {
				throw new IllegalStateException("Unable to save", e);
			}
		}
	}
}
