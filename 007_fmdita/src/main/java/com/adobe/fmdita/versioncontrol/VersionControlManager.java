/*
 * Keeps per-file edit locks as the cq:drivelock property on each file's jcr:content child, holding
 * the ID of the user who took the lock. lockFile, unlockFile and getLockStatus each take a batch
 * of paths. They resolve every path through ReferenceFactory in the caller's session and return
 * one JSON object keyed by the path as given, with a status object per file, so one bad path does
 * not stop the rest. Locking and unlocking save the session file by file. setVersionlabel attaches
 * a label to a version in the file's JCR version history.
 */
package com.adobe.fmdita.versioncontrol;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the class which contains logic for lock/unlock a xml file from CRX.
 * It also has logic to determine the lock status of xml file.
 *
 */
public class VersionControlManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * A file counts as locked when this property exists. Its value is the lock holder's user ID.
	 */
	public static final String LOCK_PROPERTY = "cq:drivelock";
	public static final String STATUS_KEY = "status";
	public static final String OWNER_KEY = "owner";
	public static final String CURRENTUSER_KEY = "currentuser";
	public static final String ISOWNER_KEY = "isOwner";
	public static final String FAILURE_VALUE = "failure";
	public static final String ERROR_VALUE = "error";
	public static final String SUCCESS_VALUE = "success";
	public static final String LOCKED_VALUE = "locked";
	public static final String UNLOCKED_VALUE = "unlocked";
	public static final String YES_VALUE = "yes";
	public static final String NO_VALUE = "no";
	public static final String INVALID_PATH = "invalidPath";

	/**
	 * When lockFile is false this is a dry run. A free file reports success, but no property is
	 * written and nothing is saved.
	 */
	public JSONObject lockFile(Session session, String[] files, boolean lockFile) throws ApplicationException {
		JSONObject jsonObj = null;
		try {
			AccessControlManager acm = session.getAccessControlManager();
			jsonObj = new JSONObject("{}");

			for (String filePath: files) {
				JSONObject lockProps = new JSONObject("{}");
				// Starts as failure, so the invalid-path and permission branches only add an error
				// entry.
				lockProps.put(STATUS_KEY, FAILURE_VALUE);
				Node fileNode = ReferenceFactory.getInstance().getReference(null, filePath).getNode(session);

				if (fileNode == null) {
					lockProps.put(ERROR_VALUE, INVALID_PATH);
				} else if (NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(), acm)) {
					try {
						String currentuser = session.getUserID();

						// If there is no jcr:content child this throws a RepositoryException,
						// which the inner catch reports as "Server Error".
						Node jcrNode = fileNode.getNode("jcr:content");
						NodeHolder lockNode = new NodeHolder(jcrNode);

						if (!lockNode.hasProperty(LOCK_PROPERTY)) {
							if (lockFile) {
								lockNode.setProperty(LOCK_PROPERTY, currentuser);
								// Saved per file, so locks taken earlier in the batch stay
								// persisted even if a later file fails.
								session.save();
							}
							lockProps.put(STATUS_KEY, SUCCESS_VALUE);
						} else {
							String lockedUser = lockNode.getString(LOCK_PROPERTY);
							// Locking a file you already hold succeeds again. The comparison here
							// is case-sensitive, while getLockStatus compares ignoring case.
							if (lockedUser.equals(currentuser)) {
								lockProps.put(STATUS_KEY, SUCCESS_VALUE);
							} else {
								lockProps.put(STATUS_KEY, FAILURE_VALUE);
								lockProps.put(ERROR_VALUE, "Locked by " + lockedUser);
							}
						}
					} catch (RepositoryException e) {
						lockProps.put(STATUS_KEY, FAILURE_VALUE);
						lockProps.put(ERROR_VALUE, "Server Error");
						logger.warn("Error: ", e);
					}
				} else {
					lockProps.put(ERROR_VALUE, "Permission Error");
				}
				// Keyed by the path as passed in. A duplicate path replaces the earlier entry.
				jsonObj.put(filePath, lockProps);
			}
		} catch (Exception e) {
			// An error outside the per-file repository catch, such as a JSON failure, fails the
			// whole call. Locks already saved stay in place.
			throw new ApplicationException("Failed to lock file", e);
		}
		return jsonObj;
	}

	/**
	 * The node is looked up through the caller's session. The resolver is used only to check that
	 * a resource exists at that path and is not a collection.
	 */
	public JSONObject getLockStatus(Session session, String[] files, ResourceResolver resolver) throws ApplicationException{
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject("{}");
		for (String topicPath : files) {
			JSONObject lockProps = new JSONObject("{}");
			try {
				Node fileNode = ReferenceFactory.getInstance().getReference(null, topicPath).getNode(session);
				if (fileNode == null) {
					// Thrown only so the catch below can mark this file as invalidPath.
					throw new DxmlInvalidResourceException("Invalid path node is not present");
				} else {
					Resource res = resolver.getResource(fileNode.getPath());

					// A missing resource or a collection gets status "error" rather than a lock
					// state.
					if (res != null && !NodeUtils.nodeIsCollection(res)) {
						Node jcrNode = fileNode.getNode("jcr:content");
						lockProps.put(STATUS_KEY,
								jcrNode.hasProperty(LOCK_PROPERTY) ? LOCKED_VALUE : UNLOCKED_VALUE);
						// Resolves the path a second time. An unlocked file gets owner "".
						String lockOwner = getLockOwner(topicPath, session);
						lockProps.put(OWNER_KEY, lockOwner);
						String currentuser = session.getUserID();
						lockProps.put(CURRENTUSER_KEY, currentuser);
						lockProps.put(ISOWNER_KEY, (lockOwner.equalsIgnoreCase(currentuser) ? YES_VALUE : NO_VALUE));
					} else {
						logger.info("locstatus" + ":no jcr:content in the node or node is null {}", fileNode.getPath());
						lockProps.put(STATUS_KEY, ERROR_VALUE);

					}
				}
			} catch (DxmlInvalidResourceException e) {

				lockProps.put(STATUS_KEY, INVALID_PATH);
				logger.info(e.getMessage());

			} catch (Exception e) {
				lockProps.put(STATUS_KEY, ERROR_VALUE);
				logger.info(e.getMessage());
			}
			jsonObj.put(topicPath, lockProps);
		}
		} catch (Exception e) {
			throw new ApplicationException("Failed to unlock file", e);
		}
		return jsonObj;
	}

	/**
	 * filePath is used directly as a JCR path, not through ReferenceFactory. With versionNumber
	 * set, only the version with that exact name (e.g. "1.2") is labelled, and no match means
	 * nothing changes. With versionNumber null, every version without successors is labelled. The
	 * true flag moves the label if another version already has it.
	 */
	public void setVersionlabel(Session session, String filePath, String versionNumber, String label)
			throws RepositoryException {
		VersionManager versionManager = session.getWorkspace().getVersionManager();
		VersionHistory versionHistory = versionManager.getVersionHistory(filePath);

		// Iterate through the versions
		VersionIterator versionIterator = versionHistory.getAllVersions();

		while (versionIterator.hasNext()) {
			Version version = versionIterator.nextVersion();
			String versionName = version.getName();
			if (versionNumber != null && versionName.equals(versionNumber)) {
				versionHistory.addVersionLabel(versionName, label, true);
			} else if (versionNumber == null) {
				if (version.getSuccessors().length == 0) {
					versionHistory.addVersionLabel(versionName, label, true);
				}
			}
		}
	}

	/**
	 * Needs all three of create, modify and delete; the first one missing returns false.
	 */
	private static boolean hasWritePermission(String path, AccessControlManager acm) throws RepositoryException {
		String[] permissionsRequired = { "create", "modify", "delete" };

		for (String permission : permissionsRequired) {
			if (!ACLUtils.getPermission(path, permission, acm)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The path must resolve to a node that has a jcr:content child. Returns "" when the lock
	 * property is absent.
	 */
	public static String getLockOwner(String path, Session session) throws RepositoryException {
		Node fileNode = ReferenceFactory.getInstance().getReference(null, path).getNode(session);

		Node jcrNode = fileNode.getNode("jcr:content");
		return jcrNode.hasProperty(LOCK_PROPERTY)? jcrNode.getProperty(LOCK_PROPERTY).getValue().toString() : "";
	}

	/**
	 * Passes false for the override, so only the lock owner or an admin can unlock.
	 */
	public JSONObject unlockFile(Session session, String[] files, ResourceResolver resolver)
			throws RepositoryException, JSONException {
		return unlockFile(session, files, resolver, false);
	}

	private boolean isAllowedToUnlockFile(Node jcrNode, UserManager uM, boolean overrideAdminOwnerCheckForTemplate,
			String user) throws RepositoryException {
		// Only called after the property is known to exist. The owner match ignores case.
		Boolean isOwner = jcrNode.getProperty(LOCK_PROPERTY).getValue().toString().equalsIgnoreCase(user);
		// Any one of owner, admin or override is enough to allow the unlock.
		if (!(isOwner || ACLUtils.isAdmin(uM.getAuthorizable(user), uM) || overrideAdminOwnerCheckForTemplate)) {
			return false;
		} else {
			return true;
		}
	}

	public JSONObject unlockFile(Session session, String[] files, ResourceResolver resolver,
			boolean overrideAdminOwnerCheckForTemplate) throws RepositoryException, JSONException {
		JSONObject jsonObj = null;

		AccessControlManager acm = session.getAccessControlManager();
		UserManager uM = resolver.adaptTo(UserManager.class);
		jsonObj = new JSONObject("{}");
		for (String filePath : files) {
			JSONObject lockProps = new JSONObject("{}");
			Node fileNode = ReferenceFactory.getInstance().getReference(null, filePath).getNode(session);
			// Failure is kept for a missing node, no permission, a file that was not locked, or a
			// user who may not unlock it.
			lockProps.put(STATUS_KEY, FAILURE_VALUE);
			if (fileNode != null && NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(), acm)) {
				try {
					Node jcrNode = fileNode.getNode("jcr:content");
					if (jcrNode.hasProperty(LOCK_PROPERTY)) {
						Property lock_property = jcrNode.getProperty(LOCK_PROPERTY);
						if (isAllowedToUnlockFile(jcrNode, uM, overrideAdminOwnerCheckForTemplate,
								session.getUserID())) {
							lock_property.remove();
							lockProps.put(STATUS_KEY, SUCCESS_VALUE);
						}
						// Runs whether or not the lock was removed; when it was not, nothing is
						// pending to save.
						session.save();
					}
				} catch (RepositoryException e) {

					lockProps.put(STATUS_KEY, FAILURE_VALUE);

					logger.warn("Error: ", e);
				}
			}
			jsonObj.put(filePath, lockProps);
		}
		return jsonObj;
	}

	/**
	 * Needs only "modify", unlike the create/modify/delete set in hasWritePermission.
	 */
	public boolean hasEditPermission(String path, AccessControlManager acm) throws RepositoryException {
		String[] permissionsRequired = { "modify" };

		for (String permission : permissionsRequired) {
			if (!ACLUtils.getPermission(path, permission, acm)) {
				return false;
			}
		}
		return true;
	}
}
