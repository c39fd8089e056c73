/*
 * Keeps a process-wide static cache of profiles and answers which profile governs a repository
 * path. init reads every child of /var/dxml/profiles, rebuilds each one through updateProfile in
 * create mode, and fills a map keyed by id plus a Trie from path segments to profile ids. Before
 * any lookup or update, updateCacheIfInvalid asks CacheValidatorByRepo whether cacheInitializedAt
 * still matches a timestamp property on the profiles node, and reruns init under a service-user
 * session when it does not. updateProfile creates, duplicates, edits or deletes a profile, sharing
 * schema and ditaot contexts between profiles when reuse is set. init, updateProfile and the path
 * lookup are synchronized on the class.
 */
package com.adobe.fmdita.profiles;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code ProfileService} is the central service for profiles.
 * This service exposes a public API to query and update the state
 * of the profiles registry.
 * 
 * When the service is initialized, the profiles are retrieved from the
 * resource tree and stored in a Map<String,Profile> instance. A trie is
 * used to discover the profile for any given path.
 */
public class ProfileService {
  private static final Gson gson = new Gson();
  /**
   * The map is keyed by profile id and keeps init's iteration order, which initDefaultProfile
   * makes start with the fixed-id profile.
   */
  private static LinkedHashMap<String, Profile> profiles;
  private static final String flagAbsPath = "/var/dxml/profiles";
  private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
  /**
   * This is set after an init only when the fixed-id profile built without context errors, and
   * again after each JSON update; otherwise it keeps its previous value.
   */
  private static Calendar cacheInitializedAt;
  /**
   * Holds the first profile that init builds successfully, and is replaced when the fixed-id
   * profile is edited.
   */
  public static Profile DEFAULT_PROFILE;
  public static String PROFILES_LOCAL_PATH;
  private static SlingRepository slingRepository;
  /**
   * Each value is a JSONObject with an id entry; Profile.initPaths detaches a path from its
   * previous owner before inserting it.
   */
  private static Trie<String> trie;

