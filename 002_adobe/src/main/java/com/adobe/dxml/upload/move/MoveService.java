/*
 * Moves repository nodes into one target folder and reports the outcome for each. moveFiles checks
 * that the target and each source path exist and asks NodeUtils for a name that is free under the
 * target. It then moves the node through the workspace and records it either as moved unchanged or
 * as an original/new name pair when the name had to change.
 */
package com.adobe.dxml.upload.move;

import com.adobe.dxml.upload.filename.dto.FileNameDto;
import com.adobe.dxml.upload.move.dto.FileMoveDto;
import com.adobe.fmdita.common.NodeUtils;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = MoveService.class)
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Move files"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class MoveService {

	private static final Logger log = LoggerFactory.getLogger(MoveService.class);

	public MoveService() {
	}

	public FileMoveDto moveFiles(String target, String[] files, ResourceResolver resolver) throws RepositoryException {
		FileMoveDto fileMoveDto = new FileMoveDto();
		Session session = resolver.adaptTo(Session.class);

		// Files are moved one at a time, so a missing path later in the array throws only after
		// the earlier files have been moved; those moves are not undone here.
		for (String file : files) {

			if (!session.nodeExists(target)) {
				throw new PathNotFoundException("Invalid target folder for move request");
			}
			if (!session.nodeExists(file)) {
				throw new PathNotFoundException(file + " not present for moving");
			}

			Node nodeToMove = session.getNode(file);
			Node destinationNode = session.getNode(target);

			String originalName = nodeToMove.getName();
			String nodeName = NodeUtils.getUniqueNodeNameWithExtension(destinationNode, originalName);
			log.debug("Moving {} to {} with name {}", file, target, nodeName);
			move(target, session, nodeToMove, nodeName);

			// A name that differs from the node's own name, for example because a node of that
			// name already sits under the target, is reported as a rename pair rather than as a
			// plain move.
			if (!originalName.equals(nodeName)) {
				fileMoveDto.addMovedWithNameChangeFile(new FileNameDto(originalName, nodeName));
			} else {
				fileMoveDto.addMovedFiles(originalName);
			}
		}
		return fileMoveDto;
	}

	void move(String target, Session session, Node nodeToMove, String nodeName) throws RepositoryException {
		// The move happens at workspace level, which JCR applies to the persistent workspace
		// without a session save. The destination is the target folder joined to the chosen name
		// with a slash.
		session.getWorkspace().move(nodeToMove.getPath(), target + "/" + nodeName);
	}

}
