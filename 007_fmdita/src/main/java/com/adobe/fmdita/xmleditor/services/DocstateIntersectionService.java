package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.profiles.states.Transitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.commons.lang.time.StopWatch;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DocstateIntersectionService.class)
@Properties({
	@Property(name = "service.description", value = "Get Docstate intersection of multiple files"),
	@Property(name = "service.vendor", value = "Adobe") })
public class DocstateIntersectionService {
	public static final String ADMIN_GROUP = "administrators";

	private final Logger LOG = LoggerFactory.getLogger(DocstateIntersectionService.class);
	StopWatch stopWatch = new StopWatch();

	@Reference
	ResourceResolverFactory resolverFactory;

	/**
	 * This method returns the intersection of the next docstates of all the file
	 * paths provided. This way we can display only combined docstate options on the
	 * file manager UI.
	 * 
	 * @param paths    paths of the files
	 * @param resolver resolver of the requesting user
	 * @return Intersection of all docstates for the paths
	 */
	@SneakyThrows
	public String[] getIntersectingDocstates(String[] paths, ResourceResolver resolver) {
		Set<String> docstateIntersectionSet = new HashSet<>();

		// An empty input yields an empty array without logging in as the service user.
		if (paths.length == 0) {
			return docstateIntersectionSet.toArray(new String[0]);
		}

		// service user to read the repository contents of all the files
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver adminResolver = loggedInResolver.getResolver();
			// Files are read through the service user so every path can be read, while permissions
			// come from the requesting user's own authorizable.
			docstateIntersectionSet = getNextDocstatesWrapper(paths, resolver, adminResolver);

		} catch (LoginException | RepositoryException e) {
			LOG.error("Login Exception when fetching doctstate intersection", e);
		}

		return docstateIntersectionSet.toArray(new String[0]);
	}

	/**
	 * The intersection starts from the next docstates of the first file and is then
	 * narrowed down with the set of each following file. A flag
	 * (originalSetInitialised) tells whether the starting set has been filled yet.
	 * 
	 * @param paths         paths of the files
	 * @param resolver      resolver of the requesting user
	 * @param adminResolver service user resolver
	 * @return Intersection of all docstates for the paths
	 */
	public Set<String> getNextDocstatesWrapper(String[] paths, ResourceResolver resolver,
			ResourceResolver adminResolver) throws RepositoryException {
		Set<String> docstateIntersectionSet = new HashSet<>();
		Session adminSession = adminResolver.adaptTo(Session.class);

		UserManager usermanager = adminResolver.adaptTo(UserManager.class);
		// authorizable of the requesting user
		Authorizable userauth = usermanager.getAuthorizable(resolver.getUserID());
		// This flag is needed because an empty intersection set is ambiguous: it can mean "not
		// started yet" or "nothing in common so far".
		boolean originalSetInitialised = false;

		// cache to avoid computing the next docstates of the same profile and docstate repeatedly
		Map<String, Set<String>> cache = new HashMap<>();

		for (String path : paths) {
			try {
				Node node = adminSession.getNode(path);
				Node metadata = node.getNode("jcr:content/metadata");

				// A single file with no docstate empties the whole result, even if other files
				// have states in common.
				if (!metadata.hasProperty("docstate")) {
					// If one of the file doesn't have a docstate
					// then we'll be returning empty docstate to display in dropdown
					return Collections.emptySet();
				}
				String docstate = metadata.getProperty("docstate").getString();
				Profile profile = ProfileService.getProfileByPath(path, adminSession);
				final String cacheKey = profile.id + "-" + docstate;

				// A key that is already cached is skipped entirely, because intersecting with an
				// identical set changes nothing.
				if (!cache.containsKey(cacheKey)) {

					final Set<String> docstateSet = new HashSet<>(
							getNextDocstates(profile, docstate, usermanager, userauth));
					cache.put(cacheKey, docstateSet);
					// The first computed set seeds the result, and each later set can only shrink
					// it through retainAll.
					if (originalSetInitialised) {
						docstateIntersectionSet.retainAll(docstateSet);
					} else {
						originalSetInitialised = true;
						docstateIntersectionSet.addAll(docstateSet);
					}
				}

			} catch (RepositoryException e) {
				LOG.error("Repository exception while fetching docstate", e);
				// A path that fails to load is left out of the intersection instead of emptying
				// the result.
				continue;
			}
		}
		return docstateIntersectionSet;
	}

	/**
	 * Get all allowed docstates according to docfoundation profile assigned and the
	 * user's group
	 * 
	 * @param profile   Profile assigned to the file in the folder
	 * @param docstate  Current docstate
	 * @param usermanager User Manager
	 * @param userauth  UserAuthority
	 * @return nextSteps List of all next possible docstates (for single file)
	 */
	public List<String> getNextDocstates(Profile profile, String docstate, UserManager usermanager,
			Authorizable userauth) throws RepositoryException {
		List<String> nextDocstates = new ArrayList<String>();
		// check if the user belongs to Administrator Group With this we can allow all
		// the transitions without any limitations
		boolean isAdmin = ((Group) usermanager.getAuthorizable(ADMIN_GROUP)).isMember(userauth);
		if (isAdmin == false) {
			for (Transitions transition : profile.transitions) {
				if (transition.getFrom().equals(docstate)) {
					boolean allowed = false;
					// A transition with no groups, or an empty group list, is open to every user.
					if (transition.getGroups() == null || transition.getGroups().length == 0) {
						allowed = true;
					} else {
						// Any one matching group is enough, so the loop stops at the first match.
						for (String group : transition.getGroups()) {
							allowed = ProfileService.isPartOfGroup(usermanager, group, userauth);
							if (allowed) {
								break;
							}
						}
					}
					if (allowed) {
						nextDocstates.add(transition.getTo());
					}

				}
			}
		} else {
			nextDocstates.addAll(Arrays.asList(profile.states)); // Allow all states
		}

		return nextDocstates;
	}

	/** Resource Resolver bindings **/

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		// The field is cleared only when the factory being unbound is the one currently held.
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}
}