  /**
   * Init the profile service with the global Distribution Apache Sling Home directory
   * @param slingHomePath
   * @param session
   * @param repository
   * @throws ApplicationException
   */
  public static synchronized void init(String slingHomePath, Session session,
      SlingRepository repository) throws ApplicationException {
    try {
      log.info("Initing profiles in Profile service");
      // All static state is replaced rather than merged, so a re-init from updateCacheIfInvalid
      // rebuilds the map and trie from the stored nodes alone.
      profiles = new LinkedHashMap<String, Profile>();
      DEFAULT_PROFILE = null;
      trie = new Trie<String>();
      UtilConstants.SLING_HOME = slingHomePath;
      slingRepository = repository;
      PROFILES_LOCAL_PATH = FilenameUtils.concat(UtilConstants.SLING_HOME, "profiles");
      ProfileUtils.cleanUp(PROFILES_LOCAL_PATH);
      Node fmdita = JcrUtils.getOrAddNode(session.getNode("/var"), "dxml");
      Node profilesNode = JcrUtils.getOrAddNode(fmdita, "profiles");
      // Reordering has to happen before iteration so that the fixed-id profile is built first and,
      // if it succeeds, becomes DEFAULT_PROFILE.
      initDefaultProfile(profilesNode, session);
      NodeIterator iter = profilesNode.getNodes();
      boolean profileInitSuccess = true;
      while (iter.hasNext()) {
        try {
          Node node = iter.nextNode();
          Profile profile = new Profile();
          profile.buildFromNode(node);
          // Errors left over from earlier runs are cleared before the create below, so the success
          // check that follows sees only this run's context errors.
          profile.clearErrors();
          profile.schema.cleanUp();
          profile.ditaot.cleanUp();
          profile.nodejs.cleanUp();
          // Create mode also serializes the profile, so every init rewrites each stored node,
          // including its errors.
          updateProfile("create", profile, session);
          // Only context errors on the fixed-id profile stop cacheInitializedAt from being
          // stamped; failures in other profiles do not affect it.
          if (StringUtils.equals(profile.id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166")) {
            if (StringUtils.isNotEmpty(profile.nodejs.errors) || StringUtils.isNotEmpty(profile.ditaot.errors)
                || StringUtils.isNotEmpty(profile.schema.errors)) {
              profileInitSuccess = false;
            }
          }
          if (DEFAULT_PROFILE == null) {
            DEFAULT_PROFILE = profile;
          }
        } catch (Exception e) {
          // A profile that throws is logged and skipped: it never enters the map or trie, and the
          // loop moves on to the next node.
          log.error("Error: Unable to initialize profile due to", e);
        }
      }
      log.info("Completed initializing profiles in Profile service");
      if (profileInitSuccess) {
        cacheInitializedAt = Calendar.getInstance();
      }
    } catch (Exception e) {
      throw new ApplicationException("Failed to initialize profile service", e);
    }
  }

  /**
   * Refreshes the cache if needed, then resolves the path's segments through trie.largestPrefix.
   * No matching entry throws RepositoryException, while a match whose id is missing or not cached
   * is logged or simply yields null, so callers must handle both outcomes.
   */
  public static synchronized Profile getProfileByPath(String path, Session session) throws RepositoryException {
    updateCacheIfInvalid(session);
    JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
    if (obj == null) {
      throw new RepositoryException(
          new StringBuilder().append("Unable to fetch profile for path ").append(path).append(" Please check whether a Profile has been assigned").toString());
    }
    Profile profile = null;

    try {
      String profileId = obj.getString("id");
      profile = getProfileById(profileId);
    } catch (Exception e) {
      log.error("Exception in getting profile by path", e);
    }
    return profile;
  }

  /**
   * Returns at once when the stored stamp still validates cacheInitializedAt. Otherwise it reruns
   * init with the saved SLING_HOME, and failures are only logged, so the caller goes on with
   * whatever cache already exists.
   */
  private static synchronized void updateCacheIfInvalid(Session session) throws RepositoryException {
    boolean isCacheValid = CacheValidatorByRepo.isCacheValid(session, flagAbsPath,
        "dxmlCacheLastUpdatedOn", cacheInitializedAt);
    if (isCacheValid) {
      log.info("Cache is valid, will not Replenish the dita profiles");
      return;
    }

    if (cacheInitializedAt != null) {
      log.info("Replenishing dita profile cache, last initialized at : {}", cacheInitializedAt.getTime());
    }
    // slingRepository is null in a process where init has not run yet, so it is fetched as an OSGi
    // service.
    if (slingRepository == null) {
      slingRepository = OSGIServiceUtil.getService(ProfileService.class, SlingRepository.class);
    }

    // init is synchronized on the same class monitor this thread already holds, and
    // try-with-resources closes the service-user state even if init throws.
    try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null)) {
      Session adminSession = loggedInState.getSession();
      log.info("Failed to init profile reinitialization begins");
      init(UtilConstants.SLING_HOME, adminSession, slingRepository);
    } catch (Exception ex) {
      log.error("Error: Exception while re-initializing cache", ex);
    }
  }

  public static Profile getProfileByPath(Node node) throws RepositoryException {
    // This overload is not synchronized itself; the String overload it delegates to is.
    return getProfileByPath(node.getPath(), node.getSession());
  }

  /**
   * Retrieve a Profile using the global id of the profile
   * @param id
   * @return a Profile instance if present, null otherwise
   */
  protected static Profile getProfileById(String id) {
    return profiles.get(id);
  }

  /**
   * Reads straight from the repository rather than the cache, so the JSON shows stored state
   * including each node's errors; one node that fails to build aborts the whole call, and the
   * local list shadows the static map.
   */
  public static String getProfilesAsString(Session adminSession) throws ApplicationException {

    try {
      Node topNode = adminSession.getNode("/var/dxml/profiles");
      NodeIterator iter = topNode.getNodes();
      List<Profile> profiles = new ArrayList<Profile>();
      while (iter.hasNext()) {
        Profile profile = new Profile();
        profile.buildFromNode(iter.nextNode());
        profiles.add(profile);
      }
      JsonUtils jsonUtils = JsonUtils.getInstance();
      return jsonUtils.getJson(profiles.toArray(new Profile[profiles.size()]));
    } catch (Exception e) {
      throw new ApplicationException("Failed to get profiles as String ", e);
    }
  }

  /**
   * Gson builds a fresh Profile from the JSON, so transient lastModified is never taken from
   * input. After the mode runs, a single Calendar is both kept in memory and written as
   * dxmlCacheLastUpdatedOn, so the two stamps carry the same time; an unknown mode still gets
   * stamped and still returns the list.
   */
  public static synchronized String updateProfile(String mode, String json, Session session)
      throws ApplicationException {
    try {
      updateCacheIfInvalid(session);
      Profile profile = gson.fromJson(json, Profile.class);
      profile.clearErrors();
      updateProfile(mode, profile, session);
      Calendar updateTime = Calendar.getInstance();
      cacheInitializedAt = updateTime;
      CacheValidatorByRepo.updateTimeStamp(session, flagAbsPath,
          "dxmlCacheLastUpdatedOn", updateTime);
      
      // return the resulting profiles either way
      return getProfilesAsString(session);
    } catch (Exception e) {
      throw new ApplicationException("Failed to update profile", e);
    }
  }

  /**
   * Any exception from a branch is logged and wrapped in ApplicationException.
   */
  public static synchronized void updateProfile(String mode, Profile profile, Session session)
      throws ApplicationException {
    try {
      String inputProfilePath = profile.profilePath;
      boolean isDefault = Objects.equals(profile.id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166");
      // A blank profilePath builds under PROFILES_LOCAL_PATH, which is created on demand;
      // otherwise variables are expanded. The reuse matching below compares the raw profilePath,
      // not this expanded value.
      if (inputProfilePath == null || inputProfilePath.isEmpty()) {
        // Default path to native if not specified
        inputProfilePath = PROFILES_LOCAL_PATH;
        // Make the profile basedir path if it does not exist
        new File(inputProfilePath).mkdirs();
      } else {
        inputProfilePath = ProfileUtils.expandVars(inputProfilePath);
      }
      switch (mode) {
        case "create": {
          // Paths are claimed in the trie before any context is built.
          profile.initPaths(trie, session);
          // With reuse on, each cached profile with the same profilePath and an equal schema or
          // ditaot hash receives this profile as a dependent, provided this profile's context is
          // still unbuilt; a null hash disables matching. Only contexts that remain unbuilt
          // afterwards are executed.
          if (profile.reuse) {
            Integer schemaHash = profile.schema.hash();
            Integer ditaotHash = profile.ditaot.hash();
            for (Map.Entry<String, Profile> e : profiles.entrySet()) {
              Profile p = e.getValue();
              // A stored profile with a null profilePath matches only a null profilePath.
              if (StringUtils.equals(p.profilePath, profile.profilePath)) {
                if (schemaHash != null && !profile.schema.isBuilt
                    && Objects.equals(p.schema.hash(), schemaHash)) {
                  p.schema.addDependent(profile);
                }
                if (ditaotHash != null && !profile.ditaot.isBuilt
                    && Objects.equals(p.ditaot.hash(), ditaotHash)) {
                  p.ditaot.addDependent(profile);
                }
              }
            }
            if (!profile.schema.isBuilt) {
              profile.schema.execute(inputProfilePath, profile.id, session);
            }
            if (!profile.ditaot.isBuilt) {
              profile.ditaot.execute(inputProfilePath, profile.id, session);
            }
          } else {
            // Without reuse, both contexts are always executed.
            profile.schema.execute(inputProfilePath, profile.id, session);
            profile.ditaot.execute(inputProfilePath, profile.id, session);
          }
          // The nodejs context is built only for the fixed id, and only when it is not already
          // built.
          if (isDefault) {
            if (!profile.nodejs.isBuilt) {
              profile.nodejs.execute(inputProfilePath, profile.id, session);
            }
          }
          profile.lastModified = new Date().toString();
          // put replaces any cached entry with the same id, and serializeToNode then persists the
          // new state.
          profiles.put(profile.id, profile);
          profile.serializeToNode(session);
          return;
        }
        case "duplicate": {
          // The steps are the same as in create.
          profile.initPaths(trie, session);
          if (profile.reuse) {
            Integer schemaHash = profile.schema.hash();
            Integer ditaotHash = profile.ditaot.hash();
            for (Map.Entry<String, Profile> e : profiles.entrySet()) {
              Profile p = e.getValue();
              if (StringUtils.equals(p.profilePath, profile.profilePath)) {
                if (schemaHash != null && !profile.schema.isBuilt
                    && Objects.equals(p.schema.hash(), schemaHash)) {
                  p.schema.addDependent(profile);
                }
                if (ditaotHash != null && !profile.ditaot.isBuilt
                    && Objects.equals(p.ditaot.hash(), ditaotHash)) {
                  p.ditaot.addDependent(profile);
                }
              }
            }
            if (!profile.schema.isBuilt) {
              profile.schema.execute(inputProfilePath, profile.id, session);
            }
            if (!profile.ditaot.isBuilt) {
              profile.ditaot.execute(inputProfilePath, profile.id, session);
            }
          } else {
            profile.schema.execute(inputProfilePath, profile.id, session);
            profile.ditaot.execute(inputProfilePath, profile.id, session);
          }
          if (isDefault) {
            if (!profile.nodejs.isBuilt) {
              profile.nodejs.execute(inputProfilePath, profile.id, session);
            }
          }
          profile.lastModified = new Date().toString();
          profiles.put(profile.id, profile);
          profile.serializeToNode(session);
          return;
        }
        case "edit": {
          Profile storedProfile = profiles.get(profile.id);
          if (storedProfile == null) {
            throw new ApplicationException(
                new StringBuilder().append("Profile with id ").append(profile.id).append(" not found").toString());
          }

          // The cached copy's old paths leave the trie first, so any path the edit drops stops
          // resolving to this id before the new list is inserted.
          storedProfile.clearPaths(trie, session);
          profile.initPaths(trie, session);
          if (profile.reuse) {
            Integer schemaHash = profile.schema.hash();
            Integer ditaotHash = profile.ditaot.hash();
            for (Map.Entry<String, Profile> e : profiles.entrySet()) {
              Profile temp = e.getValue();
              if (schemaHash != null && !profile.schema.isBuilt && StringUtils.equals(temp.profilePath, profile.profilePath)
                  && Objects.equals(temp.schema.hash(), schemaHash)) {
                // The loop also visits the cached copy of this same profile. Example: if the edit
                // leaves the schema settings unchanged, temp is the cached copy and holds the same
                // schema object, so that context moves to the new profile without removeDependent;
                // when another profile matches instead, the old context drops its dependent and
                // the new profile attaches to that match.
                if (temp.schema != storedProfile.schema) {
                  storedProfile.schema.removeDependent();
                  storedProfile.schema = null;
                  temp.schema.addDependent(profile);
                } else {
                  profile.schema = storedProfile.schema;
                  storedProfile.schema = null;
                }
              }
              // A profile with the same profile path and ditaot hash has already been built,
              // so it can be reused here.
              if (ditaotHash != null && !profile.ditaot.isBuilt && StringUtils.equals(temp.profilePath, profile.profilePath)
                  && Objects.equals(temp.ditaot.hash(), ditaotHash)) {
                if (temp.ditaot != storedProfile.ditaot) {
                  storedProfile.ditaot.removeDependent();
                  storedProfile.ditaot = null;
                  temp.ditaot.addDependent(profile);
                } else {
                  profile.ditaot = storedProfile.ditaot;
                  storedProfile.ditaot = null;
                }
              }
            }
            // A context that is still unbuilt here found nothing to reuse, so the old one is
            // released and a new one is executed.
            if (!profile.schema.isBuilt) {
              storedProfile.schema.removeDependent();
              storedProfile.schema = null;
              profile.schema.execute(inputProfilePath, profile.id, session);
            }
            if (!profile.ditaot.isBuilt) {
              storedProfile.ditaot.removeDependent();
              storedProfile.ditaot = null;
              profile.ditaot.execute(inputProfilePath, profile.id, session);
            }
          } else {
            // Without reuse, both old contexts are released and rebuilt from the submitted
            // settings.
            storedProfile.schema.removeDependent();
            storedProfile.schema = null;
            storedProfile.ditaot.removeDependent();
            storedProfile.ditaot = null;
            profile.schema.execute(inputProfilePath, profile.id, session);
            profile.ditaot.execute(inputProfilePath, profile.id, session);
          }
          if (isDefault) {
            // The fixed-id profile keeps its existing nodejs context instead of the one parsed
            // from the JSON, and rebuilds it only if it is not built.
            profile.nodejs = storedProfile.nodejs;
            storedProfile.nodejs = null;
            if (!profile.nodejs.isBuilt) {
              profile.nodejs.execute(inputProfilePath, profile.id, session);
            }
          }
          profile.lastModified = new Date().toString();
          profiles.put(profile.id, profile);
          if (profile.id.equals("b1aad0a7-9079-e56c-1ed8-6fcababe8166")) {
            // DEFAULT_PROFILE is repointed so it does not keep referring to the replaced object.
            DEFAULT_PROFILE = profile;
          }
          profile.serializeToNode(session);
          return;
        }
        case "delete": {
          deleteProfile(profile, session);
          return;
        }
        default: {
          // An unknown mode changes nothing.
          return;
        }
      }
    } catch (Exception e) {
      log.error("Failed to update Profile", e);
      throw new ApplicationException("Failed to update Profile", e);
    }
  }

  /**
   * Method to delete a profile
   * @param profile
   * @param session
   * @throws ApplicationException
   */
  private static void deleteProfile(Profile profile, Session session) throws ApplicationException {
    // Only the argument's id is used: the cached instance is what gets torn down, and a missing id
    // fails before anything changes.
    Profile p = profiles.get(profile.id);
    if (p == null) {
      throw new ApplicationException(new StringBuilder().append("Profile with id ").append(profile.id).append(" not found").toString());
    }
    p.clearPaths(trie, session);
    p.schema.removeDependent();
    p.schema = null;
    p.ditaot.removeDependent();
    p.ditaot = null;
    p.nodejs.cleanUp();
    p.nodejs = null;
    // The stored node is removed before the map entry, so if the removal throws, the profile stays
    // cached.
    p.removeNode(session);
    profiles.remove(profile.id);
  }

  // Moves the default profile node to the front of the profiles node
  private static void initDefaultProfile(Node profilesNode, Session session) throws ApplicationException {
    try {
      // The first child is compared by name; when it already is the fixed-id node, nothing is
      // reordered and no save happens.
      Node firstProfileNode = profilesNode.getNodes().nextNode();
      if (!firstProfileNode.getName().equals("b1aad0a7-9079-e56c-1ed8-6fcababe8166")) {
        profilesNode.orderBefore("b1aad0a7-9079-e56c-1ed8-6fcababe8166", firstProfileNode.getName());
        session.save();
      }
    } catch (Exception e) {
      throw new ApplicationException("Failed to initialize default profile", e);
    }
  }
}
