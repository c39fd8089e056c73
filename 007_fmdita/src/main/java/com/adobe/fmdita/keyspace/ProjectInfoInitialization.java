/*
 * Workflow step that takes a repository path as payload and finds the project that contains it.
 * For a project made from a template under /apps or /libs fmdita/projects/templates, it records
 * the project's asset folders and root map under /var/dxml/keyspace and updates access control on
 * those folders. execute fixes the order of work: buildProjectAssetsMap collects the data into a
 * DitaProject, then modifyPrivilegesOnAssets compares the new asset list with the one stored for
 * the project earlier, and only then does storeMapinRepo overwrite that stored list. When the
 * payload resource no longer exists, the keyspace node whose projectPath equals the payload is
 * removed instead. Keyspace writes go through the state's JCR session and are saved once at the
 * end of execute, while ACL changes are saved separately through the session adapted from the
 * resolver.
 */
package com.adobe.fmdita.keyspace;

import com.adobe.cq.projects.api.Project;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.wcm.api.Template;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
@Properties ({
        @Property(name = "service.description", value = "Projects Assets modified"),
        @Property(name = "service.vendor",      value = "Adobe"),
        @Property(name = "process.label", value = "Projects Assets Modified")
})
public class ProjectInfoInitialization implements WorkflowProcess {
    // Property on each keyspace node that holds the project's repository path;
    // removeProjectAssetMap matches a deleted payload path against it.
    public static final String PROJECT_PATH = "projectPath";
    // Property that holds the space-separated asset paths; modifyPrivilegesOnAssets reads its old
    // value to work out which paths lost access.
    public static final String ASSETS = "assets";

    @Reference
    SlingRepository repository;

