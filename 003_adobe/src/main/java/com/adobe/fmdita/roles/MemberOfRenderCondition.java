/*
 * A render condition that passes when a user belongs to at least one named group, with an option
 * to let administrators pass as well. check looks the user up through the fmdita-serviceuser
 * resolver, tries the admin test first, then walks either the declared or the full group
 * membership.
 */
package com.adobe.fmdita.roles;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;

import java.util.Iterator;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemberOfRenderCondition implements RenderCondition {
	String authorizableID;
	String[] groups;
	boolean declaredOnly;
	boolean allowAdmins;
	ResourceResolverFactory resolverFactory;
	private static final Logger log = LoggerFactory.getLogger(MemberOfRenderCondition.class);

	/**
	 * Treats as admin a User flagged isAdmin or any member of the administrators group. Returns
	 * false when administrators is missing or not a group, and also on lookup errors, which are
	 * logged at debug level.
	 */
	public static boolean isAdmin(Authorizable user, UserManager uM) {
		try {
			if (user instanceof User && ((User) user).isAdmin()) {
				return true;
			}
			Authorizable admins = uM.getAuthorizable("administrators");

			if (admins instanceof Group) {
				return ((Group) admins).isMember(user);
			}

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
		return false;
	}

	public MemberOfRenderCondition(ResourceResolverFactory resolverFactory, String authorizableID, String[] groups,
			boolean declaredOnly,boolean allowAdmins) {
		this.authorizableID = authorizableID;
		this.groups = groups;
		this.declaredOnly = declaredOnly;
		this.resolverFactory = resolverFactory;
		this.allowAdmins = allowAdmins;
	}

	@Override
	public boolean check() throws ServletException {
		final String userName = "fmdita-serviceuser";
		try (ClosableResolver resolver = new ClosableResolver(resolverFactory, userName);) {
			UserManager userManager = resolver.getResolver().adaptTo(UserManager.class);
			Authorizable auth = userManager.getAuthorizable(authorizableID);
			if (this.allowAdmins && isAdmin(auth, userManager)){
				return true;
			}
			// With declaredOnly set, only groups the user was added to directly count; otherwise
			// groups reached through nesting count too.
			Iterator<Group> groupIterator = declaredOnly ? auth.declaredMemberOf() : auth.memberOf();
			while (groupIterator.hasNext()) {
				Group g = groupIterator.next();
				for (String s : groups) {
					// Configured IDs are trimmed and then compared exactly, with case, so "
					// authors" matches the group authors but "Authors" does not.
					if (g.getID().equals(s.trim())) {
						return true;
					}
				}
			}
		} catch (RepositoryException e) {
			log.warn("Error: MemberOfRenderCondition error", e);
		}
		catch (LoginException le){
			log.warn("Error: Login error in MemberOf render condition check ",le);
			log.debug("Login error in MemberOf render condition check",le);
		}
		// This line is reached when no group matched or when a repository or login error was
		// logged, and the element is then not rendered.
		return false;
	}

}
