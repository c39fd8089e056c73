/*
 * Opens a resource resolver that acts as a named user. The parent constructor gets a service-user
 * resolver, and its session supplies the principal manager. A Subject is built from the principal
 * named "admin" plus its group memberships, and a second resolver is opened under that Subject
 * with no auth info. That resolver's session impersonates the user, and the resulting session is
 * wrapped in a third resolver that getUserResolver exposes. Construction failures are logged, not
 * thrown, which leaves that resolver empty; close() releases the user resolver, the user session
 * and then whatever the parent holds.
 */
package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.security.auth.Subject;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.principal.PrincipalIterator;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClosableUserResolver extends ClosableResolver {

	private static final Logger LOG = LoggerFactory.getLogger(ClosableUserResolver.class);	
	private ResourceResolver userResolver;
	private Session userSession;
	private static final String ADMIN = "admin";

	@MustBeClosed
	public ClosableUserResolver(ResourceResolverFactory factory, String serviceUser, String userName)
			throws LoginException, RepositoryException {
		super(factory, serviceUser);
		ResourceResolver adminUserResolver = null;
		try {
			Session session = resolver.adaptTo(Session.class);

			Set<Principal> principals = new HashSet<>();
			JackrabbitSession jcrSession = (JackrabbitSession) session;
			final PrincipalManager principalMgr = jcrSession.getPrincipalManager();
			final Principal principal = principalMgr.getPrincipal(ADMIN);

			// Group memberships go into the Subject along with the principal itself, so the
			// resolver opened under it carries those group principals too.
			for (final PrincipalIterator pi = principalMgr.getGroupMembership(principal); pi.hasNext();) {
				final Principal princ = pi.nextPrincipal();
				principals.add(princ);
			}
			principals.add(principal);

			Subject subject = new Subject(true, principals, Collections.emptySet(), Collections.emptySet());

			// If the login inside run() fails it logs and returns null, so the adaptTo call below
			// throws, the outer catch logs it, and userResolver stays null.
			adminUserResolver = Subject.doAsPrivileged(subject, new PrivilegedAction<ResourceResolver>() {
				@Override
				public ResourceResolver run() {
					try {
						return factory.getResourceResolver(null);
					} catch (Exception e) {
						LOG.error("Exception while logging in anonymous resolver with username : {}", ADMIN, e);
					}
					return null;
				}
			}, null);

			// Impersonation passes the user name with an empty password; the new session is kept
			// in a field so close() can log it out.
			userSession = adminUserResolver.adaptTo(Session.class)
					.impersonate(new SimpleCredentials(userName, new char[0]));

			userResolver = factory.getResourceResolver(Collections.singletonMap("user.jcr.session", userSession));

		} catch (Exception ex) {
			LOG.error("Exception while logging in anonymous resolver with username : {}", userName, ex);
		} finally {
			// The intermediate resolver is only needed for impersonation, so it is closed here on
			// success or failure, while the session obtained from impersonate stays open until
			// close().
			if (adminUserResolver != null) {
				adminUserResolver.close();
			}
		}
	}

	/**
	 * Empty when construction failed, so callers must check it before use.
	 */
	public Optional<ResourceResolver> getUserResolver() {
		return Optional.ofNullable(userResolver);
	}

	@Override
	public void close() {
		if (userResolver != null) {
			userResolver.close();
		}
		if (userSession != null) {
			userSession.logout();
		}
		// The parent is closed last, after the user resolver and the session it wraps.
		super.close();
	}
}
