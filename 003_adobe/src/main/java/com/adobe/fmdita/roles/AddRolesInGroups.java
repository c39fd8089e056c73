/*
 * Adds DITA project groups as members of the global reviewers, publishers and authors groups. On
 * activation, using the fmdita-serviceuser session, it creates any missing global group, nests
 * publishers in projects-administrators, then queries every project built from an fmdita template
 * and links its groups. As a workflow step it links only the project at the payload path. Both
 * routes call addDitaProjectGroupsInGlobal before mapDefaultGroups, and each of those saves the
 * session itself.
 */
package com.adobe.fmdita.roles;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
		@Property(name = "service.description", value = "Add the default roles for DITA project into groups."),
		@Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label",
                value = "Add Default Roles In Groups")
})
public class AddRolesInGroups implements WorkflowProcess {
	// These are the IDs of the three global groups, and addDitaProjectGroupsInGlobal builds
	// project property names from them as "role_" plus the ID.
	public static final String PUBLISHERS = "publishers";
	
	public static final String AUTHORS = "authors"; 
	
	public static final String REVIEWERS = "reviewers";
	
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	private SlingRepository repository;
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Activate
	protected void activate(final Map<String, Object> properties) {

		String userName = "fmdita-serviceuser";
		// The state, and with it the session, is closed when this block ends, so every use of the
		// session below must stay inside it.
		try (ClosableState state = new ClosableState(userName, repository, null);){
			Session session = state.getSession();
			String[] defaultGroups = {REVIEWERS, PUBLISHERS, AUTHORS};
			try {
				UserManager userManager = AccessControlUtil.getUserManager(session);
				for (String groupId : defaultGroups) {
					try {
						// An existing authorizable with this ID is left untouched, whether or not
						// it is a group. A failure on one group is logged and the loop moves on to
						// the next.
						if (userManager.getAuthorizable(groupId) == null) {
							userManager.createGroup(groupId);
						}
					} catch (RepositoryException e) {
						log.warn("Error: Can't create group {}", groupId, e);
					}
				}
			}catch (RepositoryException e){
				log.warn("Error: Not able to access user-data, can't create groups.", e);
			}

			try {
				UserManager userManager = AccessControlUtil.getUserManager(session);
				// If projects-administrators is absent or not a group, the cast or addMember
				// throws and only a warning is logged; the project linking below still runs.
				Group fmditaadmins = (Group) userManager.getAuthorizable("projects-administrators");
				Authorizable publishers = userManager.getAuthorizable("publishers");
				fmditaadmins.addMember(publishers);
				session.save();
			} catch (Exception e) {
				log.warn("Error: in adding publishers to project-administrators", e);
			}
			final QueryManager queryManager = session.getWorkspace().getQueryManager();
			// Matches any node under /content/projects whose jcr:content has a cq:template
			// starting with /apps/fmdita/projects/templates/ or /libs/fmdita/projects/templates/,
			// where % is the LIKE wildcard.
			final String sqlStmt = "SELECT * FROM [nt:base] WHERE ISDESCENDANTNODE('" +"/content/projects" +"')" +
					" AND ([jcr:content/cq:template] LIKE" + "'" +
					"/apps/fmdita/projects/templates/%" + "'" +
					" OR [jcr:content/cq:template] LIKE" + "'" +
					"/libs/" + "fmdita/projects/templates/%" + "'"	+ ")" ;

			final Query query = queryManager.createQuery(sqlStmt, "JCR-SQL2");


			final QueryResult result = query.execute();
			final NodeIterator nodes = result.getNodes();
			
			while (nodes.hasNext()) {
				final Node node = nodes.nextNode();

				// Each project is linked on its own, so a project that lacks a role property is
				// logged and skipped without stopping the rest.
				try {
					this.addDitaProjectGroupsInGlobal(node, session);
					this.mapDefaultGroups(node, session);
				} catch (Exception e) {
					this.log.warn("Error: in adding project-role to global-role", e);
				}
			}
		} catch (Exception e) {
			this.log.warn("Error: ", e);
		}
	}

