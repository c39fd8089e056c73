/*
 * Turns a directory of DITA-OT output on disk into repository assets: DITA files are parsed and
 * uploaded as JSON, any other file is uploaded unchanged. convertAndUploadJson drives the run: in
 * UUID mode it first builds a base-name-to-resource-path map, then uploads each file through
 * processJSONForFile with a session save every 101 files, writes an index JSON derived from the
 * executor's dependency map, and finally writes preset metadata onto each uploaded asset.
 * processJSONForFile records output path to relative disk path in the DTO's metadataNodeMap, which
 * updateMetadataForAllFiles walks afterwards. Failures for a single file or upload are logged and
 * the run continues.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.service.XmlToJsonConvertor;
import com.adobe.model.XmlToJsonDto;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ConvertXMLToJSON {
	protected final Logger log = LoggerFactory.getLogger(ConvertXMLToJSON.class);
	public static final String DATA = "data";
	
	/**
	 * Logs and swallows upload failures so one bad asset does not abort the surrounding loop;
	 * doSave is passed straight to createAsset.
	 */
	@VisibleForTesting
	void uploadJsonToJcrNode(AssetManagerFacade assetMgr, String targetPath, InputStream targetStream, Boolean doSave) {
		try {
			assetMgr.createAsset(targetPath, targetStream, "application/json", doSave);
		} catch (Exception e) {
			log.error("Error while uploading to repository", e);
		} 
	}

	/**
	 * Each dependency-map key must start with the repo base path, because that prefix length is
	 * cut off before the output folder is prepended. A non-DITA key such as
	 * /repo/ditafiles/img/a.png with targetPath /out keeps its extension and becomes
	 * /out/img/a.png. Keys that normalise to the same output path keep only the last value put
	 * into the map.
	 */
	public InputStream createIndexJson(String targetPath, DitaOtExecutor ditaOtExecutor, Map<String, String> guidMapping) {
		HashMap<String, String> map = new HashMap<>();

		List<String> paths = new ArrayList<String>(ditaOtExecutor.getDepMap().keySet());
		for (String path : paths) {
			String commonAncestor = ditaOtExecutor.getRepoBasePath();

			// The target path has the local filepath, which we need to transform to output path.
			// So ~/settings/dxml/.output/abc/def.dita, repo/ditafiles/abc/def.dita becomes targetPath + /abc/def.ext
			path = FilenameUtils.normalize(targetPath + "/" + path.substring(commonAncestor.length()));
			path = FilenameUtils.separatorsToUnix(path);
			if (FileUtils.isDitaAsset(path)) {
				path = FilenameUtils.removeExtension(path) + ".json";
			}
			map.put(path, new XmlToJsonConvertor().replaceGUIDFileName(path, guidMapping));
		}
		JSONObject jsonobject = new JSONObject(map);
		return new ByteArrayInputStream(jsonobject.toString().getBytes(Charset.defaultCharset()));
	}

	public void convertAndUploadJson(XmlToJsonDto xmlToJsonDto) {
		// A fresh map per run, so entries recorded by an earlier conversion are not updated again.
		xmlToJsonDto.setMetadataNodeMap(new HashMap<String, String>() );
		
		Map<String, String> guidMapping = new HashMap<>();
		int counter = 0;
		try {
			String diskFilePath = xmlToJsonDto.getDiskFilePath();
			DitaOtExecutor ditaOtExecutor = xmlToJsonDto.getDitaOtExecutor();
			Session session = ditaOtExecutor.getSession();
			String filePath = xmlToJsonDto.getFilePath();
			Preset preset = xmlToJsonDto.getPreset();
			File dir = new File(diskFilePath);
			AssetManagerFacade assetMgr = xmlToJsonDto.getAssetManagerFactory().getAssetMgrFacade(xmlToJsonDto.getResourceResolver());
			// The catch-all name pattern together with DirectoryFileFilter.DIRECTORY lists every
			// file in every subdirectory below diskFilePath.
			List<File> directoryListing = (List<File>) org.apache.commons.io.FileUtils.listFiles(dir,
					new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);
			
			if (directoryListing == null) {
				log.error("No content in diskFile {}", xmlToJsonDto.getDiskFilePath());
				return;
			}
			
			// The GUID map must be complete before the upload loop, since each file's target name
			// and its converted content are rewritten through it.
			if(Environment.isUUID()) {
				for (File file : directoryListing) {
					populateGUIDMap(file, xmlToJsonDto, guidMapping);
				}
			}
			for (File file : directoryListing) {
				// The counter climbs to 100 and the next call saves and resets it, so saves fall
				// before files 101, 202 and so on, each covering the uploads made before it.
				counter = saveSession(counter, session);
				processJSONForFile(file, xmlToJsonDto, assetMgr, guidMapping);
			}
			// Named after the preset's file name, e.g. fileName guide.ditamap with filePath /out
			// gives /out/guide.json.
			String mapTargetPath = FilenameUtils.separatorsToUnix(
					FilenameUtils.normalize(filePath + "/" + FilenameUtils.removeExtension(preset.fileName) + ".json"));
			InputStream inputStream = createIndexJson(filePath, ditaOtExecutor, guidMapping);
			uploadJsonToJcrNode(assetMgr, mapTargetPath, inputStream, true);
			// Persists pending uploads, including topic JSON created with doSave false, before
			// metadata is written; the second save persists those metadata properties.
			session.save();
			updateMetadataForAllFiles(xmlToJsonDto);
			session.save();
		} catch (Exception e) {
			log.error("Error while converting xml to json" , e);
		} 
	}
	
	/**
	 * Keyed by base name only, so two files with the same base name in different folders collide
	 * and the later one wins.
	 */
	private void populateGUIDMap(File file, XmlToJsonDto xmlToJsonDto, Map<String, String> guidMapping) {
		if (!Environment.isUUID()) {
			return;
		}
		String diskFilePath = xmlToJsonDto.getDiskFilePath();
		String absolutePath = file.getAbsolutePath();
		String path = absolutePath.substring(diskFilePath.length());
		path = FilenameUtils.separatorsToUnix(xmlToJsonDto.getFilePath() + path);
		Reference ref = ReferenceFactory.getInstance().getReference(null, path);
		String baseName = FilenameUtils.getBaseName(path);
		// UUID references map to their resource path; any other reference maps the base name to
		// itself, leaving the name unchanged.
		if (ref instanceof UuidReference) {
			String resourcePath = UuidReference.getInstance(path).getResourcePath();
			guidMapping.put(baseName , resourcePath);
		} else {
			guidMapping.put(baseName , baseName);
		}
	}

	/**
	 * If the save fails the counter stays at 100, so the next call tries to save again.
	 */
	private int saveSession(int counter, Session session) {
		if(counter < 100) {
			counter++;
		}else {
			try {
				session.save();
				counter = 0;
			} catch (RepositoryException e) {
				log.error("Error while saving session during uploading json nodes" , e);
			}
		}
		return counter;
	}

	/**
	 * The disk prefix is swapped for the repository folder: diskFilePath /tmp/out, file
	 * /tmp/out/topics/x.dita and filePath /content/out give /content/out/topics/x.dita; a mapped
	 * base name then replaces x while the folder and extension are kept.
	 */
	public void processJSONForFile(File file, XmlToJsonDto xmlToJsonDto, AssetManagerFacade assetMgr,
			 Map<String, String> map) {
			String diskFilePath = xmlToJsonDto.getDiskFilePath();
			try (FileInputStream fileInputStream = new FileInputStream(file)){
				String absolutePath = file.getAbsolutePath();
				String path = absolutePath.substring(diskFilePath.length());
				path = FilenameUtils.separatorsToUnix(xmlToJsonDto.getFilePath() + path);
				if(map.containsKey(FilenameUtils.getBaseName(path))) {
					path = FilenameUtils.getFullPath(path) + map.getOrDefault(FilenameUtils.getBaseName(path) ,FilenameUtils.getBaseName(path)) + "." + FilenameUtils.getExtension(path);
				}
					DitaOtExecutor ditaOtExecutor = xmlToJsonDto.getDitaOtExecutor();
					// Tested on the disk path, not on the possibly renamed target path, so GUID
					// renaming does not change how the file is handled.
					if(!FileUtils.isDitaAsset(file.getPath())) {
						assetMgr.createAsset(path, fileInputStream, FileUtils.getMediaFileType(path), true);
					}else {
						DomParser parser = ProfileService.getProfileByPath(ditaOtExecutor.getDitaMapRepoPath(),
								ditaOtExecutor.getSession()).schema.getParser();
						DitaDoc ditaDoc = new DitaDoc(fileInputStream, parser);
						Document document = ditaDoc.getDocument();
						// An empty document returns before addMetadata, so no metadata is later
						// written for it.
						if (!document.hasChildNodes()) {
							return;
						}
						JSONObject jsonObject = new XmlToJsonConvertor().convertXMLDocumentToJson(document.getDocumentElement(), map);
						String jsonString = jsonObject.toString(4);
						log.debug(jsonString);
						path = FilenameUtils.removeExtension(path) + ".json";
						InputStream targetStream = new ByteArrayInputStream(jsonString.getBytes(Charset.defaultCharset()));
						uploadJsonToJcrNode(assetMgr, path, targetStream, false);
					}
					// The extra 1 drops the separator after diskFilePath; the relative path keeps
					// disk separators and updateMetadata normalises it.
					String relativePath = absolutePath.substring(diskFilePath.length() + 1);
					addMetadata(relativePath, xmlToJsonDto, path);

			} catch (Exception e) {
				log.error("Error while converting xml to json for file {}" , file.getPath(), e);
			}
			
	}

	/**
	 * Keyed by output path, so two files that map to the same target keep only the last relative
	 * path.
	 */
	private void addMetadata(String relativePath,  XmlToJsonDto xmlToJsonDto, String path) {
		Map<String ,String> metadataNodeMap = xmlToJsonDto.getMetadataNodeMap();
		metadataNodeMap.put(path , relativePath);
	}

	private void updateMetadataForAllFiles(XmlToJsonDto xmlToJsonDto) {
		for(Map.Entry<String, String> entry :xmlToJsonDto.getMetadataNodeMap().entrySet()) {
			updateMetadata(entry.getValue() , xmlToJsonDto , entry.getKey());
		}
		
	}

	/**
	 * Rebuilds the source path as repo base plus relative path, takes the dependency-map value
	 * stored under that key or the path itself, and reads that topic's properties. Only names from
	 * the preset's metadata list that appear in the returned properties are set on the asset's
	 * jcr:content/metadata node; a missing node is logged and skipped.
	 */
	public void updateMetadata(String relativePath, XmlToJsonDto xmlToJsonDto, String outputPath) {
		DitaOtExecutor ditaOtExecutor = xmlToJsonDto.getDitaOtExecutor();
		Session session = ditaOtExecutor.getSession();
		String[] metadataList = xmlToJsonDto.getPreset().metadataList;
		try {
			String repoPath = FilenameUtils.separatorsToUnix(
					FilenameUtils.normalize(ditaOtExecutor.getRepoBasePath() + "/" + relativePath));
			String topicPath = (String) ditaOtExecutor.getDepMap().getOrDefault(repoPath, repoPath);
			String jcrNodeString = NodeUrlUtil.appendJCRContent(outputPath) + "/metadata";
			if (!session.nodeExists(jcrNodeString)) {
				log.error("Node with Path {} does not exist.", outputPath);
				return;
			}
			Node jsonNode = session.getNode(jcrNodeString);
			HashMap<String, Object> propList = WorkflowUtils.getPropList(xmlToJsonDto.getOutputJobManager(), log, topicPath,
					metadataList, session);
			// With no metadata names configured nothing is written to the node.
			if(metadataList == null || metadataList.length == 0) {
				log.error("Metadata list for map is null/empty for the ");
				return;
			}
			for (String propName : metadataList) {
				if (propList.containsKey(propName)) {
					NodeUtils.setNodeProperty(jsonNode, propName, propList.get(propName));
				}
			}

		} catch (Exception e) {
			log.error("Error while updating metadata to json", e);
		}
	}

}
