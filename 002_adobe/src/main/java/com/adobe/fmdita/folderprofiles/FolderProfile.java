/*
 * Holds one folder profile's settings in memory: its id and name, the repository paths it covers,
 * a user group, conditional attributes, several template lists, schematron and translation
 * settings, and AI suggestion limits. The static lookups fromId and fromName scan the children of
 * /var/dxml/folderprofiles for the first node whose id or name property matches. They pass that
 * node to FolderProfileService.getFolderProfileByNode to build the object. getDeclaredUsers
 * resolves groupId through a UserManager to that group's direct members. Setters keep the
 * references they are given, so the caller and the profile share the same lists and maps.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.folderprofiles.translation.TranslationConfig;
import com.adobe.fmdita.profiles.conditionalattributes.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProfile {

	protected static final Logger LOG = LoggerFactory.getLogger(FolderProfile.class);

	public static final String GLOBAL_ID = "global-profile";
	public static final String GLOBAL_NAME = "Global Profile";

	public List<String> getSchematronFiles() {
		return schematronFiles;
	}

	public void setSchematronFiles(List<String> schematronFiles) {
		this.schematronFiles = schematronFiles;
	}

	public HashMap<String, Boolean> getSchematronSettings() {
		return schematronSettings;
	}

	public void setSchematronSettings(HashMap<String, Boolean> schematronSettings) {
		this.schematronSettings = schematronSettings;
	}

	public TranslationConfig getTranslationConfig() {
		return translationConfig;
	}
	public void setTranslationConfig(TranslationConfig translationConfig) {
		this.translationConfig = translationConfig;
	}

	/**
	 * Compared against the id property of the profile nodes when fromId searches.
	 */
	protected String id = null;
	protected String name = null;

	// paths can have multiple entries; getPath returns the first one
	protected List<String> paths = null;
	/**
	 * Authorizable id resolved by getDeclaredUsers; when it is null or does not name a group, the
	 * profile has no users.
	 */
	protected String groupId = null;
	protected List<Attribute> conditionalProfiles;
	
	protected List<String> topicTemplates;
	protected List<String> mapTemplates;
	protected List<String> pdfTemplates;
	protected List<String> konnectTemplates;
	protected List<String> schematronFiles;
	protected HashMap<String, Boolean> schematronSettings;
	protected TranslationConfig translationConfig;

	/*Ai Configuration in Folder Profile*/
	protected List<String> aiConfigContent;

	/**
	 * Primitive, so it reads 0 until a value is set, as does aiMinCharacters.
	 */
	protected long aiMaxSuggestions;
	
	protected long aiMinCharacters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPaths() {
		return paths;
	}

	/**
	 * Gives only the first entry of paths. A null list gives null, but an empty non-null list
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	public String getPath() {
		if (this.paths != null) {
			return this.paths.get(0);
		}

		return null;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	/**
	 * Creates the list on first use, so a profile built without setPaths can still collect paths;
	 * duplicates are kept.
	 */
	public void addPath(String path) {
		if (this.paths != null) {
			this.paths.add(path);
		} else {
			this.paths = new ArrayList<String>();
			this.paths.add(path);
		}
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public List<Attribute> getConditionalProfiles() {
		return conditionalProfiles;
	}

	public void setConditionalProfiles(List<Attribute> conditionalProfiles) {
		this.conditionalProfiles = conditionalProfiles;
	}

	/**
	 * Returns null for a null session or id, when the parent node is absent, when nothing matches,
	 * or on a repository error. Matching stops at the first hit in child order, so with duplicate
	 * ids the first child returned wins.
	 */
	public static FolderProfile fromId(Session session, String profileId) {
		if (session == null || profileId == null) {
			return null;
		}

		try {
			if (!session.nodeExists("/var/dxml/folderprofiles")) return null;
			Node parentNode = session.getNode("/var/dxml/folderprofiles");
			NodeIterator nodes = parentNode.getNodes();
			Node profileNode = null;
			while (nodes.hasNext()) {
				Node cur = nodes.nextNode();
				// A failure on one child is logged and the scan moves on to the next sibling
				// instead of aborting the lookup.
				try {
					if (cur.hasProperty("id") && cur.getProperty("id").getString().equals(profileId)) {
						profileNode = cur;
						break;
					}
				} catch (RepositoryException e) {
					LOG.warn("Error: ", e);
				}
			}

			if (profileNode == null) {
				return null;
			}

			return FolderProfileService.getFolderProfileByNode(profileNode);

		} catch (RepositoryException e) {
			LOG.warn("Error: ", e);
		}

		return null;
	}

	/**
	 * Works exactly like fromId but matches the name property, with the same null cases and the
	 * same first-hit rule for duplicate names.
	 */
	public static FolderProfile fromName(Session session, String profileName) {
		if (session == null || profileName == null) {
			return null;
		}

		try {
			if (!session.nodeExists("/var/dxml/folderprofiles")) return null;
			Node parentNode = session.getNode("/var/dxml/folderprofiles");
			NodeIterator nodes = parentNode.getNodes();
			Node profileNode = null;
			while (nodes.hasNext()) {
				Node cur = nodes.nextNode();
				try {
					if (cur.hasProperty("name") && cur.getProperty("name").getString().equals(profileName)) {
						profileNode = cur;
						break;
					}
				} catch (RepositoryException e) {
					LOG.warn("Error: ", e);
				}
			}

			if (profileNode == null) {
				return null;
			}

			return FolderProfileService.getFolderProfileByNode(profileNode);

		} catch (RepositoryException e) {
			LOG.warn("Error: ", e);
		}

		return null;
	}

	/**
	 * Always returns a set, never null. The set is empty when groupId is null, when the id is
	 * unknown (null fails the instanceof test), when it names a user rather than a group, or on a
	 * repository error. Only declared members are added, so members reached through nested groups
	 * are not expanded.
	 */
	public Set<Authorizable> getDeclaredUsers(UserManager userManager) {
		Set<Authorizable> users = new HashSet<>();
		String groupId = this.getGroupId();

		try {
			if (groupId != null) {
				Authorizable groupAuth = userManager.getAuthorizable(groupId);
				if (groupAuth instanceof Group) {
					Group group = (Group) groupAuth;
					Iterator<Authorizable> members = group.getDeclaredMembers();

					while (members.hasNext()) {
						users.add(members.next());
					}

					return users;
				}
			}
		} catch (RepositoryException e) {
			LOG.warn("Error: ", e);
		}

		return users;
	}

	public List<String> getTopicTemplates() {
		return topicTemplates;
	}

	public void setTopicTemplates(List<String> topicTemplates) {
		this.topicTemplates = topicTemplates;
	}

	public List<String> getMapTemplates() {
		return mapTemplates;
	}

	public void setMapTemplates(List<String> mapTemplates) {
		this.mapTemplates = mapTemplates;
	}

	public List<String> getPdfTemplates() {
		return pdfTemplates;
	}

	public void setPdfTemplates(List<String> pdfTemplates) {
		this.pdfTemplates = pdfTemplates;
	}

	public List<String> getKonnectTemplates() {
		return konnectTemplates;
	}

	public void setKonnectTemplates(List<String> konnectTemplates) {
		this.konnectTemplates = konnectTemplates;
	}

	public List<String> getAiConfigContent() {
		return aiConfigContent;
	}

	public void setAiConfigContent(List<String> aiConfigContent) {
		this.aiConfigContent = aiConfigContent;
	}

	public long getAiMaxSuggestions() {
		return aiMaxSuggestions;
	}

	public void setAiMaxSuggestions(long aiMaxSuggestions) {
		this.aiMaxSuggestions = aiMaxSuggestions;
	}

	public long getAiMinCharacters() {
		return aiMinCharacters;
	}

	public void setAiMinCharacters(long aiMinCharacters) {
		this.aiMinCharacters = aiMinCharacters;
	}

}