	@Deactivate
	protected void deactivate(final Map<String, Object> properties) {
	}
	
	public void execute(WorkItem item,
			WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
		WorkflowData wfData = item.getWorkflowData();
		String userName = "fmdita-serviceuser";
		try (ClosableState state = new ClosableState(userName, repository, null);
			 ClosableResolver resolver = new ClosableResolver(resolverFactory,
					 userName)){
			Session session = state.getSession();
			ResourceResolver resourceResolver = resolver.getResolver();
			// A payload of any other type is ignored and nothing is logged.
			if (wfData.getPayloadType().equals("JCR_PATH")) {
                String projectPath = wfData.getPayload().toString();
                Node root = resourceResolver.resolve(projectPath).adaptTo(Node.class);
                if (root.hasNode("jcr:content")) {
                    Node content = root.getNode("jcr:content");
                    // Pattern.matches needs the whole template path to match, so
                    // /libs/fmdita/projects/templates/x passes and /apps/other/templates/x does
                    // not. A jcr:content without cq:template throws, and that is only logged
                    // below.
                    if (content.hasProperties() && Pattern.matches("/(apps|libs)/fmdita/projects/templates/.*",
                            content.getProperty("cq:template").getString())) {
                        this.addDitaProjectGroupsInGlobal(root, session);
                        this.mapDefaultGroups(root, session);

                    }
                }
            }
		} catch (Exception e) {
			this.log.warn("Error: ", e);
		}
		
	}
	
	// For each global group G, reads the project property role_G (for example role_authors) as the
	// ID of a project group and adds that group as a member of G. A pair is skipped silently when
	// either ID does not resolve to a Group. A missing role_ property throws before the single
	// save at the end.
	public void addDitaProjectGroupsInGlobal(Node node, Session session) throws RepositoryException {
		String[] groups = {REVIEWERS, PUBLISHERS, AUTHORS};
		UserManager userManager = AccessControlUtil.getUserManager(session);
		for (int i = 0; i <  groups.length; i++) {
			String projectRole = node.getProperty("role_" + groups[i]).getString();
		
			Authorizable claFas = userManager.getAuthorizable(groups[i]);
			Authorizable claBer = userManager.getAuthorizable(projectRole);
		
			if(claFas instanceof Group) {
				if (claBer instanceof Group) {
					Group g = (Group)claFas;
					boolean success = g.addMember(claBer);
					if (this.log.isDebugEnabled()) {
						this.log.debug("{} added in {} : {}", new Object[] { claBer, g, success });
					}
				}
			}
		}
		session.save();
	}
	
	// Adds the project's role_owner group to publishers and its role_editor group to authors, with
	// the same Group checks as addDitaProjectGroupsInGlobal. HashMap gives no fixed order for the
	// two pairs. A missing property throws before session.save().
	public void mapDefaultGroups(Node node, Session session) throws RepositoryException {
		UserManager userManager = AccessControlUtil.getUserManager(session);
		Map<String, String> rolesMap = new HashMap<>();
		rolesMap.put("role_owner", PUBLISHERS);
		rolesMap.put("role_editor", AUTHORS);
		Iterator<Entry<String, String>> rolesIterator = rolesMap.entrySet().iterator();
		while (rolesIterator.hasNext()) {
			Entry<String, String> role = rolesIterator.next();
			String defaultRole = node.getProperty(role.getKey()).getString();
		    String ditaRole = role.getValue();
		    
		    
			Authorizable claFas = userManager.getAuthorizable(ditaRole);
			Authorizable claBer = userManager.getAuthorizable(defaultRole);
		
			if(claFas instanceof Group) {
				if (claBer instanceof Group) {
					Group g = (Group)claFas;
					boolean success;
					success = g.addMember(claBer);
					if (this.log.isDebugEnabled()) {
						this.log.debug("{} added in {} : {}", new Object[] { claBer, g, success });
					}
				}
			}
			
		}
		session.save();
		
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}
	
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		// Clears the field only when the service being unbound is the one currently held, so an
		// unbind that arrives after a newer bind keeps the newer reference.
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}
	
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}
	
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

}
