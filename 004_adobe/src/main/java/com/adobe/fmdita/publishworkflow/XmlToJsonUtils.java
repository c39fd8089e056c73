/*
 * Uploads the JSON files that an XML-to-JSON conversion left on disk into the repository as
 * assets. It also writes an index JSON of output paths and copies metadata from each source file
 * onto its JSON asset. processAndUploadJsonFiles drives this in order: it creates one asset per
 * file on disk, saving the session in batches, then writes the index, then updates metadata. The
 * steps share state through XmlToJsonDto: depMap, commonAncestorPath, targetPath, fileNameMapping
 * (built by getFileNameMapping) and sourceToTargetPathMap (built by updateSourceToTargetPathMap).
 * addSourceFilePath and updateMetadataForAllFiles read that map, so it is expected to be filled
 * before the upload runs.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.service.XmlToJsonConvertor;
import com.adobe.model.XmlToJsonDto;
import com.day.cq.dam.api.Asset;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = XmlToJsonUtils.class)
public class XmlToJsonUtils {

	public static final String DATA = "data";
	/**
	 * Pending asset changes are committed once saveSession has counted this many files, which
	 * bounds how much unsaved content the session holds.
	 */
	private static final int ASSET_SAVE_BATCH_SIZE = 100;

	protected final Logger log = LoggerFactory.getLogger(XmlToJsonUtils.class);
	public XmlToJsonUtils() {
		super();
	}


	/**
	 * Creates the asset with a media type derived from targetPath, passing doSave through. It
	 * returns null when creation throws, so callers must cope with a null asset.
	 */
	@VisibleForTesting
	Asset uploadJsonToJcrNode(AssetManagerFacade assetMgr, String targetPath, InputStream targetStream, Boolean doSave) {
		Asset ditaAssetResource = null;
		try {
			ditaAssetResource = assetMgr.createAsset(targetPath, targetStream, FileUtils.getMediaFileType(targetPath), doSave);
		} catch (Exception e) {
			log.error("Error while uploading to repository", e);
		}

		return ditaAssetResource;
	}

	/**
	 * Any failure outside the per-file step is logged and rethrown as IllegalStateException. A
	 * failure on one file is caught inside createJSONAssetForFile and does not stop the loop.
	 */
	public void processAndUploadJsonFiles(XmlToJsonDto xmlToJsonDto) {
		int counter = 0;
		try {
			String diskFilePath = xmlToJsonDto.getDiskFilePath();
			Map<String, String> fileNameMapping=xmlToJsonDto.getFileNameMapping();
			Session session = xmlToJsonDto.getResourceResolver().adaptTo(Session.class);
			File dir = new File(diskFilePath);
			AssetManagerFacade assetMgr = xmlToJsonDto.getAssetManagerFactory().getAssetMgrFacade(xmlToJsonDto.getResourceResolver());
			// Creates assets for the converted json files found on disk.
			@SuppressWarnings("unchecked")
			List<File> directoryListing = (List<File>) org.apache.commons.io.FileUtils.listFiles(dir, new RegexFileFilter("^(.*?)"),
					DirectoryFileFilter.DIRECTORY);
			// Leaving here skips the index and metadata steps entirely.
			if (directoryListing == null) {
				log.error("No content in diskFile {}", xmlToJsonDto.getDiskFilePath());
				return;
			}
			for (File file : directoryListing) {
				// Assets are created with doSave false, so this call is what periodically commits
				// them.
				counter = saveSession(counter, session);
				createJSONAssetForFile(file, xmlToJsonDto, assetMgr);
			}

			// once files are uploaded, create index json file which contains mapping
			// of all the relative file path and file name obtained after guid
			// replacement.
			createIndexJson(xmlToJsonDto, fileNameMapping);
			
			// Commits the remaining file assets and the index asset before the metadata step
			// starts.
			session.save();
			// Once Json are converted, update metadata to all the files.
			updateMetadataForAllFiles(xmlToJsonDto);
			session.save();

		} catch (Exception e) {
			log.error("Error while converting xml to json", e);
			throw new IllegalStateException("Error while converting xml to json", e);
		}

	}

	/**
	 * Index keys are the output path of every depMap entry, and values come from
	 * replaceGUIDFileName. For example, targetPath /content/out with preset file guide.ditamap
	 * stores the index at /content/out/guide.json, saved immediately.
	 */
	public void createIndexJson(XmlToJsonDto xmlToJsonDto, Map<String, String> fileNameMapping) {
		HashMap<String, String> map = new HashMap<String, String>();
		String mapTargetPath=FilenameUtils.separatorsToUnix(FilenameUtils.normalize(xmlToJsonDto.getTargetPath() + "/" +FilenameUtils.removeExtension(xmlToJsonDto.getPresetOutputFileName()) + ".json"));
		List<String> paths = new ArrayList<>(xmlToJsonDto.getDepMap().keySet());
		for (String path : paths) {
			//strip the common ancestor
			String commonAncestor = xmlToJsonDto.getCommonAncestorPath();
			// Assumes commonAncestorPath is a prefix of every depMap key; the substring keeps only
			// the part below it.
			path = FilenameUtils.normalize(PathUtils.appendPath(xmlToJsonDto.getTargetPath(), (path.substring(commonAncestor.length()))));
			path = FilenameUtils.separatorsToUnix(path);
			if(FileUtils.isDitaAsset(path)) {
				path =  getPathWithExtensionAppended(path);
			}
			map.put(path, new XmlToJsonConvertor().replaceGUIDFileName(path,fileNameMapping));
		}
		JSONObject jsonobject = new JSONObject(map);
		// Encodes with the platform default charset, not a fixed one.
		InputStream is = new ByteArrayInputStream(jsonobject.toString().getBytes(Charset.defaultCharset()));
	
		uploadJsonToJcrNode(xmlToJsonDto.getAssetManagerFactory().getAssetMgrFacade(xmlToJsonDto.getResourceResolver()), mapTargetPath, is, true);
		
	}

	

	/**
	 * The key is the output base name. The value is the UUID reference's resource path when the
	 * reference is a UuidReference, otherwise the base name itself. Two dependencies with the same
	 * base name in different folders share one key, and the later one wins.
	 */
	public Map<String, String> getFileNameMapping(XmlToJsonDto xmlToJsonDto) {
		Map<String, String> fileNameMapping = new HashMap<String, String>();
		
		// when GUID is enabled, retain the basename for the json file with the guid. 
		// Keeps track of the mapping of GUID and the metadata path of the asset for which the guid has been generated. 
		for(String path : xmlToJsonDto.getDepMap().keySet()) {
			String relativePath=path.substring(xmlToJsonDto.getCommonAncestorPath().length());
			String outputFilePath = FilenameUtils.separatorsToUnix(xmlToJsonDto.getTargetPath()+"/"+relativePath);
			Reference ref = ReferenceFactory.getInstance().getReference(null, outputFilePath);
			String baseName = FilenameUtils.getBaseName(outputFilePath);
			if (ref instanceof UuidReference) {
				String resourcePath= UuidReference.getInstance(outputFilePath).getResourcePath();
				fileNameMapping.put(baseName, resourcePath);
			}else {
				fileNameMapping.put(baseName, baseName);
			}
			
		}
		return fileNameMapping;
	}
	/**
	 * The counter rises by one per call until it reaches the batch size; the next call saves and
	 * resets it to 0, so a save happens on every 101st call. If the save fails, the counter is not
	 * reset and the next call retries.
	 */
	private int saveSession(int counter, Session session) {
		if (counter < ASSET_SAVE_BATCH_SIZE) {
			counter = counter + 1;
		} else {
			try {
				session.save();
				counter = 0;
			} catch (RepositoryException e) {
				log.error("Error while saving session during uploading json nodes", e);
			}
		}
		return counter;
	}

	/**
	 * Maps the disk path to a repository path by swapping the diskFilePath prefix for targetPath.
	 * For example, /tmp/json/a/b.json with diskFilePath /tmp/json becomes /content/out/a/b.json.
	 * Errors are logged per file.
	 */
	public void createJSONAssetForFile(File file, XmlToJsonDto xmlToJsonDto, AssetManagerFacade assetMgr) {
		String diskFilePath=xmlToJsonDto.getDiskFilePath();
		try (FileInputStream fileInputStream = new FileInputStream(file);) {
			String absolutePath = file.getAbsolutePath();
			absolutePath=absolutePath.substring(diskFilePath.length());
			absolutePath = FilenameUtils.separatorsToUnix(xmlToJsonDto.getTargetPath()+absolutePath);
			Asset res = uploadJsonToJcrNode(assetMgr, absolutePath,
					fileInputStream,false);
			addSourceFilePath(res, absolutePath,xmlToJsonDto);
		} catch (Exception e) {
			log.error("Error while converting xml to json for file {}",file.getPath(), e);
		}
	}

	/**
	 * Example: source /content/dam/src/topics/t1.dita, ancestor /content/dam/src/ and target
	 * /content/out give /content/out/topics/t1.dita. The base name is swapped through
	 * fileNameMapping, defaulting to itself. If isDitaAsset accepts the source, the result becomes
	 * /content/out/topics/t1_dita.json.
	 */
	public void updateSourceToTargetPathMap(XmlToJsonDto xmlToJsonDto) {
		
		Map<String, String> sourceToTargetPathMap = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : xmlToJsonDto.getDepMap().entrySet()) {
			String sourcePath = entry.getKey();
			String relativePath=sourcePath.substring(xmlToJsonDto.getCommonAncestorPath().length());
			String outputFilePath = FilenameUtils.separatorsToUnix(xmlToJsonDto.getTargetPath() + "/"+relativePath);
			outputFilePath = PathUtils.appendPath(FilenameUtils.separatorsToUnix(Paths.get(outputFilePath).getParent().toString() ),
					 xmlToJsonDto.getFileNameMapping().getOrDefault(FilenameUtils.getBaseName(outputFilePath), FilenameUtils.getBaseName(outputFilePath)) +"."+ FilenameUtils.getExtension(outputFilePath));
			if(FileUtils.isDitaAsset(sourcePath)) {
				outputFilePath = getPathWithExtensionAppended(outputFilePath);
			}
			log.debug("Json publishing mapping source {} to path {} ", sourcePath, outputFilePath );
			sourceToTargetPathMap.put(sourcePath, outputFilePath);	
		}
		xmlToJsonDto.setSourceToTargetPathMap(sourceToTargetPathMap);
	}

	/**
	 * Runs one metadata update per entry; each failure is logged inside updateMetadata and does
	 * not stop the rest.
	 */
	void updateMetadataForAllFiles(XmlToJsonDto xmlToJsonDto) {
		for(Map.Entry<String, String> entry : xmlToJsonDto.getSourceToTargetPathMap().entrySet()) {
			updateMetadata(entry.getKey(), entry.getValue(), xmlToJsonDto);
		}
	}

	/**
	 * Writes onto targetPath's jcr:content/metadata node and skips with an error when that node is
	 * absent. Properties are read from the source through WorkflowUtils.getPropList, and only
	 * names both listed in metadataList and present in the result are set. Exceptions are logged,
	 * not rethrown.
	 */
	public void updateMetadata(String sourcePath, String targetPath, XmlToJsonDto xmlToJsonDto) {
		
		Session session = xmlToJsonDto.getResourceResolver().adaptTo(Session.class);
		String [] metadataList = xmlToJsonDto.getMetadataList();
		try {
			log.debug("adding metadata for path {} ", targetPath);
			String jcrNodeString = NodeUrlUtil.appendJCRContent(targetPath) + "/" + "metadata";
			log.debug("adding metadata for path {} ", jcrNodeString);
			if (!session.nodeExists(jcrNodeString)) {
				 log.error("Node with Path {} does not exist." , targetPath);
				 return;
			}
			Node jsonNode = session.getNode(jcrNodeString);
			HashMap<String, Object> propList = WorkflowUtils.getPropList(xmlToJsonDto.getOutputJobManager(), log,
					sourcePath, metadataList,
					session);
			// propList has already been fetched at this point; an empty or null list only skips
			// the copy.
			if(metadataList!=null && metadataList.length !=0) {
				for(String propName : metadataList) {
					if (propList.containsKey(propName)) {
						Object value = propList.get(propName);
						NodeUtils.setNodeProperty(jsonNode, propName, value);
					}
				}
			} else {
				log.error("Metadata list for map is null/empty for the ");
			}
		} catch (Exception e) {
			log.error("Error while updating metadata to json",e);
		}

	}
	
	/**
	 * Keeps the original extension in the name: a/b.dita becomes a/b_dita.json, and a path without
	 * an extension becomes a/b_.json.
	 */
	@VisibleForTesting
	public String getPathWithExtensionAppended(String path) {
		String extension = FilenameUtils.getExtension(path);
		return FilenameUtils.removeExtension(path) + "_" + extension + ".json";
	}

	/**
	 * Scans sourceToTargetPathMap for the entry whose target equals path and tags jcr:content with
	 * the source UUID in UUID mode, or otherwise with the source path. Only the first match is
	 * used. A null asset from a failed upload ends in the catch block and is logged.
	 */
	@VisibleForTesting
	void addSourceFilePath(Asset res, String path, XmlToJsonDto xmlToJsonDto) {
		// Map key contains source file path. 
		//value contains output file path. 
		try {
			Node jsonNode = res.adaptTo(Node.class);
			Session session = xmlToJsonDto.getResourceResolver().adaptTo(Session.class);
			Node jcrContentNode = jsonNode.getNode("jcr:content");
			for(String sourcePath : xmlToJsonDto.getSourceToTargetPathMap().keySet()) {
				if(xmlToJsonDto.getSourceToTargetPathMap().get(sourcePath).equals(path)) {
					if(Environment.isUUID()) {
						jcrContentNode.setProperty("fmUuidOfSource", UuidUtils.getUUID(sourcePath, session));
					}else {
						jcrContentNode.setProperty("effectiveSourcePath", sourcePath);
					}
					return;
				}
			}
			
			log.error("Source path not found for path {}", path);
		} catch (Exception e) {
			log.error("Error while adding source file path property to json output node", e);
		}
	}

}
