/*
 * Keeps a process-wide cache of conditional-attribute profiles loaded from the repository and
 * answers which attributes apply to a path, a subject-scheme document or a map. init reads every
 * stored profile, first seeding a default one when none exist, into an id-keyed map and a path
 * trie. Path lookups and updates first check a repository timestamp against the time the cache was
 * loaded and re-run init with a service session when the check fails. updateProfile applies
 * create, edit, duplicate and delete changes to both cache and repository after bumping that
 * timestamp. The merge methods start from the global profile's attributes and join in values from
 * further profiles or documents for attributes of the same name.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileService {

    private static final Logger log = LoggerFactory.getLogger(ProfileService.class);

    /**
     * Name of the profile node that initDefaultProfile copies from the library configuration into
     * an empty store.
     */
    public static String DEFAULT_PROFILE_ID = "b2aad0a7-9079-e56c-1ed8-6fcababe8166";

    /**
     * Set by init to the first profile it loads, in node order, and replaced when that profile is
     * edited. Its attributes are the base of every merge.
     */
    public static Profile GLOBAL_PROFILE;
    /**
     * Time of the last successful init. The cache validator compares the repository timestamp
     * against it.
     */
    private static Calendar cacheInitializedAt;
    private static final String flagAbsPath = "/var/dxml/conditionalprofiles";
    

    private static SlingRepository slingRepository;
    private static final Gson gson = new Gson();
    /**
     * Insertion-ordered map from id to profile. Each init replaces it as a whole.
     */
    private static LinkedHashMap<String, Profile> profiles ;
    /**
     * Maps path segments to a JSON object holding the owning profile id.
     */
    private static Trie<String> trie;

    /**
     * Resets all static state, then sends each stored profile through the create mode. That also
     * writes the profile back and settles path clashes in load order, so a later node takes a
     * shared path from an earlier one. A profile that fails to load is logged and skipped.
     */
    public static synchronized void init(String sling_home, Session session, SlingRepository repository) throws ApplicationException {
        try {
            
            profiles = new LinkedHashMap<String, Profile>();
            GLOBAL_PROFILE = null;
            slingRepository = repository;
            trie = new Trie<String>();
            Node profiles_node = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "conditionalprofiles");
            session.save();
            initDefaultProfile(profiles_node, session);

            NodeIterator iter = profiles_node.getNodes();
            while (iter.hasNext()) {
                try {
                    Node node = iter.nextNode();
                    Profile profile = new Profile();
                    profile.buildFromNode(node);
                    profile.clearErrors();
                    updateProfile(FUNCTION_CREATE, profile, session);
                    if (GLOBAL_PROFILE == null) {
                        GLOBAL_PROFILE = profile;
                    }
                }catch(Exception ex) {
                    log.error("Unable to initialize profile due to", ex);
                }
            }
            // Taken only after every profile is in, and the validity check compares against it.
            cacheInitializedAt = Calendar.getInstance();
        }catch(Exception ex) {
            throw new ApplicationException(
                "Failed to initialze conditional profile service", ex
            );
        }
    }

    /**
     * Returns at once when CacheValidatorByRepo judges the cache valid for the timestamp property
     * on the profiles root. Otherwise it re-runs init with a session for the fmdita-serviceuser
     * account. A reload failure is only logged, and the caller goes on with whatever state init
     * left.
     */
    private static void updateCacheIfInvalid(Session session) throws RepositoryException {

            if (CacheValidatorByRepo.isCacheValid(session, flagAbsPath, "dxmlCacheLastUpdatedOn", cacheInitializedAt)) {
                return;
            }

            log.info("Replenishing conditional attributes cache, last initialized at : {}", cacheInitializedAt.getTime());
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null);) {
                Session adminSession = loggedInState.getSession();
                init(UtilConstants.SLING_HOME, adminSession, slingRepository);
            } catch (Exception ex) {
                log.error("Exception while re-initializing cache", ex);
            }
    }


    /**
     * Uses the trie's largestPrefix entry for the path's segments. No entry throws
     * RepositoryException, while an id that is not in the map gives null.
     */
    public static synchronized Profile getProfileByPath(String path, Session session) throws RepositoryException {
        updateCacheIfInvalid(session);
        JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
        if(obj == null)
            throw new RepositoryException("Unable to fetch conditional attributes profile for path " +path+
                    " Please check whether a Profile has been assigned");
        Profile profile = null;
        try {
            String profile_id = obj.getString("id");
             profile =  getProfileById(profile_id);
        } catch (Exception e) {
            log.warn("Exception : {}", e.getMessage());
        }
        return profile;
    }

    public static Profile getProfileByPath(Node node) throws RepositoryException {
        return getProfileByPath(node.getPath(), node.getSession());
    }

    /**
     * Reads only the cache and returns null for an unknown id.
     */
    protected static synchronized Profile getProfileById(String id) {
        return profiles.get(id);
    }



    /**
     * Reads straight from the repository rather than the cache. A single node that fails to build
     * aborts the whole call.
     */
    public static String getProfilesAsString(Session adminSession) throws ApplicationException {
        try{
            Node topNode = adminSession.getNode("/var/dxml/conditionalprofiles");
            NodeIterator iter = topNode.getNodes(); 
            List<Profile> profiles = new ArrayList<Profile>();
            while(iter.hasNext()) {
                Profile profile = new Profile();
                profile.buildFromNode(iter.nextNode());
                profiles.add(profile);
            }

            return gson.toJson(profiles.toArray(new Profile[profiles.size()]));

        }catch(Exception ex) {
            throw new ApplicationException(
                "Failed to get conditional profile as string", ex
            );
        }
    }

    // set of supported modes : create, edit, delete, duplicate

    public static synchronized String updateProfile(String mode, String json, Session session) throws ApplicationException {

        try {
            // Parsed before the cache check, so a malformed body fails without touching the cache
            // or the timestamp.
            Profile profile = gson.fromJson(json, Profile.class);

            updateCacheIfInvalid(session);

            try {
                profile.clearErrors();
                // The timestamp is bumped before the change is applied, so caches that check it
                // treat themselves as stale even if the change then fails.
                CacheValidatorByRepo.updateTimeStamp(session, "/var/dxml/conditionalprofiles", "dxmlCacheLastUpdatedOn", Calendar.getInstance());
                updateProfile(mode, profile, session);
            }catch(Exception ex) {
                // Errors go on the parsed copy, which is not returned, and the failure goes on to the
                // caller; only a change that went through answers with the stored profiles re-read
                // from the repository.
                profile.errors += ex;
                throw ex;
            }
            return getProfilesAsString(session);
        }catch(Exception ex) {
            throw new ApplicationException("Failed to update conditional profile", ex);
        }
    }

    // set of supported modes : create, edit, delete, duplicate
    private static final String FUNCTION_CREATE = "create";
    private static final String FUNCTION_EDIT = "edit";
    private static final String FUNCTION_DUPLICATE = "duplicate";
    private static final String FUNCTION_DELETE = "delete";


    /**
     * Applies one change to the trie, the map and the repository, and a mode outside the four does
     * nothing. create and duplicate are handled the same way: the profile claims its paths, taking
     * them from earlier owners, and is stored under its id. edit and delete need the id to be
     * cached already.
     */
    public static synchronized void updateProfile( String mode, Profile profile, Session session ) throws ApplicationException {
        try {
            switch (mode) {
                case FUNCTION_CREATE:
                    profile.initPaths(trie, session);
                    profiles.put(profile.id, profile);
                    profile.serializeToNode(session.getNode("/var/dxml/conditionalprofiles"));
                    break;
                case FUNCTION_EDIT:
                    Profile p = profiles.get(profile.id);
                    if(p == null) {
                        throw new ApplicationException("Profile with id " +profile.id+ " not found");
                    }
                    // Releasing the old version's paths first means paths removed by the edit
                    // leave the trie before the new list is claimed.
                    p.clearPaths(trie, session);
                    profile.initPaths(trie, session);
                    profiles.put(profile.id, profile);
                    // When the global profile itself is edited, this keeps the base profile used
                    // by the merges pointing at the new version.
                    if (profile.id.equals(GLOBAL_PROFILE.id))
                        GLOBAL_PROFILE = profile;
                    profile.serializeToNode(session.getNode("/var/dxml/conditionalprofiles"));

                    break;
                case FUNCTION_DUPLICATE:
                    profile.initPaths(trie, session);
                    profiles.put(profile.id, profile);
                    profile.serializeToNode(session.getNode("/var/dxml/conditionalprofiles"));
                    break;
                case FUNCTION_DELETE:
                    p = profiles.get(profile.id);
                    if(p == null) {
                        throw new ApplicationException("Profile with id " +profile.id+ " not found");
                    }
                    // Paths leave the trie and the node is removed before the map entry is
                    // dropped, so a failed removal still leaves the profile cached.
                    p.clearPaths(trie, session);
                    p.removeNode(session);
                    profiles.remove(profile.id);
                    break;
            }

        }catch(Exception ex) {
            throw new ApplicationException(
                "Failed to update conditional profile", ex
            );
        }
    }



    /**
     * Copies the default profile from /libs only when the profiles node has no children, so an
     * existing set of profiles is not replaced.
     */
    private static void initDefaultProfile(Node profiles_node,Session session) throws ApplicationException {
        try {
            if (!profiles_node.getNodes().hasNext()) {
                session.getWorkspace().copy("/libs/fmdita/profiles/config/"+DEFAULT_PROFILE_ID, profiles_node.getPath()+"/"+DEFAULT_PROFILE_ID );
            }
        }catch(Exception ex) {
            throw new ApplicationException("Failed to init default conditional profile", ex
            );
        }
    }


	/**
	 * Merges the global attributes first, then those of the path's own profile, and a path without
	 * a profile yields the global set alone. Example: global audience {admin} plus local audience
	 * {user} gives one audience entry with values admin then user. Names new to the local profile
	 * are appended after the global ones.
	 */
	public static synchronized List<Attribute> getMergedProfileFromPath(String path, Session session) {
		Profile profile = null;
        try {
            profile = getProfileByPath(path, session);
            
        } catch (RepositoryException re) {
             log.info("No local profile defined for path {}", path);
        }
   
        List<Attribute> res = new ArrayList<Attribute>();

        // The global loop also joins attributes that repeat a name within the global profile
        // itself.
        Attribute[] global_atts = GLOBAL_PROFILE.attributes;
        Attribute[] local_atts = profile == null ? new Attribute[0] : profile.attributes;

        Map<String, Attribute> map = new LinkedHashMap<String, Attribute>();
        for (int i=0; i<global_atts.length; i++) {
            map.put(global_atts[i].name, mergeWithMap(global_atts[i], map));
        }

        for (int i=0; i<local_atts.length; i++) {
            Attribute local = local_atts[i];
            map.put(local.name, mergeWithMap(local, map));
        }
        for(String name : map.keySet()) {
            res.add(map.get(name));
        }

        return res;	
	}

    /**
     * Returns a new Attribute and changes neither input. If the name is new it copies attr.
     * Otherwise it puts the stored values and then attr's values into a LinkedHashSet, which keeps
     * first-seen order and drops values that ValueLabel equality treats as the same.
     */
    public static Attribute mergeWithMap(Attribute attr, Map<String, Attribute> map) {
        Attribute frommap = map.get(attr.name);
        if (frommap == null)
            return new Attribute(attr.name, attr.values);

        Set<ValueLabel> vals = new LinkedHashSet<ValueLabel>();
        vals.addAll(Arrays.asList(frommap.values));
        vals.addAll(Arrays.asList(attr.values));

        return new Attribute(attr.name, vals.toArray(new ValueLabel[vals.size()]));
    }

    /**
     * If either source fails, it is logged and treated as empty, and a null docPath adds no
     * document attributes. The HashMap here does not keep the input order, unlike the ordered map
     * in getMergedProfileFromPath.
     */
    public static List<Attribute> getMergedProfiles (String path, String docPath, Session session){

        List<Attribute> pathProfiles = new ArrayList<Attribute>();
        try{
            pathProfiles = getMergedProfileFromPath(path, session);
        } catch (Exception e){
            log.error("Error in fetching profiles from Path. {} ",e.getMessage());
        }

        List<Attribute> docProfiles = new ArrayList<Attribute>();
        try{
            if(docPath != null)
                docProfiles = getProfilesFromSubjectSchemeDoc(docPath, session);
        }catch(RepositoryException re){
            log.error("Couldn't locate subject scheme document in repository. {}",re.getMessage());
        }
         catch (Exception e) {
            log.error("Error in fetching profiles from Subject Scheme document.");
        }

        List<Attribute> mergedProfiles = new ArrayList<Attribute>();
        Map<String, Attribute> map = new HashMap<String, Attribute>();
        for(Attribute attr : pathProfiles){
            map.put(attr.getName(), mergeWithMap(attr, map));
        } 

        for(Attribute attr : docProfiles){
            map.put(attr.getName(), mergeWithMap(attr, map));
        } 

        for(String name : map.keySet()) {
            mergedProfiles.add(map.get(name));
        }
        return mergedProfiles;
    }

	/**
	 * Each enumeration definition in the document becomes one attribute. RepositoryException
	 * passes through unwrapped, which lets getMergedProfiles log a missing document apart from
	 * other failures, which are wrapped.
	 */
	public static List<Attribute> getProfilesFromSubjectSchemeDoc (String docPath, Session session) throws ApplicationException, RepositoryException {
		try{
            Node docNode = session.getNode(docPath);
            SubjectSchemeDocument document = new SubjectSchemeDocument(docNode);
            List<EnumerationDef> enumDefs = document.getEnumerationDefinitions();
            List<Attribute> docProfiles = new ArrayList<Attribute>();
            for(EnumerationDef enumDef : enumDefs){
                docProfiles.add(convertEnumdefToAttribute(enumDef));
            }

            return docProfiles;
            
        }catch(RepositoryException re){
            throw re;
        }catch(Exception ex){
            throw new ApplicationException("Failed to get profiles from subject scheme", ex);
        }

	}

    /**
     * Every key of every applicable subject becomes a value labelled with that subject's title.
     * For example, a subject titled T with keys a and b yields (a, T) and (b, T).
     */
    public static Attribute convertEnumdefToAttribute(EnumerationDef enumDef){
        List<SubjectDef> values = enumDef.getApplicableValues();
        List<ValueLabel> list = new ArrayList<ValueLabel>();
        for(SubjectDef value: values){
            String label = value.getTitle();
            for(String key : value.getValues()){
                list.add(new ValueLabel(key,label));
            }
        }
        ValueLabel[] valueLabels = new ValueLabel[list.size()];
        valueLabels = list.toArray(valueLabels);

        return new Attribute(enumDef.getAttributeName(),valueLabels);
    }
    
    /**
     * Collects the parent folder of each node the dependency parser reaches from sourcePath, then
     * merges the global attributes with the profile found for each folder. Folders are visited in
     * HashSet order, so which folder's values come first within an attribute can vary between
     * runs. A folder with no profile is skipped, and any other failure is logged, leaving the
     * result as it was filled so far.
     */
    public static synchronized List<Attribute> getMergedProfileForDitamap(String sourcePath, Session session){

        List<Attribute> res = new ArrayList<Attribute>();
        try {
            DependencyParser parser = new DependencyParser(session.getNode(sourcePath));
            List<Node> dependencies = parser.bfsTraversal(session);
            HashSet<String> parentPaths = new HashSet<String>();
            for(Node dependency:dependencies ){
                parentPaths.add(dependency.getParent().getPath());
            }
            Attribute[] global_atts = GLOBAL_PROFILE.attributes;
            Map<String, Attribute> map = new LinkedHashMap<String, Attribute>();
            for (int i=0; i<global_atts.length; i++) {
                map.put(global_atts[i].name, mergeWithMap(global_atts[i], map));
            }
            Profile profile = null;

            for(String path : parentPaths){
                try {
                    profile = getProfileByPath(path, session);
                    
                } catch (RepositoryException re) {
                     log.info("No local profile defined for path {}", path);
                     continue;
                }
    
                Attribute[] local_atts = profile == null ? new Attribute[0] : profile.attributes;
    

                for (int i=0; i<local_atts.length; i++) {
                    Attribute local = local_atts[i];
                    map.put(local.name, mergeWithMap(local, map));
                }
 
            }

            for(String name : map.keySet()) {
                res.add(map.get(name));
            }

            return res;	

        } catch (Exception e) {
            log.error("Failed while fething profiles for ditamap. {}",e.getMessage());
        }

        return res;	
    }
}
