package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeMappingUtils {

	protected static final Logger log = LoggerFactory.getLogger(AttributeMappingUtils.class);

	private static final String NAME_PARAM = "name";

	private static final String TAGS_PARAM = "tags";

	private static final String NAME_PROP = "name";

	private static final String TAGS_PROP = "cq:tags";

	private static final String ATTRIBUTE_NAME = "attributeName";

	private static final String TABLE_TAG_ID = "id";

	private static final String TABLE_TAGE_TITLE = "titlepath";

	//allow override
	public String attributemapLocation = "/var/dxml/attributemap";

	public AttributeMappingUtils() {

	}

	public AttributeMappingUtils(String attributemapLocation) {
		this.attributemapLocation = attributemapLocation;
	}

	/**
	 * Fetch the node corresponding to name property.
	 * 
	 * @param name name property value
	 * 
	 * @return the node corresponding to name, returns null if no such node
	 * exists.
	 * 
	 * @throws RepositoryException
	 */
	public Node getNodeByNameProperty(String name, Session session) throws RepositoryException {
		if (!session.nodeExists(attributemapLocation)) {
			return null;
		}
		Node parent = session.getNode(attributemapLocation);
		NodeIterator nodes = parent.getNodes();
		Node reqNode = null;
		while (nodes.hasNext()) {
			Node node = nodes.nextNode();
			// Children are scanned in repository order, so lookup cost grows linearly with the
			// number of mappings.
			String namePropVal = node.getProperty(NAME_PROP).getString();
			if (name.equals(namePropVal)) {
				// First node whose name property equals the argument wins; later duplicates are
				// never returned. A child without a name property makes getProperty throw
				// PathNotFoundException instead of being skipped.
				reqNode = node;
				break;
			}
		}
		return reqNode;
	}

	/**
	 * Fetch all tags corresponding to cq:tags property
	 * 
	 * @param node Node object 
	 * 
	 * @return All tags values corresponding to node, 
	 * empty if node does not have cq:tags property.
	 * 
	 * @throws RepositoryException
	 */
	public static Set<String> getTagsOfNode(Node node) throws RepositoryException {
		// The set removes duplicate tag ids; a node without cq:tags yields an empty set, never
		// null.
		Set<String> tagsSet = new HashSet<>();
		if (node.hasProperty(TAGS_PROP)) {
			Value[] tagsArray = node.getProperty(TAGS_PROP).getValues();
			for (Value tag : tagsArray) {
				tagsSet.add(tag.getString());
			}
			return tagsSet;
		}
		return tagsSet;
	}

	public Node createAttributeMapNode(Session session) throws RepositoryException {
		// Intermediate folders and the leaf are created as sling:OrderedFolder if absent, and the
		// final true argument saves the session after creating them.
		Node parent = JcrUtils.getOrCreateByPath(attributemapLocation, false, "sling:OrderedFolder",
				"sling:OrderedFolder", session, true);
		// createUniqueNode appends a suffix when "attributemap" is taken, so each call adds a new
		// sibling rather than reusing one.
		return JcrUtil.createUniqueNode(parent, "attributemap", "nt:unstructured", session);
	}

	
	/** 
	 * Extracts the name property and corresponding tagIds from a node under the attribute map location
	 *  
	 *  @param node 
	 *  	Node from the attribute map location.
	 *  
	 *  @param resolver
	 *  	resource resolver
	 *  
	 *  @param locale
	 *  	locale of the node where it is getting processed.
	 *  
	 *  @return
	 *  	HashMap containing the name property and a set of hashmaps, each holding 
	 *  a tagId and its title path; null if the node has no valid name or an error occurs
	 *   e.g. 
		{
			"name": "xxx" ,
	   		"tags": [
		   		{
			     	"id": "product:xyz",
    				"titlepath": "xxx/xyz/"
	   			}
  		 	]
		}
	 */
	public static Map<String, Object> extractAttributeMapInfo(Node node, ResourceResolver resolver, Locale locale) {
		try {
			TagManager tM = resolver.adaptTo(TagManager.class);
			String name = node.hasProperty(NAME_PROP) ? node.getProperty(NAME_PROP).getString() : null;
			// An empty or missing name is turned into an exception so the catch below returns
			// null; callers must treat null as "skip this node".
			if (name == null || name.length() == 0) {
				throw new ApplicationException("Invalid name property");
			}

			Map<String, Object> map = new HashMap<>();
			map.put(NAME_PARAM, name);

			Value[] tags = node.hasProperty(TAGS_PROP) ? node.getProperty(TAGS_PROP).getValues() : new Value[0];
			Set<Map<String, String>> tagsSet = new HashSet<>();
			for (Value tagVal : tags) {
				String tagId = tagVal.getString();
				Tag tag = tM.resolve(tagId);
				// Tag ids that no longer resolve are dropped silently, so the tags set may be
				// smaller than cq:tags or empty.
				if (tag != null) {
					Map<String, String> tagInfo = new HashMap<>();
					tagInfo.put(TABLE_TAG_ID, tagId);
					tagInfo.put(TABLE_TAGE_TITLE, tag.getTitlePath(locale));
					tagsSet.add(tagInfo);
				}
			}
			map.put(TAGS_PARAM, tagsSet);

			return map;
		} catch (Exception e) {
			log.warn("Error: in extracting attribute map info", e);
			return null;
		}
	}

	/**
	 * 
	 * @param resolver : resource resolver
	 * @param locale : tags which are on the TagNode will be fetched in current locale 
	 * @return List of EnumerationDef object which is constructed from all the children nodes of 
	 * the attribute map location, each node level attribute name will be key value of enum attribute def 
	 * and its children will be part of subject def
	 */
	public List<EnumerationDef> getEnumerationDefinitions(ResourceResolver resolver, Locale locale) {
		List<EnumerationDef> enumdefs = new ArrayList<>();
		try {
			Resource resource = resolver.getResource(attributemapLocation);
			if (resource != null) {
				Iterator<Resource> it = resource.listChildren();
				TagManager tM = resolver.adaptTo(TagManager.class);
				while (it.hasNext()) {
					Resource res = it.next();
					ValueMap vm = res.getValueMap();
					// Children without a name property are skipped; a present but empty name still
					// produces an EnumerationDef.
					if (!vm.containsKey(NAME_PROP)) {
						continue;
					}
					String attributeName = vm.get(NAME_PROP, String.class);
					EnumerationDef enumdef = new EnumerationDef(attributeName);
					SubjectDef subjectdef = new SubjectDef();
					List<String> tagIds = Arrays.asList(vm.get(TAGS_PROP, new String[0]));
					for (String tagId : tagIds) {
						Tag tag = tM.resolve(tagId);
						if (tag == null) {
							continue;
						}
						// Only the children of each mapped tag are merged, not the tag itself, so
						// a tag with no children contributes nothing to the subject def.
						SubjectDef subjectDefFromTag = getSubjectDef(tag, locale);
						subjectdef.addChildren(subjectDefFromTag.getChildren());
					}
					enumdef.setSubjectDef(subjectdef);
					enumdefs.add(enumdef);
				}
				return enumdefs;
			}
		} catch (Exception e) {
			log.warn("Error: in getting enumdefs from Attribute map", e);
		}
		return enumdefs;
	}

	/**
	 * Create subject def object from a tag, it recursively fetches the 
	 * children of tags and add them as child of subject def object.
	 * @param tag : from which TagNode object is made.
	 * @param locale : tags which are on the TagNode will be fetched in 
	 * the current locale.
	 * @return subject def built from the tag and its children
	 */
	private SubjectDef getSubjectDef(Tag tag, Locale locale) {
		SubjectDef subjectdef = new SubjectDef(tag.getLocalizedTitle(locale));
		subjectdef.addValue(tag.getTagID());
		Iterator<Tag> childTags = tag.listChildren();
		while (childTags.hasNext()) {
			Tag childTag = childTags.next();
			subjectdef.addChild(getSubjectDef(childTag, locale));
		}
		return subjectdef;
	}
}
