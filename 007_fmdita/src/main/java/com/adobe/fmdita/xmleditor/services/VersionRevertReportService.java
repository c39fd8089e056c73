/*
 * Reports version reverts for a map or a folder. getHistory queries every unstructured node under
 * the revert-log location and follows each log's contentPath identifier to its asset. It keeps
 * logs whose asset is the map or one of the map's references, or else logs whose asset lies under
 * the folder. Each kept log becomes a VersionRevertHistory that carries the asset's current base
 * version and the labels of both the version reverted from and the version reverted to. Rows that
 * fail to build come back as null and are filtered out before sorting.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.xmleditor.dto.VersionRevertHistory;
import com.day.cq.search.PredicateGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = VersionRevertReportService.class, property = { "service.description=Fetches revert version history of map/folder", "service.vendor=Adobe"})
public class VersionRevertReportService {
	
	// Names of properties read from each revert log node.
	public static final String PREV_VERSION = "prevVersion";
	public static final String COMMENT = "comment";
	public static final String TIME_STAMP = "timeStamp";
	public static final String CUR_VERSION = "curVersion";
	@Reference
	private ReportUtils reportUtils;

	private static final Logger log = LoggerFactory.getLogger(VersionRevertReportService.class);
	
	public List<VersionRevertHistory> getHistory(String folderPath, String mapPath, ResourceResolver resourceResolver) throws RepositoryException {
		Session session = resourceResolver.adaptTo(Session.class);
		List<VersionRevertHistory> resultDTO = new ArrayList<>();
		VersionManager versionManager = session.getWorkspace().getVersionManager();
		Map<String, String> queryPredicates = getVersionRevertQueryPredicates();
		PredicateGroup group = PredicateGroup.create(queryPredicates);
		Set<String> resultPaths = reportUtils.executeQueryAndReturnPathResult(group, session);
		// mapPath wins when both are given; a blank map path with a blank or root folder returns
		// an empty list.
		if (StringUtils.isNotBlank(mapPath)) {
			buildDTOForMap(mapPath, session, resultPaths, resultDTO, versionManager);
		} else if (StringUtils.isNotBlank(folderPath) && !folderPath.equals("/")) {
			buildDTOForFolder(folderPath, session, resultPaths, resultDTO, versionManager);
		}
		return resultDTO.stream()
				.filter(Objects::nonNull)
				.sorted((dto1, dto2) -> {
					int compare = dto1.getTitle().compareToIgnoreCase(dto2.getTitle());
					// Ties on title put the newer revert first: timestamps 200 and 100 give
					// -compare(200, 100) = -1, so 200 sorts ahead.
					if (compare == 0)
						return -Long.compare(dto1.getTimeStamp(), dto2.getTimeStamp());
					else
						return compare;
				})
				.collect(Collectors.toList());
	}
	
	private void buildDTOForFolder(String folderPath, Session session, Set<String> resultPaths, List<VersionRevertHistory> resultDTO, VersionManager versionManager) throws RepositoryException {
		for (String revertLogPath : resultPaths) {
			Node revertNode = session.getNode(revertLogPath);
			// contentPath holds a node identifier; if that asset is gone, getNodeByIdentifier
			// throws and the exception leaves getHistory.
			Node assetNode = session.getNodeByIdentifier(revertNode.getProperty("contentPath").getString());
			// Matches the folder itself or assets beneath it, not siblings sharing a name prefix.
			String assetPath = assetNode.getPath();
			// For folder /a this matches /a/x.dita but not /ab/x.dita. A folder given as /a/ still
			// matches its children, but it never matches the folder node itself.
			String folderPrefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
			if (assetPath.equals(folderPath) || assetPath.startsWith(folderPrefix)) {
			
				resultDTO.add(buildVersionRevertHistoryDTO(revertNode, assetNode, versionManager));
			}
		}
	}

	private void buildDTOForMap(String mapPath, Session session, Set<String> resultPaths, List<VersionRevertHistory> resultDTO, VersionManager versionManager) throws RepositoryException {
		Set<String> references = reportUtils.getReferences(mapPath, session, false,
				new ItemType[] { ItemType.DITAMAP, ItemType.DITATOPIC });
		// This mutates the set returned by getReferences so that reverts of the map itself are
		// listed too.
		references.add(mapPath);
		for (String revertLogPath : resultPaths) {
			Node revertNode = session.getNode(revertLogPath);
			Node assetNode = session.getNodeByIdentifier(revertNode.getProperty("contentPath").getString());
			if (references.contains(assetNode.getPath())) {
				resultDTO.add(buildVersionRevertHistoryDTO(revertNode, assetNode, versionManager));
			}
		}
	}

	private Map<String, String> getVersionRevertQueryPredicates() {
		Map<String, String> queryPredicates = new HashMap<>();
		queryPredicates.put("path", "/var/dxml/revertLogs");
		// A limit of -1 returns every matching log without paging.
		queryPredicates.put("p.limit", "-1");
		queryPredicates.put("type", "nt:unstructured");
		return queryPredicates;
	}

	private VersionRevertHistory buildVersionRevertHistoryDTO(Node revertNode, Node assetNode,
			VersionManager versionManager) {
		
		try {
			VersionRevertHistory versionRevertHistory = new VersionRevertHistory();
			String title = FileUtils.getDocumentTitle(assetNode);
			// The current version is read from the asset at report time, not from the log, so it
			// can differ from the version reverted to.
			Version version = versionManager.getBaseVersion(assetNode.getPath());
			String revertedFrom = revertNode.getProperty(PREV_VERSION).getString();
			String revertedTo = revertNode.getProperty(CUR_VERSION).getString();
			versionRevertHistory.setComment(revertNode.getProperty(COMMENT).getString());
			versionRevertHistory.setTimeStamp(revertNode.getProperty(TIME_STAMP).getLong());
			versionRevertHistory.setUserId(revertNode.getProperty("userId").getString())
					.setFilePath(assetNode.getPath()).setRevertedFromVersion(revertedFrom)
					.setRevertedToVersion(revertedTo).setTitle(title)
					.setCurrentVersion(version.getName());
			VersionHistory versionHistory = versionManager.getVersionHistory(assetNode.getPath());
			versionRevertHistory.setRevertedFromVersionLabels(NodeUtils.getAllVersionLabelsFromAVersion(revertedFrom, versionHistory, false));
			versionRevertHistory.setRevertedToVersionLabels(NodeUtils.getAllVersionLabelsFromAVersion(revertedTo, versionHistory, false));
			return versionRevertHistory;
		} catch (RepositoryException e) {
			log.error("Error in building version revert history DTO", e);
			// Any missing property on the log or the asset ends here, and the resulting null is
			// dropped in getHistory.
			return null;
		}
	}
}
