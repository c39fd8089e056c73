package com.adobe.fmdita.service;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

/**
 * Lists the tags of the host.
 */
@Component(immediate = true)
@Service(TagsService.class)
public class TagsService {

	/** @return every tag (namespaces and all tags below them): tag id to title */
	public Map<String, String> fetchAllTags(TagManager tagManager) {
		// Keeps each namespace followed by its subtags in listing order. A repeated tag id keeps
		// its first position with the last title.
		Map<String, String> tags = new LinkedHashMap<>();
		// A null manager gives an empty map, not an exception.
		if (tagManager == null) {
			return tags;
		}
		for (Tag namespace : tagManager.getNamespaces()) {
			tags.put(namespace.getTagID(), namespace.getTitle());
			Iterator<Tag> it = namespace.listAllSubTags();
			while (it.hasNext()) {
				Tag tag = it.next();
				tags.put(tag.getTagID(), tag.getTitle());
			}
		}
		return tags;
	}
}
