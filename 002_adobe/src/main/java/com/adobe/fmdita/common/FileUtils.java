package com.adobe.fmdita.common;

import static com.adobe.aem.guides.common.NodeUtils.getMimeType;
import static org.apache.commons.io.FilenameUtils.getBaseName;
import static org.apache.commons.io.FilenameUtils.getExtension;

import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.customannotations.LogExecutionTime;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.DamConstants;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File Utility methods
 *
 */

public class FileUtils {
	
	protected static final Logger log = LoggerFactory.getLogger(FileUtils.class);
	static String ls = System.getProperty("line.separator");
	/**
	 * Shared by every call of copyDitaFilesToServer and reset only after the top-level save, so it
	 * counts creations across the whole recursive upload.
	 */
	private static int uploadCount = 0;
	
	
	/**
	 * Is the resource at the given path an image asset
	 */
	public static boolean isImageFile(String _path, ResourceResolver resolver) {
		try {
			String mimeTypeProp = JcrConstants.JCR_CONTENT + "/metadata/" + "dc:format";
			String mimeType = "";
			Resource res = resolver.getResource(_path);
			if (res == null) {
				return false;
			}
			Node node = res.adaptTo(Node.class);		
			
			if (!node.isNodeType(DamConstants.NT_DAM_ASSET)) {
				return false;
			}
			Asset asset = res.adaptTo(Asset.class);
			mimeType = asset.getMimeType();
			if ((mimeType == null) || (mimeType.trim().equals(""))) {
				// Falls back to the dc:format metadata property when the asset reports no mime
				// type.
				if (node.hasProperty(mimeTypeProp)) {
					mimeType = node.getProperty(mimeTypeProp).getString();
				}
			}
			if ((mimeType == null) || (mimeType.trim().equals(""))) {
				return false;
			}
			// An image extension alone is not enough, because an asset with no mime type already
			// returned false above.
			if ((mimeType.startsWith("image/")) || (isImageFileExtension(_path))) {
				return true;
			}
		} catch (Exception e) {
			// Any failure, such as a node that does not adapt, is treated as "not an image".
			log.warn("Exception : {}" ,e.getMessage());
		}
		return false;
	}
	
	/**
	 * Does file have image extension
	 * @param _path
	 * @return true/false
	 */
	public static boolean isImageFileExtension(String _path) {
		return XmlGlobals.IMAGE_EXTENSIONS.contains(getExtension(_path));
	}
	
	/**
	 * Does file have video extension
	 * @param _path
	 * @return true/false
	 */
	public static boolean isVideoFileExtension(String _path) {
		return XmlGlobals.VIDEO_EXTENSIONS.contains(getExtension(_path));
	}
	
	/**
	 * Does file have audio extension
	 * @param _path
	 * @return true/false
	 */
	public static boolean isAudioFileExtension(String _path) {
		return XmlGlobals.AUDIO_EXTENSIONS.contains(getExtension(_path));
	}
	
	/**
	 * Does file have DITA topic extension
	 * @param _path
	 * @return true/false
	 */
	public static boolean isDitaTopicExtension(String _path) {
		return XmlGlobals.DITA_TOPIC_EXTENSIONS.contains(getExtension(_path));
	}
	
