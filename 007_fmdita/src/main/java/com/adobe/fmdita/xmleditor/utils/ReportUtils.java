package com.adobe.fmdita.xmleditor.utils;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

@Component
@Service(ReportUtils.class)
@Properties ({
	@Property(name = "service.description", value = "Utils for Report services"),
	@Property(name = "service.vendor", value = "Adobe")
})
	
public class ReportUtils {
	
	private final Logger log = LoggerFactory.getLogger(ReportUtils.class);
	// Filled with a running counter, e.g. "group.1_nodename", "group.2_nodename"; the numbers must
	// be unique or entries overwrite each other.
	private final String groupQueryString = "group.%s_nodename";
	
	@Reference
	private QueryBuilder queryBuilder;
	
	
	/**
	 * Method to get the direct backReferences/indirect backReferences for a given ditamap
	 * @param mapPath The ditamap path
	 * @param session The data source  
	 * @param isDirect Indicates if we are trying to resolve direct or indirect backRefs
	 * @return Set<String> The set of paths which are backRefs for the given map. 
	 */
	
	public Set<String> getReferences(String mapPath, Session session, boolean isDirect, ItemType [] types) {
		// Finds assets whose parent-map property holds the map's UUID, then restricts them to the
		// requested file types.
		Map<String, String> queryPredicates = getQueryPredicatesForReferences(mapPath, session, isDirect);
		addFileTypeInfo(queryPredicates, types);
		PredicateGroup group = PredicateGroup.create(queryPredicates);
		Set<String> nodeResult = new HashSet<>();
		// The try-with-resources closes the query even if reading the hits fails; a repository
		// error yields the paths gathered so far.
		try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(group, session))) {
			SearchResult result = query.getResults();
			for(Hit hit : result.getHits()) {
				nodeResult.add(hit.getPath());
			}
		} catch (RepositoryException e) {
			log.error("Repository exception occurred while fetching nodes", e);
		}
		
		return nodeResult;
	}
	/**
	 * Method to add the predicates of different fileTypes to search
	 * @param queryPredicates The query Predicate builder
	 * @param types The array of different fileTypes
	 */
	public void addFileTypeInfo(Map<String, String> queryPredicates, ItemType[] types) {
		// The name predicates are OR-ed, so an asset matching any one pattern qualifies.
		queryPredicates.put("group.p.or", "true");
		int count = 0;
		// The counter runs across all types: DITATOPIC then DITAMAP gives group.1 *.dita, group.2
		// *.xml, group.3 *.ditamap. An empty array leaves the group empty.
		for(ItemType type : types) {
			if(type.equals(ItemType.DITATOPIC)) {
				queryPredicates.put(String.format(groupQueryString,++count), "*.dita");
				queryPredicates.put(String.format(groupQueryString,++count), "*.xml");
			}
			if(type.equals(ItemType.DITAMAP)) {
				queryPredicates.put(String.format(groupQueryString,++count), "*.ditamap");
			}
			
			
		}
	}
	/**
	 * Method to get the query Predicate Map to resolve the backRefs
	 * @param mapPath The ditaMap for which we need to resolve backRefs
	 * @param session The data source
	 * @param isDirect Indicates if we are trying to resolve direct or indirect backRefs
	 * @return queryPredicates The query Predicate builder
	 */
	public Map<String, String> getQueryPredicatesForReferences(String mapPath, Session session, boolean isDirect) {
		Map<String, String> queryPredicates = new HashMap<>();
		queryPredicates.put("path", "/content/dam");
		// Limit -1 returns every hit instead of a page.
		queryPredicates.put("p.limit", "-1");
		queryPredicates.put("type", "dam:Asset");
		queryPredicates.put("property.value", UuidUtils.getUUID(mapPath, session));
		// Direct uses only maps that reference this one immediately; otherwise it uses the broader
		// parent-map list.
		if (isDirect) {
			queryPredicates.put("property", "jcr:content/guidesDirectParentMaps");
		} else {
			queryPredicates.put("property", "jcr:content/guidesParentMaps");
		}
		return queryPredicates;
	}
	
	/**
	 * Method to get File Type from path extension
	 * @param path The file path whose type is determined
	 * @return String The name of the item type for the given path
	 */
	
	public String getType(String path) {
		// Lowercased first so extension checks are case-insensitive.
		path = path.toLowerCase();
		String ext = FilenameUtils.getExtension(path);
		
		// Order matters: a path matching more than one category takes the earliest type listed
		// here.
		if (FileUtils.isDitaMapExtension(path)) {
			return ItemType.DITAMAP.toString();
		} else if (FileUtils.isDitaTopicExtension(path)) {
			return ItemType.DITATOPIC.toString();
		} else if (XmlGlobals.DOCUMENT_FILE_EXTENSIONS.contains(ext.toLowerCase())) {
			return ItemType.DOCUMENT.toString();
		} else if (FileUtils.isImageFileExtension(path)) {
			return ItemType.IMAGE.toString();
		} else if (FileUtils.isVideoFileExtension(path)) {
			return ItemType.VIDEO.toString();
		} else if (FileUtils.isAudioFileExtension(path)) {
			return ItemType.AUDIO.toString();
		} else {
			return ItemType.OTHERS.toString();
		}
	}
	
	public Set<String> getResolvedBackRefs(com.adobe.fmdita.uuid.Reference reference, Session session) throws Exception {
		// The same resource reached by several references appears once, since results are
		// collected into a set.
		return ReferenceManagement.getBackwardReferences(reference, session).stream().map(com.adobe.fmdita.uuid.Reference::getResourcePath).collect(Collectors.toSet());
	}
	
	public InputStream getBinaryInputStream(Document document) throws TransformerException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    // Marked standalone so the serialized XML declaration does not carry standalone="no".
	    document.setXmlStandalone(true);
	    Source xmlSource = new DOMSource(document);
	    Result outputTarget = new StreamResult(outputStream);
	    DocumentType doctype = document.getDoctype();

	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    if (doctype != null) {
	      // Keep the document's doctype in the serialized output
	      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
	      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
	    }
	    transformer.transform(xmlSource, outputTarget);

	    // The whole document is buffered in memory before being returned as a stream.
	    return new ByteArrayInputStream(outputStream.toByteArray());
	}
	
	protected void bindQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}
	
	// Clears only the matching builder so that a rebind is not undone.
	protected void unbindQueryBuilder(QueryBuilder builder) {
	  if (this.queryBuilder == builder) {
		  this.queryBuilder = null;
	  }
  }
	
	
}
