package com.adobe.fmdita.uuid.upgrade;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.version.VersionReference;
import com.adobe.fmdita.postprocess.version.VersionReferences;
import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.GuidesException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a pre-migration path reference in a versioned document to a uuid reference, using the
 * non-uuid BTrees under /var/dxml. Every public method falls back to a path reference, not an
 * exception, when lookups fail.
 */
public class NonUuidVersionLinkFinder {
	private static final Logger log = LoggerFactory.getLogger(NonUuidVersionLinkFinder.class);
	private Session session;
	private BTree nonUuidVersionReferences;
	private BTree nonUuidGuidToFmUuid;
	private BTree fmUuidToNonUuidGuid;
	private DualMapDataStore store;
	private Gson gson;
	private boolean loadedSuccessfully = false;

	
	
	public NonUuidVersionLinkFinder(Session session){
		this.session = session;
		gson = new Gson();
		try {
			nonUuidVersionReferences = BTree.getInstance("/var/dxml/versionreferences/refs", session);
			nonUuidGuidToFmUuid = BTree.getInstance("/var/dxml/btree/guidToFmUuid", session);
			fmUuidToNonUuidGuid = BTree.getInstance("/var/dxml/btree/fmUuidToGuid", session);
			store = DefaultDualMapDataStore.getInstance(session);
			// Set only after all three trees and the store load; if it stays false, every lookup
			// returns the original path reference.
			loadedSuccessfully = true;
		} catch (Exception e) {
			log.warn("Non-uuid bTrees missing. Version uuid migration is not supported ",e);
		}


	}

