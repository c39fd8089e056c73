/*
 * Import helper OSGi component that decides whether and how a file node in the JCR repository gets
 * a new version during file import and its post-processing. It also reports and changes file
 * locks, and validates node names for import. One step leaves a one-shot instruction as a property
 * on the node's jcr:content (overwrite, revert, skip-version, label, comment, last created
 * version), and a later step reads it and usually removes it, so the order of calls matters.
 * createRevision uses the stored label and comment, creates the asset revision and records the
 * version name that fileVersionAlreadyCreated later compares against. activate publishes the
 * instance for static callers through getInstance, and cfgMgr supplies the configuration flags.
 */
package com.adobe.fmdita.importutil;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.concrete.FileImportItem;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate activation makes activate run as soon as the component is satisfied, so the static
 * instance is set before other code asks getInstance for it.
 */
@Component(metatype = false, immediate = true)
@Service(value = ImportServletUtils.class)
@Properties({ @Property(name = "service.description", value = "Import File Helper"),
	    @Property(name = "service.vendor", value = "Adobe"),
	    @Property(name = "process.label", value = "Import File Helper") 
	})
public class ImportServletUtils {
	
	// Build kinds; getBuildType reports one of them as a lowercase string.
	public static enum BUILD_TYPE {
		UUID, NONUUID, AEMAACS
	}; 
	// Shared singleton, null until activate or setInstance assigns it.
	private static ImportServletUtils instance = null;
	// Characters that isValidNodeNameForImport rejects anywhere in a node name.
	public static final String INVALID_CHARS_FOR_IMPORT_EXTRA = "*/[\\]:|#%{}?&";
	
	// Configuration source for the create-version and overwrite-on-upload flags; bindCfgMgr and
	// unbindCfgMgr assign it and clear it.
	@Reference
	ConfigManagerUtil cfgMgr;

	
	@Activate
	protected void activate(ComponentContext ctx) {
	    // Makes this activated component reachable through the static getInstance.
	    instance = this;
	  }

	public static String getInvalidStringForImport(){
		return INVALID_CHARS_FOR_IMPORT_EXTRA;
	}
	
	// Used only for test cases
		@VisibleForTesting
		public static void setInstance(ImportServletUtils instanceToSet) {
			instance = instanceToSet;
		}

		// Returns null if the component has not been activated and no instance was set for tests.
		public static ImportServletUtils getInstance() {
			return instance;
		}
		
		protected static final Logger log = LoggerFactory.getLogger(ImportServletUtils.class);
	
	// Lowercases the enum name, so callers get for example "uuid" when Environment.isUUID() is
	// true and "nonuuid" otherwise.
	public String getBuildType(){
		if(Environment.isUUID()){
			return BUILD_TYPE.UUID.toString().toLowerCase();
		}
		else
		if(!Environment.isUUID()){
			return BUILD_TYPE.NONUUID.toString().toLowerCase();
		}
		return BUILD_TYPE.AEMAACS.toString().toLowerCase();
	}
	
	// Reads "create.ver.new.content" and falls back to false when the config has no value, so
	// version creation for new content is off by default.
	public Boolean getValueOfCreateVersionConfig(){
		return PropertiesUtil.toBoolean(cfgMgr.getConfig("create.ver.new.content"),false);
	}
	
	// Adds mix:versionable only when it is not already among the node's mixins, because version
	// calls such as getBaseVersion need a versionable node. session.save() persists every pending
	// change in the session, not only the mixin. On failure refresh(false) discards those pending
	// changes and the exception is swallowed.
	public void addVersionableMixin(Node node, Session session)
			throws RepositoryException {
		NodeType[] nTypes = node.getMixinNodeTypes();
		if (Arrays.stream(nTypes).noneMatch(x -> x.toString().equals("mix:versionable"))) {
			try {
				node.addMixin("mix:versionable");
				session.save();
			} catch (RepositoryException e) {
				session.refresh(false);
			}
		}
	}
	
