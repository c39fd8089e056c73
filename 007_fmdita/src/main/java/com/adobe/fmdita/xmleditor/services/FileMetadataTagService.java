package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.xmleditor.dto.FileMetadataTagRequestDto;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

@Component(service = FileMetadataTagService.class)
public class FileMetadataTagService {

	/**
	 * This is instance state on a singleton component: getInvalidTags fills it and updateTags
	 * reads it, so the two calls must run in that order. validateAndSaveTagsToFile is
	 * synchronized, so concurrent requests do not overwrite each other's tags.
	 */
	private List<Tag> tagsToBeAdded;
	/**
	 * Returns List of metadataIdsThatFailedToBeSaved
	 */
	public List<String> getInvalidTags(TagManager tagManager, List<String> tags) {

		List<String> failedIds = new ArrayList<>();
		// Each call resets the list, so only tags from the latest validation are saved.
		tagsToBeAdded = new ArrayList<>();

		for (String tagIdToBeSaved : tags) {
			Tag resolvedTag = tagManager.resolve(tagIdToBeSaved);
			if (resolvedTag != null) {
				tagsToBeAdded.add(resolvedTag);
			} else {
				failedIds.add(tagIdToBeSaved);
			}
		}
		return failedIds;
	}

	/**
	 * Saves the tags resolved by getInvalidTags(), to the file.
	 */
	public void updateTags(TagManager tagManager, Resource fileResource) throws RepositoryException {
		try {
			Tag[] tagsArray = tagsToBeAdded.toArray(new Tag[0]);
			// The tags are written to the metadata resource passed in by the caller.
			tagManager.setTags(fileResource, tagsArray, true);
		}
		catch(Exception e) {
			// Any tagging failure is rethrown as a RepositoryException that keeps only the
			// message.
			throw new RepositoryException(e.getMessage());
		}
		

	}

	/**
	 * Performs tag validation and addition of the tag to the file and returns list
	 * of metadataIds that were not saved.
	 * 
	 * @return metadataIdsThatFailedToBeSaved
	 * @throws RepositoryException
	 */
	public synchronized List<String> validateAndSaveTagsToFile(ResourceResolver resolver, FileMetadataTagRequestDto requestDto)
			throws RepositoryException {
		Session session = resolver.adaptTo(Session.class);
		String topicPath = requestDto.getFilePath();
		List<String> tags = requestDto.getTags();
		TagManager tagManager = resolver.adaptTo(TagManager.class);
		String metdataNodePath = PathUtils.appendPath(topicPath, "jcr:content/metadata");
		

		try {
			// A missing metadata node means the file path is invalid for tagging.
			if (metdataNodePath == null || !session.nodeExists(metdataNodePath)) {
				throw new GuidesException(String.format("Invalid file path %s", topicPath));
			}
			Resource fileResource = resolver.getResource(metdataNodePath);

			List<String> failedIds = getInvalidTags(tagManager, tags);
			// If even one tag fails to resolve, nothing is saved and only the unresolved IDs are
			// returned.
			if (!failedIds.isEmpty()) {
				return failedIds;
			}
			updateTags(tagManager, fileResource);
		} catch (RepositoryException e) {
			throw new RepositoryException(e.getMessage());
		}
		// An empty list signals that every tag was saved.
		return new ArrayList<>();
	}

}
