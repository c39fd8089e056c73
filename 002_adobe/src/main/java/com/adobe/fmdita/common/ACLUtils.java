/*
 * Static helpers that read and rewrite access control lists on repository paths through the
 * session's AccessControlManager, and answer permission and group-membership questions. The
 * ACL-editing methods share one lookup pattern. They take the first list-type policy that is
 * either already bound to the path or applicable to it, edit its entries, and hand it back with
 * setPolicy. Only RemoveACLOnNode calls session.save, so the other edits stay pending in the
 * session until the caller saves. Failures are logged and turned into false, except in the
 * permission queries that declare RepositoryException. Those queries map short permission words to
 * JCR privilege names through a static table.
 */
package com.adobe.fmdita.common;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLUtils {

    protected static final Logger LOG = LoggerFactory.getLogger(ACLUtils.class);

    /**
     * Maps a short permission word to the expanded JCR privilege names it stands for. A word with
     * several names, such as modify with three, counts as held only if all of them are held,
     * because hasPrivileges checks the whole array. The map is filled once in the static block and
     * only read afterwards.
     */
    private static final Map<String, String[]> privilegesMap = new HashMap<String, String[]>();
    static {
        privilegesMap.put("read", new String[]{"{http://www.jcp.org/jcr/1.0}read"});
        privilegesMap.put("modify", new String[]{"{http://www.jcp.org/jcr/1.0}modifyProperties",
                                                        "{http://www.jcp.org/jcr/1.0}versionManagement",
                                                        "{http://www.jcp.org/jcr/1.0}lockManagement"});
        privilegesMap.put("create", new String[]{"{http://www.jcp.org/jcr/1.0}addChildNodes",
                                                        "{http://www.jcp.org/jcr/1.0}nodeTypeManagement"});
        privilegesMap.put("delete", new String[]{"{http://www.jcp.org/jcr/1.0}removeNode",
                                                        "{http://www.jcp.org/jcr/1.0}removeChildNodes"});
        privilegesMap.put("read_acl", new String[]{"{http://www.jcp.org/jcr/1.0}readAccessControl"});
        privilegesMap.put("edit_acl", new String[]{"{http://www.jcp.org/jcr/1.0}modifyAccessControl"});
        // Unlike the other entries, this name is written in prefixed form rather than the expanded
        // {uri}local form.
        privilegesMap.put("replicate", new String[]{"crx:replicate"});
        privilegesMap.put("all", new String[]{"{http://www.jcp.org/jcr/1.0}all"});
    }

    /**
     * Adds an entry for the user's principal with the given privileges on each path in turn. For
     * each path it prefers an applicable new list and falls back to one already bound, which is
     * the reverse of the order the other methods use. setPolicy only stages the change; nothing is
     * saved here. A RepositoryException on any path ends the loop, leaves the staged changes for
     * earlier paths in place, and returns false.
     */
    public static boolean assignPermissionsToUser(org.apache.jackrabbit.api.security.user.Authorizable user, String[] paths,
                                                  Privilege[] privileges, javax.jcr.Session session) {

        try {
            AccessControlManager aMgr = session.getAccessControlManager();

            for(String path : paths) {
                AccessControlList acl = null;
                // getApplicablePolicies yields only policies that could be set but are not yet
                // bound; the getPolicies branch below covers a path that already has a list.
                AccessControlPolicyIterator it = aMgr.getApplicablePolicies(path);
                while (it.hasNext()) {
                	AccessControlPolicy policy = it.nextAccessControlPolicy();
                	if (policy instanceof AccessControlList) {
                		acl = (AccessControlList) policy;
                		break;
                	}
                }
                if (acl == null) {
	                for(AccessControlPolicy policy : aMgr.getPolicies(path)) {
	                    if(policy instanceof AccessControlList) {
	                        acl = (AccessControlList) policy;
	                        break;
	                    }
	                }
                }

                acl.addAccessControlEntry(user.getPrincipal(), privileges);
                aMgr.setPolicy(path, acl);
            }

        } catch (RepositoryException e) {
            LOG.warn("Exception : {}", e.getMessage());
            return false;
        }

        return true;

    }

    /**
     * Remove all rules from ACL and add "All agents / Read" rule.
     */
    public static void RemoveACLOnNode(String path, Session session) {
        try {
            AccessControlManager accessControlManager = session.getAccessControlManager();
            JackrabbitAccessControlList acl = null;
            // The list already bound to the path is looked at first, and an applicable new one
            // only if none is bound, so an existing list is cleared in place.
            for (AccessControlPolicy policy : accessControlManager.getPolicies(path)) {
                if (policy instanceof JackrabbitAccessControlList) {
                    acl = (JackrabbitAccessControlList) policy;
                    break;
                }
            }

            if (acl == null) {
	            AccessControlPolicyIterator itr = accessControlManager.getApplicablePolicies(path);
	            while(itr.hasNext()) {
	                AccessControlPolicy policy = itr.nextAccessControlPolicy();
	                if(policy instanceof JackrabbitAccessControlList) {
	                    acl = (JackrabbitAccessControlList) policy;
	                    break;
	                }
	            }
            }

            if(acl != null) {
                // Every entry is removed, including deny entries and those of other principals,
                // before the single read grant is added.
                for (AccessControlEntry e : acl.getAccessControlEntries()) {
					acl.removeAccessControlEntry(e);
                }

                PrincipalManager principalManager = AccessControlUtil.getPrincipalManager(session);
                // The principal is looked up by the name everyone, whereas
                // assignReadPermissionToAuthorizables asks getEveryone() instead.
                Principal principal = principalManager.getPrincipal("everyone");
                Privilege[] privileges = new Privilege[] {
                        accessControlManager.privilegeFromName(Privilege.JCR_READ)
                };
                acl.addEntry(principal, privileges, true);


                accessControlManager.setPolicy(acl.getPath(), acl);

                // Unlike the other ACL methods, this one saves the session, which also persists
                // any other changes pending in it.
                session.save();
            }
        } catch (RepositoryException e) {
        	// The failure is only logged and the method returns nothing, so callers cannot tell
        	// whether the list was replaced.
        	LOG.error("Could not remove ACL from path [{}]. Error {}", path, e.getMessage());
                
        }

    }

    /**
     * Makes path readable only to the named principals. It clears the list, adds a read deny for
     * everyone first, and then adds a read allow for each name. For example,
     * ["authors","reviewers"] gives three entries: deny everyone, allow authors, allow reviewers.
     * Returns false for an empty array, an empty path, no usable list, or a RepositoryException
     * outside the per-name loop. Otherwise it returns true, even if some names failed.
     */
    public static boolean assignReadPermissionToAuthorizables(String[] authorizables, String path, Session session) {
        try {
            AccessControlManager aMgr = session.getAccessControlManager();
            JackrabbitAccessControlList acl = null;

            // An empty array would leave the path with only the everyone deny, so the method
            // returns before touching the list.
            if (authorizables.length == 0 || path.equals("")) { // do not change anything
                return false;
            }
            
            for (AccessControlPolicy policy : aMgr.getPolicies(path)) {
            	if (policy instanceof JackrabbitAccessControlList) {
            		acl = (JackrabbitAccessControlList) policy;
            		break;
            	}
            }

            if (acl == null) {
	            AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(path);
	            while(itr.hasNext()) {
	                AccessControlPolicy policy = itr.nextAccessControlPolicy();
	                if(policy instanceof JackrabbitAccessControlList) {
	                    acl = (JackrabbitAccessControlList) policy;
	                    break;
	                }
	            }
            }

            if(acl != null) {
                AccessControlEntry[] accessControlEntries = acl.getAccessControlEntries();
                for (AccessControlEntry ace : accessControlEntries) {
                    acl.removeAccessControlEntry(ace);
                }
                PrincipalManager principalManager = AccessControlUtil.getPrincipalManager(session);
                Principal principal = principalManager.getEveryone();
                Privilege[] privileges = new Privilege[] {
                        aMgr.privilegeFromName(Privilege.JCR_READ)
                };
                acl.addEntry(principal, privileges, false); // forbid everybody

                for (String auth : authorizables) {
                    try {
                        // A RepositoryException for one name is logged and that name is skipped;
                        // the remaining names are still added.
                        principal = principalManager.getPrincipal(auth);
                        acl.addEntry(principal, privileges, true); // allow authorizable
                    } catch ( RepositoryException e) {
                        String message = MessageFormat.format("Could not set permissions for authorizable `{0}` for path [{1}]. Error {2}",
                                new Object[]{auth, path, e.getMessage()
                                });
                        LOG.error(message);

                    }
                }

                // The change is only staged; the caller must save the session for it to persist.
                aMgr.setPolicy(path, acl);
            } else {
                return false;
            }


        } catch (RepositoryException e) {
            LOG.error("Could not set permissions for path {}. Error {}", path, e.getMessage());
            
            return false;
        }

        return true;
    }

    /**
     * Replaces the target's entries with copies of the source's entries, in source order, keeping
     * each entry's principal, privileges and allow/deny flag. Both lists are found by the
     * bound-then-applicable lookup. If either side has no JackrabbitAccessControlList the method
     * returns true without changing anything, so true does not by itself mean a copy happened.
     * False comes only from a RepositoryException, logged at debug level. The result is staged
     * through setPolicy and not saved.
     */
    public static boolean copyACL(String source, String target, Session session) {
        try {
            AccessControlManager aMgr = session.getAccessControlManager();
            JackrabbitAccessControlList acl = null;
            JackrabbitAccessControlList aclTarget = null;

            // get ACL for @source node
            for (AccessControlPolicy policy : aMgr.getPolicies(source)) {
                if (policy instanceof JackrabbitAccessControlList) {
                    acl = (JackrabbitAccessControlList) policy;
                    break;
                }
            }

            // get ACL for @target node
            for (AccessControlPolicy policy : aMgr.getPolicies(target)) {
                if (policy instanceof JackrabbitAccessControlList) {
                    aclTarget = (JackrabbitAccessControlList) policy;
                    break;
                }
            }


            if (acl == null) {
	            AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(source);
	            while(itr.hasNext()) {
	                AccessControlPolicy policy = itr.nextAccessControlPolicy();
	                if(policy instanceof JackrabbitAccessControlList) {
	                    acl = (JackrabbitAccessControlList) policy;
	                    break;
                	}
	            }
            }

            if (aclTarget == null) {
	            AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(target);
	            while(itr.hasNext()) {
	                AccessControlPolicy policy = itr.nextAccessControlPolicy();
	                if(policy instanceof JackrabbitAccessControlList) {
	                    aclTarget = (JackrabbitAccessControlList) policy;
	                    break;
                	}
	            }
            }


            if(acl != null && aclTarget != null) {
                // remove old ACEs
                for (AccessControlEntry ace : aclTarget.getAccessControlEntries()) {
                    aclTarget.removeAccessControlEntry(ace);
                }

                // copy ACEs to target node
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    // AccessControlUtil.isAllow reports whether the source entry grants or denies,
                    // so deny entries stay deny entries on the target.
                    aclTarget.addEntry(ace.getPrincipal(), ace.getPrivileges(), AccessControlUtil.isAllow(ace));
                }
                aMgr.setPolicy(aclTarget.getPath(), aclTarget);
            } else {
                return true; // ignore copying
            }


        } catch (RepositoryException e) {
        	String message = MessageFormat.format("Could not copy ACL from [{0}] to [{1}]. Error {2}", new Object[] {source, target, e.getMessage()});
        	LOG.debug(message);
            return false;
        }


        return true;
    }
    /**
     * Removes permission for given user from given node paths
     */
    public static boolean removePermissionsFromUser(Authorizable user, String[] paths,
            Session session) {
        // Initialised before the try so the catch block can log it; it stays empty if getID itself
        // throws.
        String userID = "";
        try {
            userID = user.getID();
            AccessControlManager aMgr = session.getAccessControlManager();

            for(String path : paths) {
                AccessControlList acl = null;
                AccessControlPolicyIterator it = aMgr.getApplicablePolicies(path);
                while (it.hasNext()) {
                	AccessControlPolicy policy = it.nextAccessControlPolicy();
                	if (policy instanceof AccessControlList) {
                		acl = (AccessControlList) policy;
                		break;
                	}
                }
                if (acl == null) {
	                for(AccessControlPolicy policy : aMgr.getPolicies(path)) {
	                    if (policy instanceof AccessControlList) {
	                        acl = (AccessControlList) policy;
	                        break;
	                    }
	                }
                }
                                
                // Entries are matched by principal name, so every entry of that principal on the
                // list, allow or deny, is removed. Entries for groups the user belongs to are left
                // alone.
                for(AccessControlEntry ace : acl.getAccessControlEntries()) {
                    if (ace.getPrincipal().getName().equals(user.getPrincipal().getName())) {
                        acl.removeAccessControlEntry(ace);
                    }
                }
                // setPolicy runs even when nothing matched; the change is staged, not saved.
                aMgr.setPolicy(path, acl);

            }

        } catch (RepositoryException e) {
            LOG.error("Could not remove permissions for user {}. Error {}", userID, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Checks if give authorizable is admin or member of 'administrators' group
     */
    public static boolean isAdmin(Authorizable user, UserManager uM) {

        try {
            // A User that reports itself as admin returns true without any group lookup.
            if(user instanceof User && ((User)user).isAdmin()) {
                return true;
            }

            // Membership in the group with id administrators is checked with Group.isMember, which
            // covers both direct and indirect membership.
            Authorizable admins = uM.getAuthorizable("administrators");
            if(!(admins instanceof Group))
                return false;

            return ((Group)admins).isMember(user);

        } catch (Exception e) {
            // Any exception, such as a failed lookup, yields false and is logged only at debug
            // level.
            LOG.debug(e.getMessage(), e);

            return false;
        }
    }

    /**
     *
     * @param userId authorizable id of user
     * @param groupId authorizable id of group
     * @param userManager the user manager must have permissions to look at user and group.
     * @return true if groupId is a group and userId is a member of the group, false otherwise
     */
    public static boolean isGroupMember(String userId, String groupId, UserManager userManager) {
        if (userId == null || groupId == null || userManager == null) {
            return false;
        }

        try {
            Authorizable groupAuth = userManager.getAuthorizable(groupId);
            if (!(groupAuth instanceof Group)) {
                return false;
            }
            Group group = (Group) groupAuth;

            // A missing user returns false here rather than reaching isMember with null.
            Authorizable user = userManager.getAuthorizable(userId);
            if (user == null || !group.isMember(user)) {
                return false;
            }

            return true;

        } catch (RepositoryException e) {
            LOG.debug(e.getMessage(), e);
            return false;
        }

    }

    /**
     * Calls Session.hasPermission for each of four action names and returns a map keyed by action.
     * add_node is tested on a child path, because that action refers to adding a node at the given
     * path; the path itself is used for the other three actions. A failed check is logged and
     * stored as false, so the map always holds all four keys.
     */
    public static Map<String, Boolean> getEffectivePermissions (String path, Session session) {
        String[] actions = new String[] { "add_node", "read", "remove", "set_property" };

        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];
            // For path /content/dita the add_node check uses /content/dita/dummy. separatorsToUnix
            // turns any backslashes from FilenameUtils.concat, which uses the system separator,
            // back into slashes.
            String absPath = "add_node".equals(action) ? FilenameUtils.separatorsToUnix(FilenameUtils.concat(path, "dummy")) : path;

            try {
                result.put(action, session.hasPermission(absPath, action));
            } catch (RepositoryException e) {
                LOG.error("Error in checking permission " + action + " for path " + path, e);
                result.put(action, false);
            }


        }

        return result;
    }


    /**
     * Shortcut for getPermissions with the words read, modify, create and delete, each resolved
     * through privilegesMap.
     */
    public static Map<String, Boolean> getCRUDPermissions(String path, AccessControlManager acm) throws RepositoryException {
        String[] permissions = new String[]{"read", "modify", "create", "delete"};

        return getPermissions(path, permissions, acm);
    }

    /**
     * A word whose check throws RepositoryException is logged and left out of the map, so a
     * missing key means the check failed rather than that access is denied.
     */
    public static Map<String, Boolean> getPermissions(String path, String[] permissions, AccessControlManager acm) throws RepositoryException {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for(String permission : permissions) {
            try {
                result.put(permission, getPermission(path, permission, acm));
            } catch (RepositoryException e) {
                LOG.error("Error in checking privilege for path " + path, e);
            }
        }
        return result;
    }

    /**
     * True only if the manager's session holds every privilege the word maps to.
     */
    public static boolean getPermission(String path, String permission, AccessControlManager acm) throws RepositoryException {
        return acm.hasPrivileges(path, priviligesForPermission(permission, acm));
    }

    /**
     * Resolves the names listed for the word into Privilege objects, in the same order. Returns
     * null for a word not in the map. A name that cannot be resolved is logged and leaves a null
     * slot in the array.
     */
    private static Privilege[] priviligesForPermission(String permission, AccessControlManager acm) {
        String[] privilegeNames = privilegesMap.get(permission);
        if(privilegeNames == null)
            return null;

        Privilege[] privileges = new Privilege[privilegeNames.length];

        for(int i = 0; i < privilegeNames.length; i++) {
            try {
                privileges[i] = acm.privilegeFromName(privilegeNames[i]);
            } catch (RepositoryException e) {
                LOG.error("Error in getting privilege for privilege name " + privilegeNames[i], e);
            }
        }

        return privileges;
    }

}