	// True only when jcr:content exists and has no fmUuid property; a node without jcr:content
	// gives false.
	public boolean isNodeWithNoUuid(Node node)throws RepositoryException{
		Node nodeJcr = (node.hasNode("jcr:content")) ? node.getNode("jcr:content") : null;
		if(nodeJcr != null && !(nodeJcr.hasProperty("fmUuid"))){
			return true;
		}
		return false;
	}
	
	public boolean isPostProcessCreateVersion(){
		return ReferenceManagement.getVersionCreation();
	}
	
	/*
	 * Returns true when the baseversion is jcr:rootVersion : imlies no
	 * valid version is present.
	 * To check if there is a valid version present, then do !IsBaseVersionJcrRootVersion(xyz) 
	 */
	public Boolean IsBaseVersionJcrRootVersion(String path, Session session,ResourceResolver resolver) {
		// A missing path, a failed mixin add or a failed version lookup all end in the catch and
		// return false. So false means either that a real version exists or that the check failed.
		try {
			
			// The node must be versionable before asking for its base version, so the mixin is
			// ensured first.
			addVersionableMixin(session.getNode(path), session);
			VersionManager vm = session.getWorkspace().getVersionManager();
			Version baseversion = vm.getBaseVersion(path);
			if (baseversion.getName().equals("jcr:rootVersion")) {
				return true;
			}
		} catch (RepositoryException e) {
			log.info("Error: in getting version manager",e);
		}
		return false;
	}
	
