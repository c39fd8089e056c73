/*
 * Runs find-and-replace over DITA and XML files held in a JCR repository. replaceAll pages through
 * hits from the Finder, skips ignored paths and passes each hit to replaceAllInFile. It saves the
 * session after each batch of pages and once more at the end. replaceAllInFile marks the session
 * and resolver for workflow-style saving, locks the file, rewrites matching DOM text through
 * replaceInDitaDoc and can then create an asset revision; its finally block reverts the marks and
 * triggers the DAM update workflow. Per-file outcomes travel as strings: an empty string means
 * success, and anything else is an error message or the NOVERSION marker.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.aem.guides.service.logging.GuidesHtmlLogger;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Registered as an immediate OSGi service under its own class; the bind and unbind methods at the
 * end set and clear the referenced services.
 */
@Component(
		metatype = false,
		immediate = true
)
@Service(Replacer.class)
public class Replacer {
	private final Logger LOG = LoggerFactory.getLogger(getClass());
	
	/**
	 * Body of a regex character class: whitespace, comma, dollar, percent, at sign, parentheses,
	 * brackets, braces, hyphen, dot, slash, both quote marks, semicolon, plus and star.
	 * getExactMatchString uses it to decide whether the search text already starts or ends on one
	 * of these separators.
	 */
	private final String tokenizerChars = "\\s,$%@\\(\\)\\[\\]\\{\\}\\,\\-\\./\"';\\+\\*";
	
	@Reference
	private Finder finder;
	
	@Reference
	ClosableResourceFactory closableResourceFactory;
	@Reference
	VersionAndLabelUtils versionAndLabelUtils;
	
	private Gson gson;

	@Reference
	SessionUtils sessionUtils;
	
	@Reference
	ReProcessAssetHandler reProcessAssetHandler;
	
	/**
	 * Builds the Gson instance once, when the component is activated.
	 */
	@Activate
	public void activate(){
		gson = new Gson();
	}
	
	/**
	 * Compares the path with each entry of the JSON array, ignoring case, and returns true on the
	 * first match. A null array matches nothing. An entry that cannot be read as a string is
	 * logged and skipped, and the loop goes on with the next entry.
	 */
	private boolean isIgnored(String path, JSONArray ignoredPaths){
		if(ignoredPaths!=null){
			for(int i=0;i<ignoredPaths.length();i++){
				try {
					String iPath = ignoredPaths.getString(i);
					if(iPath.equalsIgnoreCase(path)){
						return true;
					}
				} catch (JSONException e) {
					LOG.error("Could not get ignored Path dule to {}", e.getMessage());
				}
				
			}
			return false;
		} else{
			return false;
		}
	}
	