	/**
	 * Does file have a DITA topic template extension (dita, xml or ditaval)
	 * @param _path
	 * @return true/false
	 */
	public static boolean isDitaTopicTemplateExtension(String _path) {

		// A case-sensitive suffix test, so "topic.DITA" is not a template extension.
		if (_path.endsWith(".dita") || _path.endsWith(".xml") || _path.endsWith(".ditaval")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does file have DITA ditaval extension
	 * @param path
	 * @return boolean
	 */
	public static boolean isDitaValExtension(String path) {
		return path.endsWith(".ditaval");
	}

	/**
	 * Does file have DITA ditamap extension
	 * @param path
	 * @return boolean
	 */
	public static boolean isDitaMapExtension(String path) {
		return path.endsWith(".ditamap");
	}
	
	/**
	 * Does file have DITA either ditamap or bookmap extension
	 * @param _path
	 * @return true/false
	 */
	public static boolean isDitamapOrBookmapExtension(String _path) {
		return XmlGlobals.DITA_MAP_EXTENSIONS.contains(getExtension(_path));
	}
	
	/**
	 * Does file has FrameMaker extension
	 * @param path
	 * @return boolean
	 */
	public static boolean isFrameMakerDocument(String path) {
		boolean isfmDoc = false;
		if(path != null) {
			if(path.endsWith(".fm") ||  
					path.endsWith(".book"))
			isfmDoc = true;
		}
		return isfmDoc;
	}
	
	
	/**
	 * Is the asset marked as a DITA template
	 * @param assetPath
	 * @param session
	 * @return boolean
	 */
	public static boolean isDitaTemplate(String assetPath, Session session) {
		Boolean isDitaTemplate = false;
		try {
			// An empty path, a missing node or a repository error all give false.
			if (StringUtils.isEmpty(assetPath) || !session.nodeExists(assetPath)) {
				return false;
			}

			Node node = session.getNode(assetPath);
			if (node.hasNode("jcr:content")
					&& node.getNode("jcr:content").hasProperty("fmdita-dita-template")) {
				isDitaTemplate = node.getNode("jcr:content").getProperty("fmdita-dita-template")
						.getBoolean();
			}
		} catch (RepositoryException e) {
			log.warn("Error: while accessing node {}", assetPath);
		}

		return isDitaTemplate;
	}
	
	/**
	 * Is the primary type a folder type
	 * @param primaryType
	 * @return boolean
	 */
	public static boolean isFolder(String primaryType){
	    // primaryType must not be null.
	    if( primaryType.equals("nt:folder") || 
	            primaryType.equals("sling:Folder") || 
	            primaryType.equals("sling:OrderedFolder")){
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Finds the assets below the root path whose names end with the extension
	 * @param rootpath
	 * @param extension
	 * @param excludePaths
	 * @param session
	 * @return String joined by ;
	 */
	@LogExecutionTime
	public static String findFilesWithExtension(String rootpath, String extension, String excludePaths, Session session) {

			// Exclusion is a plain string prefix test, so "/content/a" also excludes
			// "/content/ab/x".
			String[] excludedPaths = getExcludedPaths(excludePaths);

			long startTime = System.nanoTime();
			// With extension ".ditamap" the nodename predicate is "*.ditamap"; p.limit -1 asks for
			// every hit rather than a page.
			Map queryPredicates = getQueryPredicatesForFilesQuery(extension, rootpath);

			PredicateGroup group = PredicateGroup.create(queryPredicates);
			QueryBuilder queryBuilder = OSGIServiceUtil.getService(FileUtils.class, QueryBuilder.class);
			List<String> fileList=new ArrayList<String>();
			try (final ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(group, session));){
				final SearchResult result = query.getResults();
				for (final Hit hit : result.getHits()) {
					if (hit == null)
					{
						continue;
					}
					// Hits the session cannot see as nodes are skipped.
					if (!session.nodeExists(hit.getPath())) {
						log.warn("Unable to locate node in repository");
						continue;
					}
					boolean shouldIncludePath = true;
					if (excludedPaths != null && excludedPaths.length > 0) {
						for (int i = 0; i < excludedPaths.length; i++) {
							if (StringUtils.startsWith(hit.getPath(), excludedPaths[i])) {
								shouldIncludePath = false;
								break;
							}
						}
					}

					if (shouldIncludePath)
						fileList.add(hit.getPath());
				}
			} catch (Exception e) {
				log.error("Repository exception occurred while fetching nodes", e);
			}

			long stopTime = System.nanoTime();
			// Nanoseconds to milliseconds, for example 2,500,000,000 ns gives 2500 ms.
			long timeTaken = (stopTime - startTime) / 1000000;
			log.debug("Time taken to query all ditamap files {}", timeTaken);
			// No hits give an empty string, not null.
			return (String.join(";",fileList));

	}


	/**
	 * Builds the query predicates for assets below the root path with the extension
	 * @param extension
	 * @param rootpath
	 * @return {@link Map}
	 */
	private static Map<String, String> getQueryPredicatesForFilesQuery(String extension, String rootpath) {
		Map queryPredicates = new HashMap();
		queryPredicates.put("type", DamConstants.NT_DAM_ASSET);

		queryPredicates.put("path",rootpath);
		queryPredicates.put("nodename", "*"+extension);
		queryPredicates.put("p.limit", "-1");
		return queryPredicates;
	}
	
	/**
	 * Finds the assets below the root path whose names end with the extension
	 * @param rootpath
	 * @param extension
	 * @param session
	 * @return List of {@link String}
	 */
	public static List<String> findFilesWithExtension(String rootpath, String extension, Session session) {

		String files = findFilesWithExtension(rootpath, extension, null, session);
		// An empty string would split into one empty entry, so it maps to an empty list here.
		if (files.isEmpty()) {
			return new ArrayList<String>();
		}
		// The returned list is fixed-size; a path containing ';' would be split into two entries.
		return Arrays.asList(files.split(";"));
	}
	
	/**
	 * Splits the ';' separated excluded paths
	 * @param excludedPaths
	 * @return String[]
	 */
	private static String[] getExcludedPaths(String excludedPaths) {
		// Null or empty input gives an empty array, never null.
		String[] excludedPathList = new String[0];
		if (excludedPaths != null) {
			if (!StringUtils.isEmpty(excludedPaths)) {
				log.debug("excluded paths {} ", excludedPaths);
				excludedPathList = MiscUtils.split(excludedPaths, ";");
			}
		}
		return excludedPathList;
	}
	
	
	/**
	 * checks whether path is contained in list of paths to exclude
	 * 
	 * @param path to check for exclusion
	 * @param excludedPaths set of paths to exclude from
	 * @return Boolean - true if path is excluded, false otherwise
	 */
	private static Boolean isPathExcluded(String path, String excludedPaths) {
		// Exact path equality, unlike the prefix test used by findFilesWithExtension.
		if (excludedPaths == null) {
			return false;
		}
		
		for (String excludedPath : MiscUtils.split(excludedPaths, ";")) {
			if (path.equals(excludedPath)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies the directory under sling repository to local disk path
	 * @param baseRepoPath
	 * @param topNode
	 * @param diskBasePath
	 */
	public static void copyDirToDisk(String baseRepoPath, Node topNode, String diskBasePath) {
		try {
			
			NodeIterator itr = topNode.getNodes();
			while (itr.hasNext()) {
				Node node = itr.nextNode();
				String primaryType = node.getProperty("jcr:primaryType").getString();
				// Files are copied and folders recursed; any other node type, such as jcr:content,
				// is ignored.
				if (primaryType.equals("dam:Asset") || primaryType.equals("nt:file")) {
					copyFileToDisk(baseRepoPath, node, diskBasePath);
				} else if (primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder")) {
					copyDirToDisk(baseRepoPath, node, diskBasePath);
				}
			}
		} catch (RepositoryException e) {
			// A repository error ends the copy of the remaining children at this level.
			log.warn("Exception : {}",e.getMessage());
		}		
	}
	
	/**
	 * Copy the jcr:content/jcr:data to disk using the file path
	 * @param baseRepoPath
	 * @param node
	 * @param diskBasePath
	 */
	public static void copyFileToDisk(String baseRepoPath, Node node, String diskBasePath) {
		InputStream content = null;
		try {
			Node contentNode = getContentNode(node);
			if (contentNode == null) {
				// Thrown only to reach the catch below, so a node without binary content is logged
				// and skipped.
				throw new ApplicationException("Unable to get binary stream for " + node.getPath());
			}
			content = contentNode.getProperty("jcr:data").getBinary().getStream();
			String fullRepoPath = node.getPath();
			String relPath = PathUtils.getRelativePath(baseRepoPath, fullRepoPath);
			String diskFullPath = FilenameUtils.concat(diskBasePath, relPath);
			// create the directory structure if it does not exist
			new File(Paths.get(diskFullPath).getParent().toString()).mkdirs();
			Files.deleteIfExists(Paths.get(diskFullPath));
			Files.copy(content, Paths.get(diskFullPath));
		} catch (Exception e) {
			log.warn("Error: copying files to disk", e);
		} finally {
			// The repository stream is closed whether or not the copy succeeded.
			MiscUtils.silentCloseInputStream(content);
		}

	}
	
	/**
	 * Copy the input files from disk to sling, create an asset if required
	 * @param dir
	 * @param diskBasePath
	 * @param repoBasePath
	 * @param resourceResolver
	 * @param createRev
	 * @param isTopFolder
	 * @param validationBuffer
	 * @param parser
	 */
	public static void copyDitaFilesToServer(File dir, String diskBasePath, String repoBasePath,
			ResourceResolver resourceResolver, boolean createRev, boolean isTopFolder, StringBuffer validationBuffer,
			SaxParser parser) {
		if (!dir.exists()) {
			return;
		}

		Session session = resourceResolver.adaptTo(Session.class);
		if (isTopFolder)
			validationBuffer.append(ls + "================================================================" + ls
					+ "UPLOADING AND VALIDATING OUTPUT FILES" + ls
					+ "================================================================");

		if (dir.isDirectory() && dir.list() != null) {
			for (String childFileName : dir.list()) {
				File child = new File(dir, childFileName);
				if(child.isFile()) {
					// Only .dita and .ditamap files are uploaded; other files are ignored and
					// anything that is not a regular file is recursed into.
					if(childFileName.endsWith(".dita") || childFileName.endsWith(".ditamap")) {
						try (InputStream content = new FileInputStream(child.getAbsolutePath());){ 

							String fullPath = child.getAbsolutePath();
							String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);
							String ditaAssetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));
							// Validation reads the file through its own stream, because the
							// content stream opened above is consumed by the upload.
							logValidationResults(child, ditaAssetPath, session, validationBuffer, parser);
							Resource resource = resourceResolver.getResource(ditaAssetPath);
							String mimeType = getMimeType(session, ditaAssetPath);
							
							// An existing asset gets a revision first, so the revision keeps the
							// previous content before the original rendition is replaced;
							// otherwise, including an existing asset with createRev false, the
							// asset is created through NodeUtils and counted.
							if (resource != null && createRev) {
								Asset asset = resource.adaptTo(Asset.class);
								asset.createRevision(StringUtils.EMPTY, StringUtils.EMPTY);

								asset.addRendition("original", content, mimeType);

							} else {									
								NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, content, mimeType, false,resourceResolver);								
								uploadCount++;
								// Saves after every 1000 created assets to keep pending changes
								// bounded; with 2500 creations the session saves at 1000 and 2000,
								// and the top-level call saves the remaining 500.
								if (uploadCount % 1000 == 0) {
									session.save();
								}
							}
							
						} catch (Exception e) {
							// An upload failure is recorded in the buffer and the loop moves on to
							// the next file; nothing is thrown to the caller.
							validationBuffer.append(
								ls + "Failed while uploading output file " + child.getName());
						}
					}
				}
				else
					copyDitaFilesToServer(new File(dir, childFileName), diskBasePath, repoBasePath, resourceResolver,
						createRev, false, validationBuffer, parser);
			}
		}

		// Only the outermost call saves and resets the counter, so nested calls leave their
		// changes pending.
		if (isTopFolder) {
			try {
				session.save();
				uploadCount=0;
			} catch (Exception e) {
				log.warn("Exception : {}"  ,e.getMessage());
			}
		}
	}
	
	private static void logValidationResults(File child, String ditaAssetPath, 
			Session session, StringBuffer validationBuffer, SaxParser parser) {
		try {
			ValidateHandler handler = new ValidateHandler(true,true,false);
			//parse to get the title
			TitleParser tp = new TitleParser();
			// The parser is shared between files, so both handlers are set afresh for each file.
			parser.setContentHandler(tp);
			//start validate parse for validation output 
			parser.setErrorHandler(handler);
			try (InputStream content = new FileInputStream(child.getAbsolutePath())) {
			
				parser.parse(content);
			}
			  
			  String title = tp.getTitle();
			  
			  // The handler's message must be a JSON array; an empty array means the file passed.
			  String message = handler.getMessage(); JSONArray jsonarray = new
			  JSONArray(message);
			  if(jsonarray.length() != 0) {
				  validationBuffer.append(ls + "Validation results for output file " +
				  child.getName() + " titled '" + title + "' : " +
				  "Validation Failed."); for (int i = 0; i < jsonarray.length(); i++) {
				  JSONObject jsonobject = jsonarray.getJSONObject(i);
				  // Each entry needs type, line, column and message; a missing key lands in the
				  // catch below.
				  validationBuffer.append(ls + "\t\t" + jsonobject.getString("type") +
				  			" at line " + jsonobject.getInt("line") +
				  			", column " + jsonobject.getInt("column") + " : " +
				  			jsonobject.getString("message")); }
				  
			  } 
			  else { 
				  validationBuffer.append(ls +
				  "Validation results for output file " + child.getName() + " titled '" +
				  title + "' : " + "Validation Successful."); 
			  }
			 
			 
		}
		catch(Exception e) {
			// A validation failure is only reported and never stops the upload that follows.
			validationBuffer.append(
					ls + "Failed while logging validation results for output file " + child.getName());
		}
	}
	

	/**
	 * Return jcr:content node if it exists, otherwise try to get the original rendition
	 * @param node
	 * @return {@link Node}
	 */
	public static Node getContentNode(Node node) {
		try {

			// A nt:file style node keeps its binary directly under jcr:content; otherwise the
			// asset's original rendition is used, and null means neither was found.
			if (node.hasNode(JcrConstants.JCR_CONTENT) && node.getNode(JcrConstants.JCR_CONTENT).hasProperty(JcrConstants.JCR_DATA)) {
				return node.getNode(JcrConstants.JCR_CONTENT);
			}
		} catch (RepositoryException e) {
			return null;
		}

		try {
			if (node.hasNode(JcrConstants.JCR_CONTENT + "/renditions/original/" + JcrConstants.JCR_CONTENT)) {
				return node.getNode(JcrConstants.JCR_CONTENT + "/renditions/original/" + JcrConstants.JCR_CONTENT);
			}
	
		} catch (RepositoryException e) {
			return null;
		}
		return null;
		
	}
	
	public static String getDocumentTitle(String path, Session session) {		
		try {
			// A missing node still gets a title from the path, for example "/a/b/topic.dita" gives
			// "topic".
			if (path == null) {
				return null;
			} else {
				if (session.nodeExists(path)) {
					Node node = session.getNode(path);

					return getDocumentTitle(node);

				} else {
					return FilenameUtils.getBaseName(path);
				}
			}
		} catch (RepositoryException e) {
			log.warn("Error: Failed to get document title for {}", path, e);
			return null;
		}
	}
	
	public static String getDocumentTitle(Node node) {
		try {
			if(node.hasNode(JcrConstants.JCR_CONTENT) && node.getNode(JcrConstants.JCR_CONTENT).hasProperty("fmditaTitle")) {
				String title = NodeUtils.getStringProperty(node.getNode(JcrConstants.JCR_CONTENT), "fmditaTitle", "");				
				// An empty fmditaTitle falls back to the node name without its extension.
				return (title.equals("") ? PathUtils.getNodeNameWithoutExtension(node.getPath()) : title);
			}
		} catch (RepositoryException e) {
			return null;
		}
		
		try {
			return PathUtils.getNodeNameWithoutExtension(node.getPath());
		} catch (RepositoryException e) {
			return null;
		}
	}
	/**
	 * unzips the zip at the given path to the given folder path
	 * @param zipFile
	 * @param outputFolder
	 * @return true on success, false otherwise
	 */
	public static boolean unZipIt(String zipFile, String outputFolder){
		boolean unzipped=true;

		// One 1024-byte buffer is reused for every entry.
		byte[] buffer = new byte[1024];


		try (ZipInputStream zis  = new ZipInputStream(new FileInputStream(zipFile));){


			File folder = new File(outputFolder);

			// Anything already in the output folder is force-deleted before extraction starts.
			if (folder.exists()) {

				File[] files = folder.listFiles();
				for (File file : files) {

					FileDeleteStrategy.FORCE.delete(file);
				}

			} else {
				folder.mkdirs();
			}

			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while(ze!=null){

				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);

				// entries pointing outside the output folder are skipped
				if (!isInsideFolder(newFile, folder)) {
					log.warn("Error: Skipping zip entry outside the output folder {}", fileName);
				} else {
					if(ze.isDirectory())
					{
						if(!newFile.exists()) {
							log.info("Create dir {}", newFile.getAbsolutePath());
							boolean success = newFile.mkdirs();
							if (!success) {
								log.warn("Error: Could not create directory for {}", fileName);
								// Returns early; try-with-resources still closes the zip stream.
								return false;
							}
						}
					} else {
						log.debug("file unzip : {}", newFile.getAbsoluteFile());
						new File(newFile.getParent()).mkdirs();
						processNewFile(buffer, zis, newFile);
					}
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();


			log.info("Done Unzipping the file");

		}  catch(IOException ex){
			// Only IOException ends here, including a failed canonical path lookup in
			// isInsideFolder, which stops the whole extraction.
			unzipped=false;
			ex.printStackTrace();
		}

		return unzipped;
	}
	
	/**
	 * Checks that the file resolves to a location below the folder
	 * @param file
	 * @param folder
	 * @return true if the file is inside the folder
	 * @throws IOException
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		// The separator is appended so that a sibling sharing the folder's prefix, such as "/out2"
		// next to "/out", does not pass; canonical paths resolve ".." so an entry like "../x"
		// lands outside and fails.
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	private static void processNewFile(byte[] buffer, ZipInputStream zis, File newFile )  throws IOException {
		try (FileOutputStream fos = new FileOutputStream(newFile);) {

			int len;
			// read returns -1 at the end of the current entry, which stops the copy for that entry
			// only.
			while ((len = zis.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}

		} 

	}
	
	/**
	 * Unzip the input IDML to the destination directory
	 * @param sourceIDML
	 * @param destDir
	 */
	public static void unpack(File sourceIDML, File destDir) {
		// Unlike unZipIt, the destination is not cleared, so files with the same names are
		// overwritten and others stay.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		byte[] buffer = new byte[1024];

		try {
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(sourceIDML))){

				//get the zipped file list entry
				ZipEntry ze = zis.getNextEntry();

				while (ze != null) {

					String fileName = ze.getName();
					File newFile = new File(destDir + File.separator + fileName);
					// entries pointing outside the destination directory are skipped
					if (!isInsideFolder(newFile, destDir)) {
						log.warn("Error: Skipping zip entry outside the destination directory {}", fileName);
					} else {
						log.info("Unzipping to {}", newFile.getAbsolutePath());

						//create all non exists folders
						//else you will hit FileNotFoundException for compressed folder
						new File(newFile.getParent()).mkdirs();
						processNewFile(buffer, zis, newFile);
					}
					// Each entry is closed before moving on; getNextEntry would also close it.
					zis.closeEntry();
					ze = zis.getNextEntry();
				}

				zis.closeEntry();

			} 

		}catch (IOException e) {
			log.warn("Error: IO Exception while unzipping the IDML file ", e);
		}
	}
	
	/**
	 * checks whether resource exists
	 * 
	 * @param assetPath asset path to check
	 * @param resourceResolver to resolve paths in JCR
	 * @return boolean true if resource exists
	 */
	public static boolean  checkIfExists(String assetPath, ResourceResolver resourceResolver) {
		boolean exists = false;
			Resource resource = resourceResolver.getResource(assetPath);
			if (resource == null) {
				log.debug("Requested resource : {} does not exist",assetPath);
				exists = false;
			} else {
				log.debug("Requested resource : {} exists",assetPath);
				exists = true;
			}		
		return exists;
	}

	/**
	 * 
	 * Returns the media file type
	 * @param assetPath
	 * @return String
	 */
	public static String getMediaFileType(String assetPath) {
		// Matching ignores case; an unknown or missing extension gives an empty string.
		String fileType = "";
		String fileExtension = FilenameUtils.getExtension(assetPath);
		if ("eps".equalsIgnoreCase(fileExtension) 
				|| "ps".equalsIgnoreCase(fileExtension) 
				|| "ai".equalsIgnoreCase(fileExtension)) {
			fileType = "application/postscript";
		} else if ("png".equalsIgnoreCase(fileExtension)) {
			fileType = "image/png";
		} else if ("jpg".equalsIgnoreCase(fileExtension) 
				|| "jpeg".equalsIgnoreCase(fileExtension) ) {
			fileType = "image/jpg";
		} else if ("gif".equalsIgnoreCase(fileExtension)) {
			fileType = "image/gif";
		} else if ("image".equalsIgnoreCase(fileExtension)) {
			fileType = "image/s7asset";
		} else if ("3gp".equalsIgnoreCase(fileExtension)) {
			fileType = "video/3gpp";
		} else if ("aiff".equalsIgnoreCase(fileExtension)) {
			fileType = "audio/x-aiff";
		} else if ("avi".equalsIgnoreCase(fileExtension)) {
			fileType = "video/x-msvideo";
		} else if ("bmp".equalsIgnoreCase(fileExtension)) {
			fileType = "image/bmp";
		} else if ("css".equalsIgnoreCase(fileExtension)) {
			fileType = "text/css";
		} else if ("doc".equalsIgnoreCase(fileExtension)) {
			fileType = "application/msword";
		} else if ("pict".equalsIgnoreCase(fileExtension)) {
			fileType = "image/x-pict";
		} else if ("tif".equalsIgnoreCase(fileExtension) 
				|| "tiff".equalsIgnoreCase(fileExtension)) {
			fileType = "image/tiff";
		} else if ("svg".equalsIgnoreCase(fileExtension) ) {
			fileType = "image/svg+xml";
		} else if ("txt".equalsIgnoreCase(fileExtension) ) {
			fileType = "text/plain";
		} else if ("json".equalsIgnoreCase(fileExtension) ) {
			fileType = "application/json";
		}
		
		return fileType;
		
	}

	public static boolean isDitaAsset(String path) {
		// The path is lowercased first, so "Topic.DITA" is checked as "dita", unlike the extension
		// checks above.
		return XmlGlobals.DITA_FILE_EXTENSIONS.contains(getExtension(path.toLowerCase()));
	}
	
	public static boolean isVelocityFile(String path) {
	    return "vm".equalsIgnoreCase(getExtension(path.toLowerCase()));
	}
	
	
	/**
	 * 
	 * Creates the folders of the given path, taken as relative 
	 * to the containing folder, and saves the session if any were added. 
	 * @param pathToCreate
	 * @param containingFolder
	 * @throws RepositoryException
	 */
	public static void createRequiredFolders(Session session, String pathToCreate,Node containingFolder) throws RepositoryException {

		boolean isDirty = false;
		// Empty segments from leading or doubled slashes are skipped, so "/a//b" creates or reuses
		// "a" and then "b" beneath it.
		String[] folders = pathToCreate.split("/");
		log.info("folders size {}", folders.length );
		if (folders.length > 0) {
			Node current = containingFolder;
			for (String folder : folders) {
				if (folder.length() > 0) {
				    // An existing child is reused whatever its node type; only new folders are
				    // sling:Folder.
				    if(!current.hasNode(folder)) {
				        current = current.addNode(folder, "sling:Folder");
                        isDirty = true;
				    }else{
				        current = current.getNode(folder);
				    }
				}
			}
		}
		// The session is saved only when at least one folder was added.
		if(isDirty){
            session.save();
        }
	}

	/**
	 * Returns the file name with its extension
	 * @param filePath
	 * @return String
	 */
	public static String getFileName(String filePath) {
		String baseName = getBaseName(filePath);
		String extension = getExtension(filePath);
		// A name without extension keeps the dot, so "/a/README" gives "README." while
		// "/a/topic.dita" gives "topic.dita".
		return baseName + "." + extension;
	}
	
}