    @Reference
    private ResourceResolverFactory resolverFactory;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        // The session and the resolver are both opened for the same service user and closed by
        // try-with-resources. Any exception inside is caught at the bottom and only logged, so
        // this step never throws WorkflowException.
        try (final ClosableState state = new ClosableState("fmdita-serviceuser", repository,null)) {
            // resource resolver for the service user
            try (final ClosableResolver resourceResolverHelper = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                //use JCR session for saving changes
                final Session session = state.getSession();
                //needed to use common SlingAPI
                final ResourceResolver resourceResolver = resourceResolverHelper.getResolver();
                final String path = (String) workItem.getWorkflowData().getPayload();
                final Resource projectResource = resourceResolver.getResource(path);
                if (projectResource != null) {
                    //find the project by walking up the payload path
                    com.adobe.cq.projects.api.Project projectResourceAsset = null;
                    // Walks up one segment at a time until a resource adapts to Project. For
                    // example, /content/projects/foo/jcr:content/dashboard tries itself, then
                    // /content/projects/foo/jcr:content, then /content/projects/foo. From /content
                    // the next value is the empty string (lastIndexOf gives 0), so the loop ends
                    // without trying the root.
                    String currentPath = path;
                    while(projectResourceAsset == null && currentPath.length() > 0) {
                        projectResourceAsset = resourceResolver.getResource(currentPath).adaptTo(com.adobe.cq.projects.api.Project.class);
                        final int indexOfSlash = currentPath.lastIndexOf('/');
                        if(indexOfSlash != -1)
                            currentPath = currentPath.substring(0,indexOfSlash);
                        else
                            break;
                    }
                    final com.adobe.cq.projects.api.Project projectResourceFile = projectResourceAsset;
                    if (projectResourceFile != null) {
                        final Template template = projectResourceFile.adaptTo(com.day.cq.wcm.api.Template.class);
                        // Only projects whose template path matches this pattern get a keyspace
                        // entry and ACL changes; other projects reach the final save with nothing
                        // changed.
                        Boolean isDitaProject = Pattern.matches("/(apps|libs)/fmdita/projects/templates/.*", template.getPath());
                        if(isDitaProject) {
                            try {
                                // Privileges are updated before the map is stored, so the removed
                                // set is computed from the asset list written by the previous run
                                // for this project.
                                DitaProject ditaProjectMap = buildProjectAssetsMap(projectResourceFile, session);
                                modifyPrivilegesOnAssets(ditaProjectMap, resourceResolver);
                                storeMapinRepo(ditaProjectMap, session);
                            } catch (RepositoryException e) {
                                // The stack trace goes to debug and only the message to warn, so
                                // normal logs stay short.
                                logger.debug("unable to build , add privleges or store project due to: ",e);
                                logger.warn("unable to build , add privleges or store project due to: {}", e.getMessage());
                            }
                        }
                    } else {
                        // No project was found above the payload, so the step returns before
                        // saving and nothing is written.
                        return;
                    }
                }
                else {
                    //This code is running for deleted Projects
                    removeProjectAssetMap(path,session);
                }
                // Commits whatever the JCR session changed: the new or updated keyspace node, or
                // the removal of a deleted project's node.
                session.save();
            }
        } catch (Exception e) {
            logger.debug("Error: in building project assets map", e);
            logger.warn("unable in building project assets map {}", e.getMessage());
        }
    }
    // Reads each child named asset* under jcr:content/dashboard/gadgets. A child without assetPath
    // contributes /content/dam/projects/<projectName>. The HashSet merges duplicates, so two
    // gadgets without assetPath give one entry, and the joined order follows set iteration, not
    // gadget order. A missing gadgets node throws PathNotFoundException, which reaches execute's
    // RepositoryException handler.
    private DitaProject buildProjectAssetsMap(Project projectResourceFile,  Session session) throws RepositoryException {
        javax.jcr.Node node = projectResourceFile.adaptTo(javax.jcr.Node.class);
        NodeIterator nodes =  node.getNode("jcr:content/dashboard/gadgets").getNodes("asset*");
        DitaProject ditaProject = new DitaProject();
        ditaProject.projectName = node.getName();
        ditaProject.projectPath = node.getPath();
        // Defaults to an empty string, so mapfile is always written as a string even when
        // jcr:content has no pathbrowser property.
        ditaProject.rootMap = "";
        javax.jcr.Node contentNode = node.getNode("jcr:content");
        if(contentNode.hasProperty("pathbrowser")){
            javax.jcr.Property pathbrowser = contentNode.getProperty("pathbrowser");
            if(pathbrowser != null ) {
                ditaProject.rootMap = pathbrowser.getString();
            }
        }
        Set<String> assetsList = new HashSet<>();
        while (nodes.hasNext()) {
            javax.jcr.Node child = nodes.nextNode();
            final String assetPath =  child.hasProperty("assetPath") ? child.getProperty("assetPath").getString() : "/content/dam/projects/"+ditaProject.projectName;
            assetsList.add(assetPath);
        }
        // For example, {/content/dam/a, /content/dam/b} becomes "/content/dam/a /content/dam/b" in
        // some order. With no asset gadgets, assets stays empty.
        ditaProject.assets.append(String.join(" ",assetsList));
        return ditaProject;
    }

    // Scans only the direct children of /var/dxml/keyspace and removes the first one whose
    // projectPath equals the payload exactly. The removal is saved by execute. A missing keyspace
    // folder throws and is only logged at debug level.
    private void removeProjectAssetMap(String path, Session session) {
        try {
            final Node projects = session.getNode("/var/dxml/keyspace");
            NodeIterator nodeIterator = projects.getNodes();
            for (Node projectNode = null; nodeIterator.hasNext(); ) {
                projectNode = nodeIterator.nextNode();
                if (projectNode.hasProperty(PROJECT_PATH) && projectNode.getProperty(PROJECT_PATH).getString().equals(path)) {
                    projectNode.remove();
                    return;
                }
            }
        } catch (RepositoryException e) {
            logger.debug("unable to delete project asset ",e);
        }

    }

    // Creates the keyspace folder as sling:Folder on first use; this needs /var/dxml to exist
    // already. It then gets or creates the child named after the project node as nt:unstructured
    // (written as an expanded name) and overwrites mapfile, assets and projectPath. Nothing is
    // saved here; execute saves.
    public void storeMapinRepo(DitaProject ditaProject, Session session) {
        try {
            Node projects = null;
            try {
                projects = session.getNode("/var/dxml/keyspace");
            } catch (PathNotFoundException e) {
                projects = session.getNode("/var/dxml").addNode("keyspace","sling:Folder");
            }
            Node addedProject = null;
            try {
                addedProject = projects.getNode(ditaProject.projectName);
            } catch (RepositoryException itemExistsException) {
                try {
                    addedProject = projects.addNode(ditaProject.projectName, "{http://www.jcp.org/jcr/nt/1.0}unstructured");
                }
                catch(RepositoryException repositoryException) {
                    logger.debug("unable to add project name node due to: ",repositoryException);
                    logger.warn("unable to add project name node due to : {}", repositoryException.getMessage());
                    return;
                }
            }
            try {
                addedProject.setProperty("mapfile", ditaProject.rootMap);
                addedProject.setProperty(ASSETS, ditaProject.assets.toString());
                addedProject.setProperty(PROJECT_PATH, ditaProject.projectPath);
            } catch (PathNotFoundException e){
                logger.debug("Could not add assets property ", e);
                logger.warn("Could not add assets property due to {}", e.getMessage());
            }
        } catch (RepositoryException e) {
            logger.debug("unable to save project in repo due to ",e);
            logger.warn("unable to save project in repo due to {} ",e.getMessage());
        }
    }

    // Uses the resolver's session and saves on its own. It returns without changes when the
    // project path is missing or the project has no role_publishers property. The added set is the
    // current asset list and the removed set is the stored paths not in it. For example, stored
    // "/a /b" and new "/b /c" give add {/b, /c} and remove {/a}. An empty asset string splits to
    // one empty entry. Every exception is logged at debug level only.
    public void modifyPrivilegesOnAssets(DitaProject ditaProject, ResourceResolver resourceResolver) {
        Session session = null;
        try {
            session = resourceResolver.adaptTo(Session.class);

            Set<String> assetsToBeAdded = new HashSet<>();
            Set<String> assetsToBeRemoved = new HashSet<>();
            try {
                if (!session.nodeExists(ditaProject.projectPath)) {
                    logger.debug("{} project path does not exist ", ditaProject.projectPath);
                    return;
                }
                final javax.jcr.Node projectNode =  session.getNode(ditaProject.projectPath);
                if(!projectNode.hasProperty("role_publishers"))
                    return;
                
                //Getting all newly added assets and saving in set for future use
                for(String asset :ditaProject.assets.toString().split(" ")){
                    // The set drops repeated paths from the space-separated string.
                    assetsToBeAdded.add(asset);
                }

                //Getting previous list of assets and saving the ones no longer present to set assetsToBeRemoved
                try {
                    // Keyspace nodes are keyed by project node name, the same name storeMapinRepo
                    // uses.
                    final String projectPath = "/var/dxml/keyspace/"+ditaProject.projectName;
                    if (!session.nodeExists(projectPath)) {
                        logger.debug("{} project path does not exist ", projectPath);
                    } else if (session.getNode(projectPath).hasProperty("assets")) {
                        final javax.jcr.Node projectNodeAll = session.getNode(projectPath);
                        for (String asset : projectNodeAll.getProperty("assets").getString().split(" ")) {
                            if (!assetsToBeAdded.contains(asset)) {
                                assetsToBeRemoved.add(asset);
                            }
                        }
                    }
                } catch (RepositoryException e) {
                    // A failure while reading the old list is only logged; the method goes on with
                    // whatever was collected into the removed set.
                    logger.debug("unable to remove add permission", e);
                }

                //UserManager object is used to get the UserAuthorizable and give the permissions to the user
                //Getting Users for this project asset list and making them as a string array
                final String publishers = projectNode.getProperty("role_publishers").getString();
                // role_authors and role_reviewers are read without a hasProperty check; if either
                // is absent, the exception skips every ACL change below.
                final String authors = projectNode.getProperty("role_authors").getString();
                final String reviewers = projectNode.getProperty("role_reviewers").getString();
                UserManager userManager = resourceResolver.adaptTo(UserManager.class);
                AccessControlManager aMgr = session.getAccessControlManager();

                //List of all the userGroup
                Authorizable publisherUser = userManager.getAuthorizable(publishers);
                Authorizable authorUser = userManager.getAuthorizable(authors);
                Authorizable reviewerUser = userManager.getAuthorizable(reviewers);

                // The removed paths never overlap the added ones by construction, so granting and
                // then removing for one user cannot cancel a grant.
                String[] add_assets = assetsToBeAdded.toArray(new String[assetsToBeAdded.size()]);
                String[] remove_assets = assetsToBeRemoved.toArray(new String[assetsToBeRemoved.size()]);
                // Publishers and authors get read, write, version, lock and node type management
                // on every current asset path.
                Privilege[] master_group_privileges = {aMgr.privilegeFromName(Privilege.JCR_READ),
                        aMgr.privilegeFromName(Privilege.JCR_WRITE),
                        aMgr.privilegeFromName(Privilege.JCR_VERSION_MANAGEMENT),
                        aMgr.privilegeFromName(Privilege.JCR_LOCK_MANAGEMENT),
                        aMgr.privilegeFromName(Privilege.JCR_NODE_TYPE_MANAGEMENT)
                };

                // For each group, removal covers only paths dropped since the last run, so paths
                // still in the project keep their grants.
                ACLUtils.assignPermissionsToUser(publisherUser, add_assets, master_group_privileges, session);
                ACLUtils.removePermissionsFromUser(publisherUser, remove_assets, session);
                ACLUtils.assignPermissionsToUser(authorUser, add_assets, master_group_privileges, session);
                ACLUtils.removePermissionsFromUser(authorUser, remove_assets, session);
                // Reviewers are passed the current asset paths, not the dropped ones, so their
                // entries on the project's asset folders are removed.
                ACLUtils.removePermissionsFromUser(reviewerUser, add_assets, session);
                // This save commits the ACL changes on the resolver's session, apart from
                // execute's final save of keyspace data.
                session.save();
            } catch (RepositoryException e) {
                logger.debug("unable to get project path and change permissions", e);
            }
        }catch (Exception e ){
            logger.debug("unable to change privelges on the node", e);
        }


    }


    // Declarative Services calls bind and unbind for the @Reference fields. Unbind clears the
    // field only when it holds the same instance, so a late unbind of an old service does not wipe
    // a newer binding.
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    // Same pattern as the repository binding, for the factory that opens the service user's
    // resolver.
    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }
}
