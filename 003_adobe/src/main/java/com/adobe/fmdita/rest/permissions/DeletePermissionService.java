package com.adobe.fmdita.rest.permissions;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.DeletePermission;
import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to check delete permissions for the provided user.
 * The permission depends on the configured manager property
 * block.unsafe.delete.
 * {@link ConfigManagerUtil} is used to read the configured permission and
 * {@link ResourceResolverFactory} to get a service user resolver for the group check.
 *
 */
@Component
@Service(value = DeletePermissionService.class)
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION, value = "Delete Permission Query Service"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class DeletePermissionService {
	
	private static final Logger log = LoggerFactory
			.getLogger(DeletePermissionService.class);
	private static final String DELETE_ASSETS_GROUP = "delete-assets";
	private static final String TECHNICAL_ERROR = "Error in getting user permissions for delete";
	private static final String DELETE_PERM_CONFIG_KEY = "block.unsafe.delete";
	private static final String INVALID_CONFIG = "Invalid value set for block.unsafe.delete";
	

	@Reference
	private ConfigManagerUtil configManager;
	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	/**
	 * Checks if safe/unsafe delete is allowed for the provided user
	 * @param loggedInUser user whose permission to check
	 * @return true if user has delete permission else false
	 */
	public boolean isDeleteAllowed(String loggedInUser) {
		boolean isDeleteAllowed = false;
		Map<String, Object> values = configManager.getValues();
		String configValue = (String)values.get(DELETE_PERM_CONFIG_KEY);
		// A missing config value makes trim() throw a NullPointerException rather than reaching
		// the null check below, which only covers values fromValue does not recognise.
		DeletePermission deletePermission = DeletePermission.fromValue(configValue.trim().toLowerCase());
		if(deletePermission == null) {
			log.warn("Invalid permissions set in config manager for {} parameter", DELETE_PERM_CONFIG_KEY);
			// An unrecognised value fails the request rather than defaulting to blocked or
			// allowed, so a misconfiguration is visible to callers.
			throw new ServiceException(INVALID_CONFIG);
		}
		// Only the group mode touches the repository; the other two modes answer from
		// configuration alone.
		switch(deletePermission) {
		case BLOCK_UNSAFE_DELETE_FOR_ALL:
			log.info("Deletion of files with references is blocked for all users");
			break;
		case ALLOW_UNSAFE_DELETE_FOR_ALL:
			log.info("Deletion of files with references is allowed for all users");
			isDeleteAllowed = true;
			break;
		case ALLOW_UNSAFE_DELETE_FOR_DELETE_ASSETS_GROUP:
			log.info("Deletion of files with references is allowed only for selective users");
			isDeleteAllowed = checkGroupPermissions(loggedInUser, DELETE_ASSETS_GROUP);
			break;
		}
		return isDeleteAllowed;
	}
	
	/**
	 * Checks if the provided user belongs to the given group
	 * @param loggedInUser user whose permission to check
	 * @param group group name to be checked
	 * @return true if user belongs to group 
	 */
	boolean checkGroupPermissions(String loggedInUser, String group) {
		boolean isDeleteAllowed;
		// The group check runs as the service user, not the caller, so it works even if the caller
		// cannot read user and group nodes; try-with-resources closes that resolver.
		try(ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
			ResourceResolver resolver = loggedInResolver.getResolver();
			isDeleteAllowed = checkGroupPermissions(loggedInUser, resolver, group);
		} catch(LoginException | RepositoryException e) {
			// Login and repository failures become a ServiceException, which the controller turns
			// into an error response instead of a false answer.
			throw new ServiceException(TECHNICAL_ERROR, e);
		}
		return isDeleteAllowed;
	}
	
	/**
	 * Checks if the provided user is an admin or belongs to the given group
	 * @param loggedInUser user whose permission to check
	 * @param resolver resolver used to get the user manager
	 * @param group group name to be checked
	 * @return true if user is an admin or belongs to group 
	 * @throws RepositoryException
	 */
	boolean checkGroupPermissions(String loggedInUser, ResourceResolver resolver, String group) throws RepositoryException {
		boolean isDeleteAllowed;
		UserManager userManager = resolver.adaptTo(UserManager.class);
		Authorizable user = userManager.getAuthorizable(loggedInUser);
		// Admins are allowed without membership in the group, so the group lookup is skipped for
		// them.
		isDeleteAllowed = ACLUtils.isAdmin(user, userManager);
		if(!isDeleteAllowed) {
			// The cast assumes the authorizable with this name is a group; a user with that id
			// would raise a ClassCastException.
			Group deleteGroup = (Group)userManager.getAuthorizable(group);
			// If the group does not exist, delete is denied rather than failing.
			if(deleteGroup == null) {
				isDeleteAllowed = false;
			} else {
				isDeleteAllowed = deleteGroup.isMember(user);
			}
		}
		log.debug("Logged in user privilege access check result is {} ", isDeleteAllowed);
		return isDeleteAllowed;
	
		
	}
	
	protected void bindConfigManager(ConfigManagerUtil configManager) {
		this.configManager = configManager;
	}

	// Nulls the field only when the departing service is the one held, guarding against
	// out-of-order unbind after rebind.
	protected void unbindConfigManager(ConfigManagerUtil util) {
		if (this.configManager == util) {
			this.configManager = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}


}
