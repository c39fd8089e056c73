/*
 * Creates missing tags through the TagManager the resolver adapts to, and reports the result as an
 * API response. Tag ids come from formatTag, and one 500 response lists every id that could not be
 * created.
 */
package com.adobe.fmdita.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.dto.Tag;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.response.GenericApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.day.cq.tagging.TagManager;

/**
 * Creates the tags that documentation pages are tagged with.
 */
@Component(immediate = true)
@Service(DoxTagService.class)
public class DoxTagService {

	private static final Logger log = LoggerFactory.getLogger(DoxTagService.class);

	/** @return the tag id, "namespace:name", or the name alone when there is no namespace */
	public static String formatTag(Tag tag) {
		// For example, namespace "docs" and name "api" give "docs:api", and a blank namespace
		// gives "api".
		return StringUtils.isBlank(tag.getNamespace()) ? tag.getName() : tag.getNamespace() + ":" + tag.getName();
	}

	/** Creates each requested tag that does not exist yet, with its title. */
	public ApiResponse createOrUpdateTags(ResourceResolver resolver, ApiTagRequest request) {
		TagManager tagManager = resolver.adaptTo(TagManager.class);
		List<String> failed = new ArrayList<>();
		if (request.getTags() != null) {
			for (Tag tag : request.getTags()) {
				String tagId = formatTag(tag);
				try {
					// Existing tags are left as they are, and their titles are not updated.
					if (tagManager.resolve(tagId) == null) {
						// The title falls back to the name when it is blank; the description is
						// null.
						tagManager.createTag(tagId, StringUtils.defaultIfBlank(tag.getTitle(), tag.getName()), null);
					}
				} catch (Exception e) {
					log.warn("Unable to create tag {}", tagId, e);
					failed.add(tagId);
				}
			}
		}
		if (!failed.isEmpty()) {
			// One failure makes the whole response a 500; tags already created for other entries
			// are not undone here.
			return new GenericApiResponse(StatusUtils.getStatus500("Unable to create tags " + failed));
		}
		return new GenericApiResponse(StatusUtils.getStatus200());
	}
}