	/**
	 * pathReference usually is relative to workingCopyPath, but sometimes maybe relative
	 * to resource Path, so for better accuracy, both should be passed.
	 * 
	 * Use resource path to come up with an alternate reference in case version
	 * link finding fails.
	 * 
	 * 
	 * @param reference
	 * @return Reference
	 */
	public Reference findUpdatedPath(OldPathReference reference){
		if (!loadedSuccessfully) {
			log.info("[UUID_MIGRATION]: Not able to find non-uuid trees, returning original path reference");
			return reference.getPathReference();
		}
		try{
			Reference fmUuid = findFmUuid(reference);
			if (fmUuid instanceof PathReference){
				log.warn("Unable to find updated path for {}, returning original", reference);
				return fmUuid;
			}
			// The uuid string may carry a "#bookmark" suffix, which is split off so the path
			// lookup uses the bare uuid and the bookmark is reappended to the relative path.
			String uuid = fmUuid.toString();
			String bookmark = "";
			if (uuid.contains("#")){
				bookmark = uuid.substring(uuid.indexOf("#"));
				uuid = uuid.substring(0, uuid.indexOf("#"));
			}

			String targetPath = UuidUtils.getPathFromUUID(uuid, session);
			String wcPath = reference.getSource();
			// The relative path is computed from the folder of the working copy, so the working
			// copy path must contain a "/". For example, source /a/b/t.dita and target /a/c/x.dita
			// give ../c/x.dita.
			String relativePath = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(wcPath.substring(0, wcPath.lastIndexOf("/")), targetPath));
			return new PathReference(wcPath, relativePath + bookmark);
		}
		catch (Exception e){
			log.warn("Error: Unable to find updated path for {}, returning original", reference, e);
			// Any failure, including a missing node for the uuid, degrades to the original path
			// rather than propagating.
			return new PathReference(reference.getSource(), reference.toString());
		}
	}
	
	/*
	 * This method only finds the updated link, it doesnt change anything otherwise. 
	 */
	public Reference findFmUuid(OldPathReference reference){
		if (!loadedSuccessfully) {
			log.info("[UUID_MIGRATION]: Not able to find non-uuid trees, returning original path reference");
			return reference.getPathReference();
		}
		log.info("Start: Converting path reference to uuid reference using non-uuid guid");
		try{
			String version = findVersionJcrUuid(reference.getVersionPath());
			String wcPath = reference.getSource();
			// Chain of lookups: working copy fm uuid, then the old guid, then the references
			// stored for this version, then the old guid of the target, then the current fm uuid.
			// A missing link throws and ends in the fallback.
			String wcFmUuid = UuidUtils.getUUIDFromNode(session.getNode(wcPath));
			if (wcFmUuid == null) {
				log.info("Not able to find fmUuid for {}", wcPath);
				return new PathReference(reference.getSource(), reference.toString());
			}
			//map to get the nonUuid before migration
			String nonUuidGuid = fmUuidToNonUuidGuid.getProperty(wcFmUuid).getString();
			//corresponding referencs at this version for this nonuuid
			VersionReferences oldPathBasedRefs = gson.fromJson(nonUuidVersionReferences.getProperty(nonUuidGuid).getString(), VersionReferences.class);
			// Keyed by the jcr:uuid of the version node's parent, as returned by
			// findVersionJcrUuid.
			VersionReference versionReference = oldPathBasedRefs.getRefMap().get(version);
			Map<String, String> oldRefs = versionReference.getRefs();
			Map<String, String> oldRefsDecoded = new HashMap<>();    
			for (Map.Entry<String, String> entry : oldRefs.entrySet()) {
				// Stored keys are URL-encoded, so they are decoded here to match the plain
				// reference path compared below.
				oldRefsDecoded.put(URLDecoder.decode(entry.getKey(), "UTF-8"), entry.getValue());
			}
			//this is the path at this version, relative to wcPath, the pre migration status.
			String refPath = reference.toString(); 
			String bookmark = "";
			if (refPath.contains("#")){
				bookmark = refPath.substring(refPath.indexOf("#"));
				refPath = refPath.substring(0, refPath.indexOf("#"));
			}
			// May be null when this version had no entry for the path; the lookup below then
			// throws and the dual map store is tried.
			String refOldUuid = oldRefsDecoded.get(refPath);
			//convert the old uuid to fm-monte uuid mapping
			//if the old uuid wasnt in sync, there can be no mapping here, not
			//exactly sure why, possiblity of a move before checking out.
			try {
				String targetFmUuid = nonUuidGuidToFmUuid.getProperty(refOldUuid).getString();
				log.info("Current uuid for version reference is {}", targetFmUuid);
				// appendExt takes the reference path, presumably to keep its file extension on the
				// uuid; the bookmark is added after it.
				return new UuidReference(wcPath, UuidUtils.appendExt(targetFmUuid, refPath) + bookmark);
			}
			catch (Exception e){
				log.info("Unable to find uuid {} for version reference, checking dual map store", refOldUuid);
				/*
				 * this is at a very early stage if we just checked out a version from a long time ago.
				 * so no matter, look it up in the dual store and give the link.
				 */
				String oldPath = PostProcessVersionUUIDUpgrade.getPathFromGUID(refOldUuid, session);
				// getPathFromGUID returns null on failure, so decode throws here and control
				// reaches the outer catch and then fallback.
				oldPath = URLDecoder.decode(oldPath, "UTF-8");
				log.info("Checking path in dual map data store {}", oldPath);
				Property value = store.getValue(oldPath, true);
				String targetFmUuid = (value == null)?null:value.getString();
				if (targetFmUuid != null){
					log.info("fmUuid found in dual map data store, returning uuid reference with updated path");
					return new UuidReference(wcPath, UuidUtils.appendExt(targetFmUuid, refPath) + bookmark);
				}
			}
		}
		catch (Exception e){
			log.warn("Error: Unable to convert {} to uuid, returning original", reference , e);
		}
		// Reached after any exception, or when the dual map store has no value for the old path.
		return fallback(reference);
	}

	/**
	 * Last resort: the uuid of the node at the resource path. If that is blank or the lookup
	 * fails, the original path reference is returned.
	 */
	private Reference fallback(OldPathReference reference) {
		try{
			String uuid = UuidUtils.getUUID(reference.getResourcePath(), session);
			String refPath = reference.toString();
			String bookmark = refPath.contains("#")?refPath.substring(refPath.indexOf("#")):"";
			if (StringUtils.isNotBlank(uuid)){
				log.info("found uuid {} for {}", uuid, reference.getResourcePath());
				return new UuidReference(reference.getSource(), UuidUtils.appendExt(uuid, refPath) + bookmark);
			}				
		}
		catch (Exception e){
			log.warn("Error: Unable to find uuid for {}, returning original", reference, e);
		}
		log.warn("Unable to find uuid for {}, returning original", reference);
		return new PathReference(reference.getSource(), reference.toString());
	}

	@VisibleForTesting
	String findVersionJcrUuid(String versionPath) {
		try {
			// The version path's parent node holds the jcr:uuid that keys the version reference
			// map. A path without "/" fails in substring.
			Node node = session.getNode(versionPath.substring(0, versionPath.lastIndexOf("/")));
			return node.getProperty("jcr:uuid").getString();
		} catch (RepositoryException e) {
			throw new GuidesException("Error in finding uuid" , e);
		}
	}

}