	// The checks run in order. A missing node gives false. A non-DITA file needs the
	// create-version config. A DITA file needs post-process versioning or the config. A node still
	// marked fmdita-newfile also needs the config. Example: "a.dita" with post-process versioning
	// on, config off and fmdita-newfile present returns false; without fmdita-newfile it returns
	// true.
	public Boolean isVersionToBeCreatedForNewFile(String path,Session session) throws RepositoryException  {
		Boolean isXml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path));
		if( !session.nodeExists(path) ) {
			return false;
		}
		if( !isXml && !getValueOfCreateVersionConfig() ) {
			return false;
		}
		if( isXml && !isPostProcessCreateVersion() && !getValueOfCreateVersionConfig() ) {
			return false;
		}
		Node node = session.getNode(path);
		if( node.hasNode("jcr:content") ) {
			Node jcrNode = node.getNode("jcr:content");
			if( jcrNode.hasProperty("fmdita-newfile") && !getValueOfCreateVersionConfig() ) {
				return false;
			}
		}
		return true;
	}
	
	// Copies the input into a new list before adding, so the caller's list is left unchanged and
	// the returned list holds one more item.
	public List<FileImportItem> addToListOfCreateFiiles(List<FileImportItem> list, FileImportItem val){
		List<FileImportItem> updatedList = new ArrayList<>(list);
		updatedList.add(val);;
		return updatedList;
	}
	
	// Builds a non-clashing path in folder from the existing node's file name, via
	// NodeUtils.getUniqueNodeNameWithExtension, and queues a FileImportItem for it on a copy of
	// createFiles. Any failure, including a missing node at path or at folder, is rethrown as
	// ApplicationException.
	public List<FileImportItem> keepBothForNameConflict(String path, Session session, String folder, ResourceResolver resolver, InputStream inputStream,
			String mimeType, List<FileImportItem> createFiles) throws ApplicationException {
		try {
			Node node = session.getNode(path);
			String uniquename = FilenameUtils.getName(node.getPath());
			uniquename = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(folder), uniquename);
			String new_path = new StringBuilder(folder).append("/").append(uniquename).toString();
			FileImportItem currentFileImport = new FileImportItem(new_path, inputStream, mimeType,
					Boolean.valueOf(false));
			return addToListOfCreateFiiles(createFiles, currentFileImport);
		} catch (Exception e) {
			throw new ApplicationException("Failed to check if have to keep both for conflict", e);
		}
	}
	
	// Returns true even when nothing existed at path. The save also commits any other pending
	// changes the caller left in this session. On failure it logs and returns false, and the
	// removal may still be pending in the session.
	public  boolean deleteFile(String path, Session session) {
		try {
			if( session.nodeExists(path) ) {
				session.removeItem(path);
			}
			if( session.hasPendingChanges() ) {
				session.save();
			}
			return true;
		} catch (RepositoryException e) {
			log.info("Error: could not delete file {} ",path);
			return false;
		}
	}
	
	// Reads "overwrite.checkout.onupload" and defaults to true when no value is configured.
	public boolean canCheckedFileBeOverwritten(){
		return PropertiesUtil.toBoolean(cfgMgr.getConfig("overwrite.checkout.onupload"),true);
	}

	// The VersionControlManager result is keyed by path. An empty string means the lock succeeded;
	// otherwise the entry's error text is returned. A JSONException propagates if the entry or its
	// fields are missing.
	public String lockFile(Session session, String path) throws ApplicationException, JSONException {
		VersionControlManager vm = new VersionControlManager();
		String[] files = { path };
		JSONObject result = vm.lockFile(session, files, true);
		JSONObject lockStatus = (JSONObject) result.get(path);
		String status = lockStatus.getString("status");
		if ("success".equalsIgnoreCase(status)) {
			return "";
		}
		return lockStatus.getString("error");
	}

	// Same contract as lockFile, except that every failure, JSON ones included, is wrapped in
	// ApplicationException.
	public String unlockFile(Session session, String path, ResourceResolver resolver) throws ApplicationException {
		try {
			VersionControlManager vm = new VersionControlManager();
			String[] files = { path };
			JSONObject result = vm.unlockFile(session, files, resolver);
			JSONObject lockStatus = (JSONObject) result.get(path);
			String status = lockStatus.getString("status");
			if ("success".equalsIgnoreCase(status)) {
				return "";
			}
			return lockStatus.getString("error");
		} catch (Exception e) {
			throw new ApplicationException("Failed to unlock file", e);
		}
	}
	
	// An empty owner string from NodeUtils.getLockOwner means the file is unlocked; any failure is
	// wrapped.
	private Boolean IsFileLocked(Session session, String path) throws ApplicationException{
		try {
			String lockOwner = NodeUtils.getLockOwner(path, session);
			if ("".equals(lockOwner)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new ApplicationException("Failed to check if file is locked", e);
		}

	}
		
	// Resolves the lock owner's ID to the principal's name. A blank owner is returned as it is, an
	// owner with no matching authorizable is returned as the raw ID, and a RepositoryException
	// gives "".
	public String getLockOwnerName(String path,Session session,ResourceResolver resolver){
		String lockOwner = "";
		try {
			lockOwner = NodeUtils.getLockOwner(path, session);
			UserManager userManager = resolver.adaptTo(UserManager.class);
			if (StringUtils.isBlank(lockOwner)) {
				return lockOwner;
			}
			Authorizable user = userManager.getAuthorizable(lockOwner);
			if(user==null){
				return lockOwner;
			}
			log.debug("Current file is locked by {}",user.getID());
			return user.getPrincipal().getName(); 

		} catch (RepositoryException e) {
			log.error("Error: in getLockOwner()");
			lockOwner = "";
			return lockOwner;
		}
		
	}
	
	// Lock owned by the session user with allowSelf true gives false. No owner gives false. Any
	// other owner gives true. Example: owner "u1" and session user "u1" with allowSelf false gives
	// true. A RepositoryException is treated as not locked.
	public boolean isCurrentFileLocked(String path,Session session,Boolean allowSelf) {
		String lockOwner = "";
		try {
			
			lockOwner = NodeUtils.getLockOwner(path,session);
			String currentUser = session.getUserID();
			
			if( lockOwner.equals(currentUser) && allowSelf ) {
				log.debug("Current file is locked by same user so they can overwerite");
				return false;
			} else if( "".equals(lockOwner) ) {
				return false;
			} else {
				log.debug("Current file is locked by another user so they maynot overwerite");
				return true;
			}

		} catch (RepositoryException e) {
			log.error("Error: in getLockOwner()");
			lockOwner = "";
			return false;
		}
	}
	
	// Sets the one-shot revert flag only when it is absent and jcr:content exists, saving at once.
	// isCurrentOpRevertVersionOperationOnFile consumes the flag later.
	public void addRevertVersionFlagOnNode(String path,Session session) throws RepositoryException{
		if(!isRevertVersionFlagPresentOnNode(path, session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			if( session.nodeExists(nodePath) ) {
				Node node = session.getNode(nodePath);
				node.setProperty("dxmlRevertVersion", true);
				session.save();
			}
		}
	}
	
	// Removes the revert flag and saves only when it is present, so calling it again does nothing.
	public void removeRevertVersionFlagOnNode(String path,Session session) throws RepositoryException{
		if(isRevertVersionFlagPresentOnNode(path, session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			node.getProperty("dxmlRevertVersion").remove();
			session.save();
		}
	}
	
	// Returns the stored boolean, or false when the flag is absent.
	public boolean fetchRevertVersionFlagFromNode(String path,Session session) throws RepositoryException{
		if(isRevertVersionFlagPresentOnNode(path,session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			return node.getProperty("dxmlRevertVersion").getBoolean();
		}
		return false;
	}
	
	// The flag counts as present only when the file node, its jcr:content and the property all
	// exist.
	public boolean isRevertVersionFlagPresentOnNode(String path,Session session) throws RepositoryException{
		String nodePath = PathUtils.appendPath(path, "jcr:content");
		if( session.nodeExists(path) && session.nodeExists(nodePath) && session.getNode(nodePath).hasProperty("dxmlRevertVersion") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if current operation on file is a revert version operation; it
	 * removes the flag from the node once it is used.
	 */
	public boolean isCurrentOpRevertVersionOperationOnFile(String path,Session session){
		// A flag stored as false makes fetch return false, so that flag is left in place and the
		// method returns false. Only a true flag is removed and reported.
		try {
			if( !fetchRevertVersionFlagFromNode(path, session) ) {
				return false;
			}
			removeRevertVersionFlagOnNode(path, session);
			return true;
		} catch (RepositoryException e) {
			log.warn("Error: could not isRevertVersionOperationOnFile");
			return false;
		}
	}
	
	// Returns false without changing anything when the property already exists, whatever its
	// value. A missing jcr:content makes getNode throw, which surfaces as ApplicationException.
	public boolean addOverwriteCmd(String path,Session session)throws ApplicationException {
		try{
			if( nodeHasOverwriteCmd(path, session) ) {
				return false;
			} 
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			node.setProperty("dxmlCreateVersion", true);
			session.save();
			return true;
		} catch (Exception e){
			throw new ApplicationException("Failed to add overwrite cmd", e);
		}
	}
	
	// Same as addOverwriteCmd but leaves the change pending. The caller must save the session for
	// the property to persist or be seen by other sessions.
	public boolean addOverwriteCmdNoSessionSave(String path,Session session) throws ApplicationException {
		try{
			if( nodeHasOverwriteCmd(path, session) ) {
				return false;
			}
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			node.setProperty("dxmlCreateVersion", true);
			return true;
		} catch (Exception e){
			throw new ApplicationException("Failed to add overwrite cmd", e);
		}
	}
	
	// Returns true only when a property existed and was removed and saved.
	public boolean removeOverwriteCmd(String path,Session session) throws ApplicationException{
		try{
			if( !nodeHasOverwriteCmd(path, session) ) {
				return false;
			}
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			node.getProperty("dxmlCreateVersion").remove();
			session.save();
			return true;	
		}catch (Exception e){
			throw new ApplicationException("Failed to remove overwrite cmd", e);
		}
		
	}
	
	// Absent property reads as false; otherwise returns the stored boolean.
	public boolean  fetchValueOverwriteCmd(String path,Session session) throws ApplicationException {
		try{
			if( !nodeHasOverwriteCmd(path, session) ) {
				return false;
			}
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			return node.getProperty("dxmlCreateVersion").getBoolean();
		} catch (Exception e){
			throw new ApplicationException("Failed to get value for overwrite cmd", e);
		}
	}
	
	// Present only when the file node, its jcr:content and the dxmlCreateVersion property all
	// exist.
	public boolean nodeHasOverwriteCmd(String path,Session session) throws ApplicationException {
		try{
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			if( !session.nodeExists(path) || !session.nodeExists(nodePath) ||  !session.getNode(nodePath).hasProperty("dxmlCreateVersion")  ) {
				return false;
			}
			return true;
		} catch (Exception e){
			throw new ApplicationException("Failed to check if node has overwrite cmd ", e);
		}
	}

	
	// Consumes the overwrite command: a stored true is removed and reported once, so a second call
	// returns false. If removal fails after reading true, the exception is logged and false is
	// returned.
	public boolean haveToCreateNewVersion(String path,Session session,ResourceResolver resolver) {
		Boolean result = false;
		try {
			if ( fetchValueOverwriteCmd(path, session) ) {
				removeOverwriteCmd(path, session);
				return true; //should create version
			} 
		} catch (Exception  e) {
			log.warn("Error: could not check latest version of the file");
		}
		return result;
	}
	
	// Skip-version counterpart of addRevertVersionFlagOnNode, with the same presence check,
	// jcr:content guard and immediate save.
	public void addSkipVersionCreationFlagOnNode(String path,Session session) throws RepositoryException{
		if(!isSkipVersionCreationPresentOnNode(path, session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			if( session.nodeExists(nodePath) ) {
				Node node = session.getNode(nodePath);
				node.setProperty("dxmlSkipVersionCreation", true);
				session.save();
			}
		}
	}
	
	// Removes and saves only when the skip-version flag is present.
	public void removeSkipVersionCreationFlagOnNode(String path,Session session) throws RepositoryException{
		if(isSkipVersionCreationPresentOnNode(path, session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			node.getProperty("dxmlSkipVersionCreation").remove();
			session.save();
		}
	}
	
	// Returns the stored skip-version boolean, or false when absent.
	public boolean fetchSkipVersionCreationFlagFromNode(String path,Session session) throws RepositoryException{
		if(isSkipVersionCreationPresentOnNode(path,session)){
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			Node node = session.getNode(nodePath);
			return node.getProperty("dxmlSkipVersionCreation").getBoolean();
		}
		return false;
	}
	
	// Requires the file node, jcr:content and the dxmlSkipVersionCreation property to exist.
	public boolean isSkipVersionCreationPresentOnNode(String path,Session session) throws RepositoryException{
		String nodePath = PathUtils.appendPath(path, "jcr:content");
		if( session.nodeExists(path) && session.nodeExists(nodePath) && session.getNode(nodePath).hasProperty("dxmlSkipVersionCreation") ) {
			return true;
		}
		return false;
	}
	
	// A true skip flag is removed and reported once; a false flag stays and gives false.
	public boolean isCurrentOpSkipVersionCreationOperationOnFile(String path,Session session){
		try {
			if( !fetchSkipVersionCreationFlagFromNode(path, session) ) {
				return false;
			}
			removeSkipVersionCreationFlagOnNode(path, session);
			return true;
		} catch (RepositoryException e) {
			log.warn("Error: could not isCurrentOpSkipVersionCreationOperationOnFile");
			return false;
		}
	}
	
	// Calling this has side effects: it consumes the revert flag and then the skip flag. Each of
	// those makes it return true, meaning no version should be created here. Otherwise it compares
	// dxmlLastCreatedVersion with the current base version name. Example: stored "1.2" and base
	// "1.2" gives true; base "1.3" gives false. A missing path, an empty stored value or any
	// exception gives false.
	public boolean fileVersionAlreadyCreated(String path,Session session,ResourceResolver resolver) 
	{
		Boolean result = false;
		try {

			if( session.nodeExists(path) && session.nodeExists(path + "/" + "jcr:content") ) {
				Node jcrNode = session.getNode(path + "/" + "jcr:content");
				String lastVersion = "";
				// The stored version name is read before the flags are consumed, and both flags
				// sit on the same jcr:content node.
				if( jcrNode.hasProperty("dxmlLastCreatedVersion") ) {
					lastVersion = jcrNode.getProperty("dxmlLastCreatedVersion").getString();
				} 

				// When the revert flag is true the method returns here, so the skip-version flag
				// is not consumed in that call.
				Boolean isRevertOperation = isCurrentOpRevertVersionOperationOnFile(path, session);
				if ( isRevertOperation  ) {
					return true; // dont create any version here
				}
				
				Boolean haveTokipVersionCreation = isCurrentOpSkipVersionCreationOperationOnFile(path, session);
				if ( haveTokipVersionCreation  ) {
					return true; // dont create any version here
				}
				
				if( StringUtils.isEmpty(lastVersion) ) {
					return false; // version creation decision will taken elsewhere
				} else {
					log.debug("last version created which is saved is {}",lastVersion);
					VersionManager vm = session.getWorkspace().getVersionManager();
					// getBaseVersion throws for a non-versionable node; the catch below turns that
					// into false.
					Version latest = vm.getBaseVersion(path);
					log.debug("last version created wfetched from node {}",latest.getName());
					if( latest!=null &&  lastVersion.equals(latest.getName()) ) {
						return true;
					}
				}	

			}   

		} catch (Exception  e) {
			log.warn("Error: could not check latest version of the file");
		}
		return result;
	}
	
	// Reads the stored label and removes it with a save, so the label is handed over only once. If
	// the removal or save fails after the read, the label read is still returned; if the read
	// fails, "" is returned.
	public String getLabelFromNodeForPostProcessing(Session session,String path) {
		String label = "";
		try {
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			if( session.nodeExists(path) && session.nodeExists( nodePath ) && session.getNode(nodePath).hasProperty("dxmlLabelForVersion") ) {
				label = session.getNode(nodePath).getProperty("dxmlLabelForVersion").getString();
				session.getNode(nodePath).getProperty("dxmlLabelForVersion").remove();
				session.save();
			} else {
				label = "";
			}
		} catch (RepositoryException e) {
			log.info("unable to fetch label to add to create version for path {} ",path, e);
		}
		return label;
	}

	// One-shot handover of the stored comment, with the same read-then-remove order and failure
	// behavior as the label.
	public String getCommentFromNodeForPostProcessing(Session session,String path) {
		String comment = "";
		try {
			String nodePath = PathUtils.appendPath(path, "jcr:content");
			if( session.nodeExists(path) && session.nodeExists( nodePath ) && session.getNode(nodePath).hasProperty("dxmlCommentForVersion") ) {
				comment = session.getNode(nodePath).getProperty("dxmlCommentForVersion").getString();
				session.getNode(nodePath).getProperty("dxmlCommentForVersion").remove();
				session.save();
			} else {
				comment = "";
			}
		} catch (RepositoryException e) {
			log.info("unable to fetch comments to add to create version for path {} ",path, e);
		}
		return comment;
	}
	
	/**
	 * stores the label on jcr:content for use during post processing
	 * 
	 * @param session
	 * @param path
	 * @param label
	 * @throws RepositoryException
	 */
	public void addLabelToNodeForPostProcessing(Session session,String path,String label) throws RepositoryException {
		// Stores nothing when the create-version config is off, so a later createRevision with a
		// null label then gets "".
		if( getValueOfCreateVersionConfig() ) {
			if( session.nodeExists(path) && session.nodeExists( PathUtils.appendPath(path,"jcr:content")) ) {
				session.getNode(path + "/" + "jcr:content").setProperty("dxmlLabelForVersion", label);
				session.save();
			}
		}
	}

	/**
	 * stores the comment on jcr:content for use during post processing
	 * 
	 * @param session
	 * @param path
	 * @param comment
	 * @throws RepositoryException
	 */
	public void addCommentToNodeForPostProcessing(Session session,String path,String comment) throws RepositoryException {
		// Same config gate as the label: with the config off no comment is stored.
		if( getValueOfCreateVersionConfig() ) {
			if( session.nodeExists(path) && session.nodeExists( PathUtils.appendPath(path,"jcr:content")) ) {
				session.getNode(path + "/" + "jcr:content").setProperty("dxmlCommentForVersion", comment);
				session.save();
			}
		}
	}
	
	
	/**
	 * this will store the last created version for further use
	 * 
	 * @param session
	 * @param path
	 * @param vername
	 * @throws RepositoryException
	 */
	public void addLastCreatedVersionInNode(Session session,String path,String vername) throws RepositoryException {
		// Also gated by the config, so with it off fileVersionAlreadyCreated finds no stored
		// version and falls through to false.
		if( getValueOfCreateVersionConfig() ) {
			if( session.nodeExists(path) && session.nodeExists( PathUtils.appendPath(path,"jcr:content")) ) {
				session.getNode(path + "/" + "jcr:content").setProperty("dxmlLastCreatedVersion", vername);
				session.save();
			}
		}
	}

	/**
	 * this will remove the stored last created version, regardless of config
	 * 
	 * @param session
	 * @param path
	 * @throws RepositoryException
	 */
	public void removeLastCreatedVersionInNode(Session session,String path) throws RepositoryException {
		// Unlike the add method, this has no config gate, so a value stored earlier can be removed
		// after the config is turned off.
		if( session.nodeExists(path) && session.nodeExists( PathUtils.appendPath(path,"jcr:content")) ) {
			if ( session.getNode(PathUtils.appendPath(path,"jcr:content")).hasProperty("dxmlLastCreatedVersion") ) {
				session.getNode(PathUtils.appendPath(path,"jcr:content")).getProperty("dxmlLastCreatedVersion").remove();
				session.save();
			}
		}
	}

	
	
	
	/**
	 * gets an authorizable object based on User name
	 * 
	 * @param resolver
	 * @param user
	 * @return the authorizable, or null if none could be found
	 */
	public Authorizable getAuthroizableForUser(ResourceResolver resolver, String user) {
		// Blank names short-circuit to null. A lookup error is logged with its stack at debug and
		// its message at warn, then null is returned.
		if( StringUtils.isBlank(user) ) {
			log.info("user name entered is blank cannot check authorizable ");
			return null;
		}	
		
		UserManager userManager = resolver.adaptTo(UserManager.class);
		try {
			return userManager.getAuthorizable(user);
		} catch (RepositoryException e) {
			log.debug("unable to get authorizable for user {} ",user,e);
			log.warn(" Error: unable to get authorizable for user {}, {}",user,e.getMessage());
		}
		return null;
	}

	// Passes an empty user name, so getAuthroizableForUser returns null and the revision is
	// created without a specific user.
	public boolean createRevision(String path, String label, String comment, ResourceResolver resolver, ResourceFactory rf,
			Session session) throws RepositoryException, ApplicationException {
		return createRevision( path,  label,  comment,  resolver,  rf, session, "");
	}
	
	// A null label or comment is replaced by the value stored on jcr:content, which consumes it;
	// blank results become "". The revision is created as the named user only when the name
	// resolves to a User. Its version name is then recorded for fileVersionAlreadyCreated, and
	// fmdita-newfile is cleared so isVersionToBeCreatedForNewFile no longer treats the file as
	// new.
	public boolean createRevision(String path, String label, String comment, ResourceResolver resolver, ResourceFactory rf,
			Session session, String userName) throws RepositoryException, ApplicationException {
		Boolean wasInitialFileLocked = false;

		if (label == null) {
			label = getLabelFromNodeForPostProcessing(session,path); 
			if(StringUtils.isBlank(label)){
				label = StringUtils.defaultString(null);
			}else{
				log.debug("using label {} while creating version for path {}", label, path);
			}
		}
		if (comment == null) {
			comment = getCommentFromNodeForPostProcessing(session, path);
			if(StringUtils.isBlank(comment)){
				comment = StringUtils.defaultString(null);
			}else{
				log.debug("using comment {} while creating version for path {}", comment, path);
			}
		}

		Asset asset = resolver.getResource(path).adaptTo(Asset.class);
		session.getWorkspace().getLockManager();
		try {
			Authorizable user = getAuthroizableForUser(resolver, userName);
			log.info("User to be used in post processing {} ", StringUtils.isNotBlank(userName)?userName:"" );
			Revision revision;
			try {
				// A resolved authorizable that is a group rather than a User falls through to the
				// revision without a user.
				if( user!=null && user instanceof User ) {
					log.debug("using username as {} ", userName);
					revision = asset.createRevision(label, comment, (User) user);
				} else {
					revision = asset.createRevision(label, comment);	
				}
			} catch (Exception e) {
				throw new ApplicationException("Failed to create revision", e);
			}
			Version ver = revision.getVersion();
			String verName = ver.getName();
			String addedlabel = revision.getLabel();
			// add the ver name for any other execution to know the last version created
			addLastCreatedVersionInNode(session, path, verName);
			// Example: label "" and version "1.3" with a revision label containing "1.3" removes
			// the label "1.3" from the version history, leaving the version unlabeled.
			if ((label.isEmpty()) && (addedlabel.contains(verName))) {
				// Remove label - If version name and label are same
				VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
				versionHistory.removeVersionLabel(verName);
			}
			// Clearing fmdita-newfile here means later calls to isVersionToBeCreatedForNewFile no
			// longer need the config to allow versioning for this file.
			if(session.getNode(path+"/"+"jcr:content").hasProperty("fmdita-newfile")) {
				session.getNode(path+"/"+"jcr:content").getProperty("fmdita-newfile").remove();
			}
			// One save commits the label removal and the fmdita-newfile removal together;
			// refresh(true) then pulls in changes made elsewhere.
			session.save();
			session.refresh(true);

		} catch (ApplicationException e) {
			throw e;
		}
		return wasInitialFileLocked;
	}
	
	// Blank names are invalid, and so is any name with a character from
	// INVALID_CHARS_FOR_IMPORT_EXTRA. Example: "a:b.dita" fails on ':', while "chapter 1.dita"
	// passes because a space is not in the set.
	public boolean isValidNodeNameForImport(String _nodeName) {
	  String invalidCharsForImport = ImportServletUtils.getInvalidStringForImport();
	  if (org.apache.commons.lang3.StringUtils.isBlank(_nodeName)) {
	    return false;
	  }
	
	  for (int idx = 0; idx < _nodeName.length(); idx++) {
	    if (invalidCharsForImport.indexOf(_nodeName.charAt(idx)) >= 0) {
	      return false;
	    }
	  }
	  return true;
	}
	
	protected void bindCfgMgr(ConfigManagerUtil cfgMgr)
	{
	    this.cfgMgr = cfgMgr;
	}
	   
	
	// Clears the field only when the service being unbound is the one currently held, so a late
	// unbind of an old service does not drop a newly bound one.
	protected void unbindCfgMgr(ConfigManagerUtil util)
	{
		if(cfgMgr == util)
       	{
			cfgMgr=null;
       	}
	}


}