	/**
	 * Returns a map from file path to result string, holding only files whose result is non-blank
	 * and not NOVERSION. In practice these are failure messages. Files that succeed, that create
	 * no version, or whose call throws a caught exception are left out.
	 */
	public Map<String, String> replaceAll(Session session, String path, String findText, String replaceText, Map<String, String> opts, ResourceResolver resolver, FinderType finderType){
		Integer offset = 0;
		long totalCount=0;
		
		String strIgnoredPaths = opts.get("ignoredpaths");
		String strBatchSize = opts.get("batch");
		String strWaitTime = opts.get("wait");
		String exact = opts.get("exact");
		String direct = opts.get("direct");
		// Defaults to 500 pages per batch and a 2000 ms pause between batches; Integer.parseInt
		// throws NumberFormatException for a non-numeric option, and that escapes the method.
		Integer batchSize = strBatchSize!=null?Integer.parseInt(strBatchSize):500;
		Integer waitTime = strWaitTime!=null?Integer.parseInt(strWaitTime):2000;
		JSONArray ignoredPaths = null;
		// If the ignoredpaths option is not valid JSON, the error is logged and ignoredPaths stays
		// null, so no path is skipped.
		if(strIgnoredPaths!=null){
			try {
				ignoredPaths = new JSONArray(strIgnoredPaths);
			} catch (JSONException e) {
				LOG.error("Could not get ignored Paths dule to {}", e.getMessage());
			}
		}
		int counter = 0;
		Map<String, String> resultsReplace = new HashMap<String, String>();
		// A do-while, so the finder runs at least once even before totalCount is known.
		do{
			FindResults results = finder.find(session, path, findText, offset,exact, finderType, direct);
			for(FindResult findResult: results.hits){
				//check if isIgnored
				if(!isIgnored(findResult.path, ignoredPaths)){
					String result = "";
					try {
						result = replaceAllInFile(session, findResult.path, findText, replaceText, opts, resolver);
					} catch (DxmlInvalidResourceException | RepositoryException e) {
						LOG.error("Could not do replace all in {}, {}", findResult.path, e.getMessage());
						LOG.debug("Could not do replace all in {} ", findResult.path, e);
					}
					
					// A lock error, a replace error or a failed version creation gives a non-blank
					// message, which is recorded; an empty string (success) or the NOVERSION
					// marker is not.
					if(StringUtils.isNotBlank(result) && !result.equalsIgnoreCase("NOVERSION")){
						resultsReplace.put(findResult.path, result);
					}
				}
			}
			
			// Paging relies on the finder: nextOffset must move forward until it reaches
			// totalCount, or the loop never ends.
			offset = results.nextOffset;
			
			// The counter counts find pages, not files. With the default batch of 500, the session
			// is saved and the thread sleeps 2000 ms after every 500 pages.
			counter++;
			if(counter>=batchSize){
				try {
					session.save();
				} catch (RepositoryException e) {
					LOG.error("Could not save replaced file dule to {}", e.getMessage());
				}
				counter=0;
				//wait a bit
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					LOG.info("wait tilmer was interrupted due to {}", e.getMessage());
				}
			}
			
			// totalCount is read again from every page, so the loop condition uses the most recent
			// value the finder reported.
			totalCount = results.totalCount;
		}while(offset.intValue()<totalCount);
		//lets save the session, replaced all
		try {
			// Persists whatever the last, partial batch changed.
			session.save();
		} catch (RepositoryException e) {
			LOG.error("Could not save replaced file dule to {}", e.getMessage());
		}
		return resultsReplace;
	}
	
	/**
	 * Locks the single path through VersionControlManager and reads that path's entry from the
	 * returned JSON. It returns an empty string when the status is success, and the entry's error
	 * text otherwise. JSONException is rethrown as it is; any other exception is wrapped in
	 * ApplicationException.
	 */
	protected String checkVersionControl(Session session, String path) throws ApplicationException, JSONException {
		try{
			VersionControlManager vm = new VersionControlManager();
			String[] files = {path};
			JSONObject result = vm.lockFile(session, files, false);
			JSONObject lockStatus = (JSONObject)result.get(path);
			String status = lockStatus.getString("status");
	        if ("success".equalsIgnoreCase(status)) {
	        	return "";
	        } else {
	            return lockStatus.getString("error");
	        }
		} catch(JSONException e){
			throw e;
		}
		catch(Exception e){
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	/**
	 * Convenience form with no HTML logger and no user name; it returns only the result string of
	 * the full overload.
	 */
	public String replaceAllInFile(Session session, String path, String findText, String replaceText, Map<String, String> opts, ResourceResolver resolver) throws DxmlInvalidResourceException, RepositoryException{
		ReplaceAllFileResultDao replaceAllFileResultDao = replaceAllInFile(session, path, findText, replaceText, opts, resolver, null, null);
		return replaceAllFileResultDao.result;
	}
	
	/**
	 * Does nothing when the user name is empty or when not running in the cloud environment.
	 * Otherwise the path must have a jcr:content child, or DxmlInvalidResourceException is thrown;
	 * inside replaceInDitaDoc that exception is caught, becomes the result message and stops the
	 * write.
	 */
	private void setLastModifiedBy(Session session, String path, String userName) throws RepositoryException, DxmlInvalidResourceException {
		if(StringUtils.isEmpty(userName)) {
			return;
		}
		if(!Environment.isCLOUD()) {
			return;
		}
		LOG.info("Setting lastModifiedBy on path : {} with username : {}", path, userName);
		if (!session.nodeExists(path + "/" + "jcr:content")) {
			throw new DxmlInvalidResourceException("The path is invalid to add last modified by flag : " + path);
		}
		session.getNode(path).getNode("jcr:content").setProperty("guideslastModifiedBy", userName);
	}
	
	/**
	 * Result contract: an empty result means the text was replaced (and the version created, if
	 * asked); a non-empty one is a lock error, a replace error, a version error, an exception
	 * message or NOVERSION. Options read are ignorecase, createversion, exact and versionComment,
	 * each compared as the string true where it is a flag.
	 */
	public ReplaceAllFileResultDao replaceAllInFile(Session session, String path, String findText, String replaceText, Map<String, String> opts, ResourceResolver resolver, GuidesHtmlLogger logger, String userName) throws DxmlInvalidResourceException, RepositoryException{
		ReplaceAllFileResultDao replaceAllFileResultDao = new ReplaceAllFileResultDao();
		//default set it to input path
		replaceAllFileResultDao.path = path;
		String message = "";
		try{
			// Both the JCR session and the resolver session are switched to workflow-process
			// saving before any write, and the finally block switches them back.
			sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
			if(isDitaFile(path)){
				String ignoreCase = opts.get("ignorecase");
				String createVersion = opts.get("createversion");
				String exact = opts.get("exact");
				
				String strVCResult = checkVersionControl(session, path);
				
				// A non-empty string is the lock error from checkVersionControl. The file is left
				// untouched and that message becomes the result.
				if(!strVCResult.isEmpty()){
					message = String.format("Could not write to file '%s'. %s", path, strVCResult);
					LOG.debug(message);
					if(logger != null) logger.appendMessageErrorMessage(message);
					replaceAllFileResultDao.result = message;
					return replaceAllFileResultDao;
				}
				
				replaceAllFileResultDao = replaceInDitaDoc(session, path, findText, replaceText, ignoreCase, exact,
						logger,userName);
				
				// replaceInDitaDoc leaves result empty only when it finished without an exception,
				// so any text here means the file could not be processed.
				if(!"".equalsIgnoreCase(replaceAllFileResultDao.result)){
					
					message = String.format("Some error occurred while replacing text in '%s'.", path);
					LOG.debug(message);
					if(logger != null) logger.appendMessageErrorMessage(message);
					return replaceAllFileResultDao;
				}

				// A revision is made only when createversion is true and at least one match was
				// counted. With zero matches the result becomes NOVERSION, which replaceAll does
				// not record.
				if("true".equalsIgnoreCase(createVersion)){
					String versionComments = "";
					if(opts.containsKey("versionComment")){
						versionComments = opts.get("versionComment");
					}
					if(replaceAllFileResultDao.noOfOccurencesReplaced>0){
						replaceAllFileResultDao.result = createVersion(session, resolver,path, versionComments, logger);
					} else{
						message = String.format("New version creation is ignored for file %s as no occurrences were replaced.", path);
						LOG.debug(message);
						if(logger != null) logger.appendMessageErrorMessage(message);
						replaceAllFileResultDao.result = "NOVERSION";
					}
				}
				
			}else{
				message = String.format("Invalid DITA File %s", path);
				LOG.debug(message);
				if(logger != null) logger.appendMessageErrorMessage(message);
				
				// The catch below turns this exception into the result, so callers get the message
				// Invalid DITA File rather than the exception itself.
				throw new DxmlInvalidResourceException("Invalid DITA File");
			}
		} catch (Exception e) {
			// Any exception from the steps above, including the invalid-file case, is logged and
			// its message returned as the result instead of being thrown.
			message = String.format("Unable to replace %s with %s in %s", findText, replaceText, path);
			if(logger != null) logger.appendMessageErrorMessage(message);
			LOG.error("Unable to replace {} with {} in {}", findText, replaceText, path);
			LOG.debug("Unable to replace {} with {} in {}", findText, replaceText, path, e);
			replaceAllFileResultDao.result = e.getMessage();
		}
		finally{
			// Runs on every exit, including the early returns for lock and replace errors, so the
			// DAM update workflow is triggered even for files that were not changed.
			restoreSessionAndTriggerDamUpdate(resolver, session, path, userName);
		}
		
		return replaceAllFileResultDao;
	}

	/**
	 * Switches the resolver and the session back from workflow-process saving, then, for a
	 * non-blank path, asks ReProcessAssetHandler to run the DAM update workflow with the given
	 * user as modifier.
	 */
	public void restoreSessionAndTriggerDamUpdate(ResourceResolver resolver, Session session, String path, String userName) throws RepositoryException {
		//revert the session, no matter what
		sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resolver);
		sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
		/***
		 * After Search and Replace, the dam update asset workflow is triggered
		 */
		LOG.debug("triggering dam asset update");
		if(!StringUtils.isBlank(path)){
			LOG.debug("triggering dam asset update for path {} ", path);
			reProcessAssetHandler.triggerDamUpdateWorkflowWithCustomModifiedBy(session, path, userName);
		}
	}
		
	/**
	 * Creates a DAM revision of the asset at the path with the given comment and returns an empty
	 * string on success, or the exception message on failure. The latest existing version is
	 * looked up only so the log message can say from which version to which the file moved; when
	 * none is found, it shows as empty.
	 */
	protected String createVersion(Session session, ResourceResolver resolver, String path, String comment, GuidesHtmlLogger logger){
		try{
			Resource res = resolver.getResource(path);
			// The label stays empty, which decides the label clean-up further down.
			String label = "";
			
			BaselineRef latestRef = versionAndLabelUtils.getLatestVersion(session, path, true);
			String latestRevision = latestRef!=null?latestRef.activeVersion:"";
			
			
			LockManager lockManager = session.getWorkspace().getLockManager();
			Asset asset = res.adaptTo(Asset.class);
			Revision revision;
			// A locked file is unlocked so the revision can be created and then locked again; the
			// new lock is deep, not session-scoped, has a timeout hint of Long.MAX_VALUE and takes
			// the session user ID as owner information.
			if (lockManager.isLocked(path)) {
				lockManager.unlock(path);
				revision = asset.createRevision(label, comment);
				lockManager.lock(path, true, false, java.lang.Long.MAX_VALUE, session.getUserID());
			} else {
				revision = asset.createRevision(label, comment);
			}

			Version ver = revision.getVersion();
			
			String verName = ver.getName();
			String message = "";
			if(StringUtils.isEmpty(comment)){
				message = String.format("%c Updated version of file from %s to %s ", '\t', latestRevision, verName);
			} else {
				message = String.format("%c Updated version of file from %s to %s with version comments %s.",
						'\t', latestRevision, verName, comment);
			}
			// Records the new version name on the file node through ImportServletUtils.
			ImportServletUtils.getInstance().addLastCreatedVersionInNode(session, path, verName);
			LOG.debug(message);
			if(logger != null) logger.appendMessage(message);
			
			String addedlabel = revision.getLabel();
			// Since the label is empty, this removes from the version history any label that
			// createRevision added containing the version name, so the version is left without
			// that label.
			if (label.isEmpty() && addedlabel.contains(verName)) {
				VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
				versionHistory.removeVersionLabel(verName);
			}	
			// Removes the fmdita-newfile marker once a version exists.
			if(session.getNode(path + "/jcr:content").hasProperty("fmdita-newfile")) {
				session.getNode(path + "/jcr:content").getProperty("fmdita-newfile").remove();
			}
		}
		catch(LoginException e){
			String message = "Unable to login to service user";
			LOG.error(message);
			LOG.warn("Unable to create version for {}", path, e);
			if(logger != null) logger.appendMessageErrorMessage(message);
			
			// Both catch blocks log, report to the HTML logger when one is given, and return the
			// exception message, which the caller stores as the file's result.
			return e.getMessage();
		}
		catch(Exception e){
			String message = String.format("Unable to create version for %s", path);
			LOG.error(message);
			LOG.warn("Unable to create version for {}", path, e);
			if(logger != null) logger.appendMessageErrorMessage(message);
			
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Pattern.quote wraps the text in \Q and \E, so every character of the search text matches
	 * literally.
	 */
	protected String escapeRegex(String text){
		text = Pattern.quote(text);
		
		return text;
	}
	
	/**
	 * Adds a \b only on a side where the search text does not start or end with a tokenizer
	 * character. For foo the result is \b\Qfoo\E\b, so football does not match; for $foo the start
	 * is a tokenizer character and only the end gets \b, giving \Q$foo\E\b.
	 */
	protected String getExactMatchString(String findText){

		String regexString = escapeRegex(findText);
		String startRegex = "^["+tokenizerChars+"]";
		Pattern pattern = Pattern.compile(startRegex);
        Matcher matcher = pattern.matcher(findText);
        if(!matcher.find()){
        	regexString = "\\b"+regexString;
        }
        
        String endRegex = "["+tokenizerChars+"]$";
		pattern = Pattern.compile(endRegex);
        matcher = pattern.matcher(findText);
        if(!matcher.find()){
        	regexString += "\\b";
        }
        
        return regexString;
	}
	
	/**
	 * Counts non-overlapping matches with repeated Matcher.find; for the pattern aa on the input
	 * aaaa the count is 2.
	 */
	public static long countOccurencesOfRegex(String inputString, String pattern) {

		Matcher matcher = Pattern.compile(pattern).matcher(inputString);

		int result = 0;
		while (matcher.find()) {
			result++;
		}

		return result;
	}


	/**
	 * Parses the node at the path as a DitaDoc and rewrites only text nodes; element names,
	 * attribute values and CDATA sections are not visited. The document is written back only when
	 * at least one text node changed. The returned object carries the path, the summed match count
	 * and, on failure, the exception message as result.
	 */
	protected ReplaceAllFileResultDao replaceInDitaDoc(Session session, String path, String findText, String replaceText, String ignoreCase, String exact, GuidesHtmlLogger logger, String userName) throws RepositoryException{
		ReplaceAllFileResultDao replaceAllFileResultDao = new ReplaceAllFileResultDao();
		replaceAllFileResultDao.path = path;
		try {
			
			Node node = session.getNode(path);
			DitaDoc doc = new DitaDoc(node);
			Document document = doc.getDocument();
			// Now visit the nodes we got...
			DocumentTraversal dt = (DocumentTraversal) document;
			
			Boolean replacedFile = false;
			String matchString = findText;
			// SHOW_TEXT restricts the walk to text nodes, and the true flag expands entity
			// references so their text is reached too.
			NodeIterator iterator = dt.createNodeIterator(document,NodeFilter.SHOW_TEXT, null, true);
			for (org.w3c.dom.Node n = iterator.nextNode(); n != null; n = iterator.nextNode()) {
				String nodeText = n.getNodeValue();
				if(nodeText == null) continue;
				
				// The same regex is rebuilt for each node from findText, exact-word form or plain
				// literal form; with ignorecase true it gets the (?i) prefix, so Foo foo with find
				// text foo and replace text bar becomes bar bar.
				String regex = "true".equalsIgnoreCase(exact)?getExactMatchString(findText):escapeRegex(matchString);
				
				if("true".equalsIgnoreCase(ignoreCase)){
					regex = "(?i)"+regex;
				}
				
				// Matcher.quoteReplacement makes dollar signs and backslashes in the replacement
				// text literal instead of group references.
				String newText = nodeText.replaceAll(regex, Matcher.quoteReplacement(replaceText));
				if(!newText.equals(nodeText)){
					n.setNodeValue(newText);
					replacedFile = true;
				}
				// Matches are counted on the original node text with the same regex, so each
				// replaced occurrence adds one to the total.
				long occurences = countOccurencesOfRegex(nodeText,regex);
				replaceAllFileResultDao.noOfOccurencesReplaced+= occurences;
			}
		
			if(replacedFile){
				// The lastModifiedBy property is set before serialising; if it throws, the generic
				// catch stops the write and the changed DOM is never saved.
				setLastModifiedBy(session, path, userName);
				InputStream stream = doc.serialize();
				String strData = IOUtils.toString(stream, StandardCharsets.UTF_8);
				setData(strData, path, session);
			}
		} catch(AccessDeniedException e){
			String message = String.format("Unable to replace %s with %s in %s because of OAK permission issue", findText, replaceText, path);
			if(logger != null) logger.appendMessageErrorMessage(message);	
			LOG.error("Unable to replace {} with {} in {} because of permission issue", findText, replaceText, path, e);
			replaceAllFileResultDao.result = e.getMessage();
			// On a permission failure the count is reset to zero, so the caller will not create a
			// version, and refresh(false) discards the session's pending changes.
			replaceAllFileResultDao.noOfOccurencesReplaced = 0;
			
			//tried session.clear() which was giving errors
			session.refresh(false);
		} catch (Exception e) {
			String message = String.format("Unable to replace %s with %s in %s", findText, replaceText, path);
			LOG.debug(message);
			if(logger != null) logger.appendMessageErrorMessage(message);
			LOG.error(message);
			LOG.debug("Unable to replace {} with {} in {}", findText, replaceText, path, e);
			replaceAllFileResultDao.result = e.getMessage();
		}
		return replaceAllFileResultDao;
	}
	
	/**
	 * Splices replaceText over the findText-long span at findIndex; for hello world, index 6,
	 * world and there it returns hello there.
	 */
	protected String replaceText(String nodeText, Integer findIndex, String findText, String replaceText){
		return nodeText.substring(0, findIndex)+replaceText+nodeText.substring(findIndex+findText.length());
	}
	
	
	/**
	 * Turns the string into a UTF-8 stream and writes it through the stream overload; any failure
	 * comes back as ApplicationException.
	 */
	protected void setData(String data, String path, Session session) throws ApplicationException {
		try {
			setData(org.apache.tika.io.IOUtils.toInputStream(data, StandardCharsets.UTF_8.toString()), path, session);
		} catch (Exception e) {
			throw new ApplicationException("Failed to set data", e);
		}
	}
	
	/**
	 * Resolves the path to a JcrResource by visiting a path-only Reference with the session's
	 * ResourceFactory, then writes the stream into it. A missing resource and a failed write both
	 * end up as ApplicationException, and the outer catch wraps them once more with the same
	 * message.
	 */
	private void setData(InputStream data, String path, Session session) throws ApplicationException {
		try {
			ResourceFactory rf = ResourceFactory.getInstance(session);
			com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
			JcrResource resource = ref.accept(rf);
			if (resource == null) {
				throw new ApplicationException(new StringBuilder("Unable to fetch resource with path ").append(path).toString());
			}
			// A null stream is skipped without error, once the resource has been resolved.
			if (data != null) {
				try {
					resource.writeStreamToResource(data);
				} catch (Exception e) {
					throw new ApplicationException("Failed to write resource to stream", e);
				}
			}
		} catch (Exception e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}
	
	/**
	 * Accepts only the extensions dita and xml, ignoring case, so a.DITA passes while a.ditamap
	 * and a path with no extension do not.
	 */
	protected Boolean isDitaFile(String path){
		String[] validExtns = {"dita", "xml"};
		String extn = FilenameUtils.getExtension(path).toLowerCase();
		return Arrays.stream(validExtns).anyMatch(t -> extn.equals(t));
	}
	protected void bindFinder(Finder finder) {
		this.finder = finder;
	}		
	protected void unbindFinder(Finder finder) {
		// Each unbind clears the field only when the service being removed is the one currently
		// held, so a replacement bound before the old one is unbound stays in place.
		if (this.finder == finder) {
			this.finder = null;
		}
	}
	
	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}		
	protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		if (this.closableResourceFactory == closableResourceFactory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindVersionAndLabelUtils(VersionAndLabelUtils versionAndLabelUtils) {
		this.versionAndLabelUtils = versionAndLabelUtils;
	}		
	protected void unbindVersionAndLabelUtils(VersionAndLabelUtils versionAndLabelUtils) {
		if (this.versionAndLabelUtils == versionAndLabelUtils) {
			this.versionAndLabelUtils = null;
		}
	}
	
	protected void bindSessionUtils(SessionUtils sessionUtils) {
        this.sessionUtils = sessionUtils;
    }
	
	protected void unbindSessionUtils(SessionUtils sessionUtils) {
        if (this.sessionUtils == sessionUtils) {
            this.sessionUtils = null;
        }
    }
    
	protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler){
		this.reProcessAssetHandler = reProcessAssetHandler;
	}
	
	protected void unbindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler){
		if (this.reProcessAssetHandler == reProcessAssetHandler) {
			this.reProcessAssetHandler = null;
		}
	}
}
