/*
 * Keeps an in-memory cache of state profiles read from the children of /var/dxml/states, plus a
 * trie keyed on path segments, so that a repository path resolves to the profile assigned to its
 * longest registered prefix. init clears and rebuilds both structures, and it copies in a default
 * profile when the node has no children. Reads and updates first compare the cache's build time
 * with a timestamp property on the states node and rebuild when the cache is stale. Updates write
 * that same timestamp. The document-state helpers write the docstate metadata property and work
 * out the states a user may move to next, using the profile's transitions and group membership.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileService {

	private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
	/**
	 * Name of the profile node copied from /libs/fmdita/profiles/config when the states node has
	 * no children.
	 */
	public static String DEFAULT_PROFILE_ID = "b3aad0a7-9079-e56c-1ed8-6fcababe8166";
	private static final String ADMIN_GROUP = "administrators";
	/**
	 * Set to the first profile that init iterates, and replaced by the new object when that
	 * profile is edited.
	 */
	public static Profile GLOBAL_PROFILE;
	/**
	 * Set only when init finishes; the cache validity check compares it with the repository
	 * timestamp.
	 */
	private static Calendar cacheInitializedAt;
	/**
	 * Holds both the profile child nodes and the dxmlCacheLastUpdatedOn timestamp property.
	 */
	private static final String flagAbsPath ="/var/dxml/states";
	
	private static final Gson gson = new Gson();

	/**
	 * Profiles by id, in insertion order; it holds the same objects whose paths are registered in
	 * the trie.
	 */
	private static LinkedHashMap<String, Profile> profiles;
	/**
	 * Filled by Profile.initPaths and emptied by clearPaths; getProfileByPath returns null while
	 * this is unset.
	 */
	private static Trie<String> trie;

	/**
	 * Kept from init so that updateCacheIfInvalid can open its own service-user session for a
	 * rebuild.
	 */
	private static SlingRepository slingRepository;

	/**
	 * Resets all cached state before loading, so a rebuild never merges with stale entries. A
	 * child node that fails to load is logged and skipped without aborting the rest. Any other
	 * failure is wrapped, and cacheInitializedAt is then left unchanged.
	 */
	public synchronized static void init(String sling_home, Session session, SlingRepository repository) throws ApplicationException {
		try {
			profiles = new LinkedHashMap<String, Profile>();
			GLOBAL_PROFILE = null;
			trie = new Trie<String>();
			ProfileService.slingRepository = repository;
			// /var/dxml must already exist; the save persists a newly added states node before the
			// default profile is copied under it.
			Node profiles_node = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "states");
			session.save();
			initDefaultProfile(profiles_node, session);
			NodeIterator iter = profiles_node.getNodes();
			while (iter.hasNext()) {
				try {
					Node node = iter.nextNode();
					Profile profile = new Profile();
					profile.buildFromNode(node);
					profile.clearErrors();
					if (GLOBAL_PROFILE == null) {
						GLOBAL_PROFILE = profile;
					}
					// The "create" path registers the profile's paths in the trie, stores it by id
					// and writes it back to its node.
					updateProfile("create", profile, session);
				} catch (Exception e) {
					log.warn("Error: Unable to initialize profile due to", e);
				}
			}
			cacheInitializedAt = Calendar.getInstance();
		} catch (Exception e) {
			throw new ApplicationException("Failed to initialze profile service", e);
		}
	}
	
	/**
	 * The caller's session is used only to read the timestamp; the rebuild runs on a separate
	 * service-user session. Rebuild errors are logged, not thrown, so callers go on with the old
	 * cache. init takes the same class lock, so calling it from the synchronized callers re-enters
	 * that lock without blocking.
	 */
	private static void updateCacheIfInvalid(Session session) throws RepositoryException {
		boolean isCacheInvalid = !(CacheValidatorByRepo.isCacheValid(session, flagAbsPath,
				"dxmlCacheLastUpdatedOn", ProfileService.cacheInitializedAt));
		if (isCacheInvalid) {
			log.info("Replenishing states profile cache, last initialized at : {}", ProfileService.cacheInitializedAt.getTime());
			try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null)) {
				Session adminSession = loggedInState.getSession();
				init(UtilConstants.SLING_HOME, adminSession, slingRepository);
			} catch (Exception ex) {
				log.error("Error: Exception while re-initializing cache", ex);
			}
		}
	}

	/**
	 * Splits the path on "/" and asks the trie for the deepest matching prefix. For example, with
	 * /content/dam registered, /content/dam/a/b.xml returns that entry. No match throws. A missing
	 * or bad "id" is logged and gives null.
	 */
	public synchronized static Profile getProfileByPath(String path, Session session) throws RepositoryException {
		updateCacheIfInvalid(session);
		if (trie == null) {
			return null;
		}

		JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));

		if (obj == null) {
			throw new RepositoryException("Unable to fetch states profile for path " + path + " Please check whether a Profile has been assigned");
		}
		Profile profile=null;
		try {
			String profileId= obj.getString("id");
			profile = getProfileById(profileId);
		} catch (Exception e) {
			log.warn("Exception : {}", e.getMessage());
		}
		return profile;
	}

	/**
	 * Resolves through the node's own path and session.
	 */
	public static Profile getProfileByPath(Node node) throws RepositoryException {
		return getProfileByPath(node.getPath(), node.getSession());
	}

	/**
	 * Synchronized so the map is read under the same lock that guards its updates.
	 */
	protected synchronized static Profile getProfileById(String id) {
		return profiles.get(id);
	}

	/**
	 * Builds the list straight from the repository, not from the cache, so a single unreadable
	 * node fails the whole call.
	 */
	public static String getProfilesAsString(Session adminSession) throws ApplicationException {
		try {
			Node topNode = adminSession.getNode("/var/dxml/states");
			NodeIterator iter = topNode.getNodes();
			List<Profile> profiles = new ArrayList<>();
			while (iter.hasNext()) {
				Profile profile = new Profile();
				profile.buildFromNode(iter.nextNode());
				profiles.add(profile);
			}
			return gson.toJson(profiles.toArray(new Profile[profiles.size()]));
		} catch (Exception e) {
			throw new ApplicationException("Failed to get profile as string", e);
		}
	}

	/**
	 * Only JSON parse or serialize failures throw. Failures while applying the update are appended
	 * to profile.errors and returned in the JSON. The cache is refreshed before the timestamp is
	 * stamped and the change applied.
	 */
	public synchronized static String updateProfile(String mode, String json, Session session)
			throws ApplicationException {
		try {
			Profile profile = gson.fromJson(json, Profile.class);
			updateCacheIfInvalid(session);
			try {
				profile.clearErrors();
				CacheValidatorByRepo.updateTimeStamp(session, flagAbsPath, "dxmlCacheLastUpdatedOn",
						Calendar.getInstance());
				updateProfile(mode, profile, session);
			} catch (Exception e) {
				profile.errors += e;
			}
			return gson.toJson(profile);
		} catch (Exception e) {
			throw new ApplicationException("Failed to update profile", e);
		}
	}

	/**
	 * Modes "create" and "duplicate" add the profile, "edit" replaces it, "delete" removes it, and
	 * any other mode does nothing. Edit and delete need the id to be cached already. Both clear
	 * the old object's paths from the trie first, so no prefix still points at the replaced or
	 * deleted profile.
	 */
	public synchronized static void updateProfile(String mode, Profile profile, Session session) throws ApplicationException {
		try {
			switch (mode) {
				case "create": case "duplicate":
					profile.initPaths(trie, session);
					profiles.put(profile.id, profile);
					profile.serializeToNode(session.getNode(flagAbsPath));
					break;
				case "edit": {
					Profile p = profiles.get(profile.id);
					if (p == null) {
						throw new ApplicationException("Profile with id " + profile.id + " not found");
					}
					p.clearPaths(trie, session);
					profile.initPaths(trie, session);
					profiles.put(profile.id, profile);
					// Keeps GLOBAL_PROFILE pointing at the current object for that id rather than
					// the replaced one.
					if (profile.id.equals(GLOBAL_PROFILE.id)) {
						GLOBAL_PROFILE = profile;
					}
					profile.serializeToNode(session.getNode(flagAbsPath));
					break;
				}
				case "delete": {
					Profile p = profiles.get(profile.id);
					if (p == null) {
						throw new ApplicationException("Profile with id " + profile.id + " not found");
					}
					p.clearPaths(trie, session);
					p.removeNode(session);
					profiles.remove(profile.id);
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to update profile" + e.getMessage(), e);
		}
	}

	private static void initDefaultProfile(Node profiles_node, Session session) throws ApplicationException {
		try {
			// Copies only into an empty states node, so existing profiles are never overwritten.
			if (!profiles_node.getNodes().hasNext()) {
				session.getWorkspace().copy("/libs/fmdita/profiles/config/" + DEFAULT_PROFILE_ID,
						profiles_node.getPath() + "/" + DEFAULT_PROFILE_ID);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to init default profile", e);
		}
	}

	/**
	 * Saves the session after setting every property.
	 */
	public static void setdocstates(String[] paths, String docstate, Session adminSession) throws RepositoryException {
		setdocstates(paths, docstate, adminSession,true);
	}
	
	/**
	 * Each path needs a jcr:content/metadata child. If one is missing, getNode throws, and
	 * properties already set stay unsaved in the session. Pass save=false to batch the writes into
	 * a later save.
	 */
	public static void setdocstates(String[] paths, String docstate, Session adminSession, boolean save) throws RepositoryException{
		for (String path: paths) {
			Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
			node.setProperty("docstate", docstate);
		}
		if (save) {
			adminSession.save();
		}
	}
	
	/**
	 * Paths whose metadata has no docstate property are left out of the result. Members of the
	 * administrators group get every state of the profile. Other users get the targets of
	 * transitions leaving the current state, where each transition has no groups or includes the
	 * user. For example, in state Draft, with Draft→Review limited to authors and Draft→Done open
	 * to all, a non-author gets ["Done"].
	 */
	public static JSONObject getdocstateinfo(String paths[], String userid, ResourceResolver adminResolver ) throws JSONException, RepositoryException {
		Session adminSession = adminResolver.adaptTo(javax.jcr.Session.class);
		final UserManager usermanager = adminResolver.adaptTo(UserManager.class);
		final Authorizable userauth = usermanager.getAuthorizable(userid);
		
        JSONObject res = new JSONObject();
        for (String path: paths) {
            JSONObject pathObj = new JSONObject();
            Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
            if (node.hasProperty("docstate")) {
                String docstate = node.getProperty("docstate").getString();
                pathObj.put("currentstate", docstate);
                Profile p = getProfileByPath(path, adminSession);
                JSONArray allowedstates = new JSONArray();
                if (!((Group)usermanager.getAuthorizable(ADMIN_GROUP)).isMember(userauth)) {
                	for (Transitions transition:p.transitions) {
                		if (transition.from.equals(docstate)) {
                			boolean allowed = false;
                			if (transition.groups == null || transition.groups.length == 0) {
                				allowed=true;
                			} else {
                    			for (String group:transition.groups) {
                    				// Stops at the first group that grants the move.
                    				allowed = isPartOfGroup(usermanager, group, userauth);
                    				if (allowed) break;
                    			}
                			}
                			if (allowed) allowedstates.put(transition.to);
                		}
                	}
                	pathObj.put("allowedstates", allowedstates);
                } else {
                	pathObj.put("allowedstates", p.states);
                }
                if (p.end != null) pathObj.put("end",p.end);
                if (p.start != null) pathObj.put("start", p.start);
                res.put(path, pathObj);
            }
        }
        return res;
	}

	/**
	 * The name may be a group, where membership is checked, or a single user, who matches only
	 * when the IDs are equal.
	 */
	public static boolean isPartOfGroup(final UserManager usermanager, String group, final Authorizable userauth)
			throws RepositoryException {
		boolean allowed=false;
		Authorizable auth = usermanager.getAuthorizable(group);
		if (auth.isGroup()) {
			Group grp = (Group) auth;
			if (grp.isMember(userauth)) {
				allowed = true;
			}
		} else {
			if (auth.getID().equals(userauth.getID())) allowed =true;
		}
		return allowed;
	}

}
