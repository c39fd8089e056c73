/*
 * Builds the topics report for a map by asking ReportUtils for the topic paths the map references
 * and turning each one into a TopicsReportDTO read from its repository node. The boolean passed to
 * getReferences is the only difference between the two lookups: one set becomes the rows and the
 * other only marks rows as direct. Titles are resolved against the map's key space, which is
 * fetched once per report. Parent maps are resolved through a cache that lives for one report and
 * is keyed by uuid. The bind and unbind methods swap the three injected utilities.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.xmleditor.dto.ParentMap;
import com.adobe.fmdita.xmleditor.dto.TopicsReportDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.TitleUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.ArrayUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TopicsReportService.class)
@Properties({ @Property(name = "service.description", value = "Gives the result to display in topics report"),
		@Property(name = "service.vendor", value = "Adobe") })
public class TopicsReportService {

	private static final Logger log = LoggerFactory.getLogger(TopicsReportService.class);

	@Reference
	ReportUtils reportUtils;

	@Reference
	MapUtilities mapUtilities;

	@Reference
	TitleUtils titleUtils;

	/**
	 * This method will give list of all topics and there corresponding details
	 */
	public List<TopicsReportDTO> getReportDto(String path, Session session) throws ApplicationException {
		// This set is used only to mark rows later, so a path found here but missing from
		// allReferences gets no row at all.
		Set<String> directReferences = reportUtils.getReferences(path, session, true,
				new ItemType[] { ItemType.DITATOPIC });
		Set<String> allReferences = reportUtils.getReferences(path, session, false,
				new ItemType[] { ItemType.DITATOPIC });
		// marking allRef and direct Ref
		List<TopicsReportDTO> result = buildTopicsReportDTOFromPaths(path, allReferences, session);
		// Copying into a HashSet gives constant-time lookups for the per-row check, whatever Set
		// type getReferences returns.
		setDirectReferencesFlagToTrue(result, new HashSet<>(directReferences));
		// sorting based on the topic title
		result.sort(Comparator.comparing(TopicsReportDTO::getTitle, String.CASE_INSENSITIVE_ORDER));
		// Flagging happens before sorting, but each row is matched by path, so the order of the
		// two steps does not change the result.
		return result;
	}

	/**
	 * This method builds the list of TopicsReportDTO and do the necessary checks
	 */
	private List<TopicsReportDTO> buildTopicsReportDTOFromPaths(String mapPath, Set<String> nodePaths, Session session)
			throws ApplicationException {
		List<TopicsReportDTO> topicsReportDTOList = new ArrayList<>();
		// Shared across every topic in this call, so a parent map that many topics point to is
		// resolved and titled only once.
		Map<String, ParentMap> uuidToPathCache = new HashMap<>();
		final ItemType[] itemTypes = ItemType.getTopicType();
		// Fetched once and passed to every title lookup, both for topics and for their parent
		// maps, so titles agree across the report.
		Map<String, String> keySpace = mapUtilities.getKeySpaceForAMap(mapPath, session);
		for (String nodePath : nodePaths) {
			try {
				Node node = session.getNode(nodePath);
				String type = reportUtils.getType(nodePath);
				// Paths whose type is outside the topic types are skipped silently rather than
				// reported as errors.
				if (!ArrayUtils.contains(itemTypes, ItemType.fromString(type))) {
					continue;
				}
				// A topic with no jcr:content or metadata child makes getNode throw a
				// RepositoryException, which drops just that topic in the catch below.
				Node contentNode = node.getNode("jcr:content");
				Node metadata = contentNode.getNode("metadata");

				TopicsReportDTO dto = new TopicsReportDTO();
				// Optional properties such as docstate, author and uuid stay unset on the DTO when
				// the node lacks them.
				if (metadata.hasProperty("docstate")) {
					dto.setDocstate(metadata.getProperty("docstate").getString());
				}
				dto.setPath(nodePath);
				dto.setTitle(titleUtils.getTitle(nodePath, session, keySpace));
				dto.setName(node.getName());
				if (contentNode.hasProperty("jcr:lastModifiedBy")) {
					dto.setAuthor(contentNode.getProperty("jcr:lastModifiedBy").getString());
				}
				// Guarded because getParentMapList reads the property unconditionally and would
				// throw without it.
				if (contentNode.hasProperty("guidesDirectParentMaps")) {
					dto.setParentMap(getParentMapList(contentNode, session, uuidToPathCache, keySpace));
				}
				if (contentNode.hasProperty("fmUuid")) {
					dto.setUuid(contentNode.getProperty("fmUuid").getString());
				}

				topicsReportDTOList.add(dto);
			} catch (RepositoryException e) {
				// A failure for one topic is logged and only that path is left out, so the report
				// still returns the remaining topics.
				log.error("Repository exception while fetching metadata", e);
			} catch (Exception e) {
				log.error("Some Exception while fetching metadata", e);
			}
		}
		return topicsReportDTOList;
	}

	/**
	 * This method will set the direct flag true for direct references in result
	 */
	private void setDirectReferencesFlagToTrue(List<TopicsReportDTO> results, Set<String> directPaths) {
		for (TopicsReportDTO result : results) {
			if (directPaths.contains(result.getPath())) {
				result.setIsDirect(true);
			}
		}
	}

	/**
	 * This method will go through guidesDirectParentMaps property and get all the
	 * parent ditamaps for that
	 */
	public List<ParentMap> getParentMapList(Node contentNode, Session session, Map<String, ParentMap> uuidToPathCache, Map<String, String> keySpace)
			throws RepositoryException {
		List<ParentMap> parentMapList = new ArrayList<>();
		// getValues needs a multi-valued property; a single-valued one throws to the caller.
		Value[] values = contentNode.getProperty("guidesDirectParentMaps").getValues();
		for (Value value : values) {
			String uuid = value.getString();
			try {
				// A failure for one uuid is logged as a warning and skipped, so one bad parent
				// does not hide the others.
				ParentMap parentMap = getParentMapFromCache(uuidToPathCache, uuid, session, keySpace);
				String type = reportUtils.getType((parentMap).getPath());
				// Only DITAMAP parents are kept; for example, three uuids where one resolves to a
				// topic yield two entries.
				if (type.equals(ItemType.DITAMAP.toString())) {
					parentMapList.add(parentMap);
				}
			} catch (Exception e) {
				log.warn("Exception while fetching parent map ", e);
			}
		}
		return parentMapList;
	}

	/**
	 * Returns the parent map for the given uuid, caching it per uuid to avoid
	 * repeated path and title lookups
	 */
	private ParentMap getParentMapFromCache(Map<String, ParentMap> uuidToPathCache, String uuid, Session session, Map<String, String> keySpace) throws Exception {
		// Only successful lookups are stored, so a uuid that failed is looked up again for the
		// next topic that lists it.
		if(uuidToPathCache.containsKey(uuid))
			return uuidToPathCache.get(uuid);
		String parentMapPath = getParentMapPath(uuid, session);
		String title = titleUtils.getTitle(parentMapPath, session, keySpace);
		ParentMap parentMap = new ParentMap(title, parentMapPath);
		uuidToPathCache.put(uuid, parentMap);
		return parentMap;
	}
	
	/**
	 * Gives parent map path for given uuid
	 */
	String getParentMapPath(String path, Session session) {
		// Callers pass a uuid taken from guidesDirectParentMaps as the first argument.
		return UuidUtils.getPathFromUUID(path, session);
	}

	protected void bindReportUtils(ReportUtils reportUtils) {
		this.reportUtils = reportUtils;
	}

	// The field is cleared only if it still holds the instance being removed, so a late unbind of
	// an old service cannot wipe one bound since.
	protected void unbindReportUtils(ReportUtils reportUtils) {
		if (this.reportUtils == reportUtils) {
			this.reportUtils = null;
		}
	}

	protected void bindMapUtilities(MapUtilities mapUtilities) {
		this.mapUtilities = mapUtilities;
	}

	protected void unbindMapUtilities(MapUtilities mapUtilities) {
		if (this.mapUtilities == mapUtilities) {
			this.mapUtilities = null;
		}
	}

	protected void bindTitleUtils(TitleUtils titleUtils) {
		this.titleUtils = titleUtils;
	}

	protected void unbindTitleUtils(TitleUtils titleUtils) {
		if(this.titleUtils == titleUtils){
			this.titleUtils = null;
		}
	}

}
