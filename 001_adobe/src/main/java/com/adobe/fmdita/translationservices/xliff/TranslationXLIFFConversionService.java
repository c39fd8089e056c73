package com.adobe.fmdita.translationservices.xliff;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.ProfileUtils;
import com.adobe.fmdita.xmltranslation.dto.DitaToXliffDTO;
import com.adobe.fmdita.xmltranslation.dto.XliffToDitaDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.core.exception.GuidesException;
import com.google.common.annotations.VisibleForTesting;
import com.maxprograms.converters.Convert;
import com.maxprograms.converters.EncodingResolver;
import com.maxprograms.converters.Merge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component(service = TranslationXLIFFConversionService.class)

public class TranslationXLIFFConversionService {

	private static final Logger logger = LoggerFactory.getLogger(TranslationXLIFFConversionService.class);

	static final String CATALOG_TEMP_FOLDER = "openXliffCatalog";

	static final String XMLFILTER_TEMP_FOLDER = "openXliffXmlFilter";

	static final String SRX_TEMP_FOLDER = "openXliffSrx";

	static final String SRX = "srx";

	public static final String CATALOG = "catalog";
	public static final String CATALOG_XML = "catalog.xml";

	/**
	 * 
	 * Converts dita file to xliff file
	 * 
	 * @param session
	 *                            Using to get the content from crx
	 * @param sourceDitaPath
	 *                            could be the path of the dita file
	 * @param ditaInputStream
	 *                            which needs to be converted to xliff
	 * @param sourceLanguage
	 *                            The source language of the dita file
	 * @param targetLanguage
	 *                            The target language to which our xliff file needs
	 *                            to be converted
	 * @return {@link DitaToXliffDTO}
	 * @throws IOException
	 * @throws DxmlInvalidResourceException
	 * @throws ApplicationException
	 * @throws RepositoryException
	 */
	public synchronized DitaToXliffDTO convertDitaToXliff(Session session, String sourceDitaPath, InputStream ditaInputStream,
			String sourceLanguage, String targetLanguage)
			throws IOException, DxmlInvalidResourceException, ApplicationException, RepositoryException {

		ditaInputStream = requireNonEmptyStream(ditaInputStream);

		if (!FileUtils.isDitaAsset(sourceDitaPath)) {
			throw new DxmlInvalidResourceException("Source path is not a DITA asset");
		}

		// Save input stream at temp file for conversion
		File sourceTempFile = File.createTempFile(StringUtils.rightPad(FilenameUtils.getBaseName(sourceDitaPath), 3, "_"),
				new StringBuilder().append(".").append(FilenameUtils.getExtension(sourceDitaPath)).toString());
		// The converter works on files, so the stream is copied to disk first; the temp file keeps
		// the source extension so the converter sees the same file type.
		Files.copy(ditaInputStream, sourceTempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Extract Xliff configuration to temp folder
		Map<String, Path> configurationPaths = extractConfigurationFilesToTempDirectory(session, sourceDitaPath);

		// Build openxliff arguments
		String xliffFilePath = new StringBuilder(sourceTempFile.getAbsolutePath()).append(".xlf").toString();
		// Output files sit beside the temp source, e.g. /tmp/topic123.dita gives
		// /tmp/topic123.dita.xlf and /tmp/topic123.dita.skl.
		String sklPath = new StringBuilder(sourceTempFile.getAbsolutePath()).append(".skl").toString();
		String type = "DITA Map";
		// Encoding is detected from the copied file with the same "DITA Map" type that is passed
		// as the format.
		String encoding = EncodingResolver.getEncoding(sourceTempFile.getAbsolutePath(), "DITA Map").name();
		HashMap<String, String> params = new HashMap<>();
		params.put("source", sourceTempFile.getAbsolutePath()); // NOSONAR
		params.put("xliff", xliffFilePath);
		params.put("skeleton", sklPath);
		params.put("format", type);
		params.put("xliff20", "no");
		// Points at the catalog.xml that was rewritten with the profile's DITA catalogs just
		// before this, so the converter resolves the DTDs of the applicable profile.
		params.put("catalog", Paths.get(configurationPaths.get(CATALOG_TEMP_FOLDER).toString(), CATALOG, CATALOG_XML).toString()); // NOSONAR
		params.put("srcEncoding", encoding); // NOSONAR
		params.put("paragraph", "no");
		params.put("ignoretc", "no");
		// The srx file is chosen per source language: folder profile first, then libs, then the
		// bundled default.
		params.put("srxFile", getResolvedSrxPathOnDisk(session, sourceDitaPath, sourceLanguage,
				configurationPaths.get(SRX_TEMP_FOLDER).toString()).toString()); // NOSONAR
		params.put("srcLang", sourceLanguage);
		params.put("xmlfilter", Paths.get(configurationPaths.get(XMLFILTER_TEMP_FOLDER).toString(), "xmlfilter").toString()); // NOSONAR
		// Target language is optional; when it is empty the key is left out rather than sent
		// blank.
		if (StringUtils.isNotEmpty(targetLanguage)) {
			params.put("tgtLang", targetLanguage);
		}
		params.put("embed", "yes");

		// Do conversion
		List<String> convertResponse = Convert.run(params);
		// The first element of the converter's result is a status code, and only "0" means
		// success.
		if (!"0".equals(convertResponse.get(0))) {
			 throw new GuidesException("Exception while converting Dita to Xliff");
		}

		// The source copy is removed only after a successful conversion; on failure it stays in
		// the temp directory.
		sourceTempFile.delete();

		// Capture xliff data
		DitaToXliffDTO response = new DitaToXliffDTO();
		// The caller gets an open stream on the .xlf file and must close it; the .xlf and .skl
		// files are not deleted here.
		response.setXliffInputStream(Files.newInputStream(new File(xliffFilePath).toPath())); // NOSONAR
		response.setXliffFilePath(xliffFilePath);
		response.setDitaPath(sourceDitaPath);

		return response;
	}

	/**
	 * The first byte is read ahead to detect empty input, then pushed back so the returned stream
	 * still holds the whole input.
	 */
	private InputStream requireNonEmptyStream(InputStream inputStream) throws IOException {
		PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
		int firstByte = pushbackInputStream.read();
		if (firstByte == -1) {
			throw new GuidesException("Input stream is not available for conversion");
		}
		pushbackInputStream.unread(firstByte);
		return pushbackInputStream;
	}

	/**
	 * 
	 * Checks whether an srx file name matches the language code, ignoring case
	 * and treating '_' and '-' alike
	 * 
	 * @param fileName
	 *                         name of the file Eg : zh-CN.srx
	 * @param languageCode
	 *                         code of the language to be matched eg:
	 *                         zh_cn
	 * @return
	 *         boolean to indicate whether the file name matches the language code
	 */
	private boolean isFileNameMatchingLanguageCode(String fileName, String languageCode) {
		// The extension check is case-sensitive, so "zh-CN.SRX" never matches, while the base name
		// comparison ignores case.
		if (!FilenameUtils.getExtension(fileName).equals(SRX)) {
			return false;
		}
		fileName = FilenameUtils.getBaseName(fileName);
		// Example: "zh_CN.srx" against "zh-cn" compares "zh-cn" with "zh-cn" and matches.
		return fileName.toLowerCase().replaceAll("_", "-").equals(languageCode.toLowerCase().replaceAll("_", "-"));
	}

	/**
	 * 
	 * Gets the folder profile for the path
	 * 
	 * @param path
	 *                     could be both file path or folder path
	 * @param session
	 *                     used to get the folderProfile from crx
	 * @return
	 *         {@link FolderProfile}
	 */
	FolderProfile getFolderProfileForPath(String path, Session session) {
		// Falls back to the global profile when no folder profile covers the path.
		FolderProfile fp = FolderProfileService.getProfileByPath(path, session);
		if (fp == null) {
			fp = FolderProfileService.getGlobalProfile(session);
		}
		return fp;
	}

	/**
	 * Function to get the correct srx rule on-disk file based on fallback pattern :
	 * Check if custom srx is present , corresponding to source language If not
	 * present, check if libs srx is present. If both not present , return
	 * default srx present on disk by OpenXliff
	 * 
	 * 
	 * @param session
	 *                                       Session for JCR operations
	 * @param sourceFilePath
	 *                                       For fetching folder profile Can be both
	 *                                       folder path or file path
	 * @param sourceLanguage
	 *                                       Source language of the document
	 * @param srxExtractedDiskPath
	 *                                       Path where any custom srx will be
	 *                                       extracted
	 * @return Path of the correct rule to be used for the sourceLanguage
	 * @throws RepositoryException
	 *                                      Required for JCR operations
	 * @throws IOException
	 *                                      Required for system file operations
	 */
	Path getResolvedSrxPathOnDisk(Session session, String sourceFilePath, String sourceLanguage,
			String srxExtractedDiskPath) throws RepositoryException, IOException {
		FolderProfile fp = getFolderProfileForPath(sourceFilePath, session);
		// Custom rules apply only when the profile names a non-empty srx location.
		if (fp != null && fp.getTranslationConfig() != null
				&& StringUtils.isNotEmpty(fp.getTranslationConfig().getTranslationSrxLocation())) {

			String translationSrxRulesRepoFolder = fp.getTranslationConfig().getTranslationSrxLocation();

			// Check if custom SRX files are there

			if (PathUtils.isAbsolutePath(translationSrxRulesRepoFolder)
					&& session.nodeExists(translationSrxRulesRepoFolder)) {
				NodeIterator ni = session.getNode(translationSrxRulesRepoFolder).getNodes();

				while (ni.hasNext()) {
					Node customSrxNode = ni.nextNode();
					if (isFileNameMatchingLanguageCode(customSrxNode.getName(), sourceLanguage)) {

						// Found custom matching srx , extract to disk and return
						Path outputSrxDiskPath = Paths.get(srxExtractedDiskPath, SRX,
								new StringBuilder("custom_").append(FilenameUtils.getBaseName(customSrxNode.getName()))
										.append(".srx").toString());
						InputStream customSrxIS = PathUtils.getInputStreamFromPath(customSrxNode.getPath(), session);
						if (customSrxIS != null) {
							try {
								Files.copy(customSrxIS, outputSrxDiskPath, StandardCopyOption.REPLACE_EXISTING);
							} finally {
								customSrxIS.close();
							}
							// The first matching node wins; iteration order is the repository's
							// child order.
							return outputSrxDiskPath;
						} else {
							logger.error( // NOSONAR

									"Custom srx input stream is null for path : {}, sourceFilePath : {}, Source language : {}. Continuing to lib srx......",
									customSrxNode.getPath(), sourceFilePath, sourceLanguage);
						}
						// Only the first name match is tried; if its stream is null the search
						// moves to libs and does not look for another custom match.
						break;
					}
				}

			}
		}

		// Libs rules are read straight from jcr:content/jcr:data, unlike custom rules, which go
		// through PathUtils.
		if (session.nodeExists("/libs/fmdita/translation/srx")) {

			NodeIterator ni = session.getNode("/libs/fmdita/translation/srx").getNodes();

			while (ni.hasNext()) {
				Node libsSrxNode = ni.nextNode();
				if (isFileNameMatchingLanguageCode(libsSrxNode.getName(), sourceLanguage)) {

					// Found libs matching srx , extract to disk and return
					Path outputSrxDiskPath = Paths.get(srxExtractedDiskPath, SRX, new StringBuilder("libs_")
							.append(FilenameUtils.getBaseName(libsSrxNode.getName())).append(".srx").toString());

					InputStream libsSrxIS = libsSrxNode.getNode("jcr:content")
							.getProperty("jcr:data").getBinary().getStream();
					if (libsSrxIS != null) {
						try {
							Files.copy(libsSrxIS, outputSrxDiskPath, StandardCopyOption.REPLACE_EXISTING);
						} finally {
							libsSrxIS.close();
						}
						return outputSrxDiskPath;
					} else {
						logger.error( // NOSONAR

								"Libs srx input stream is null for path : {}, sourceFilePath : {}, Source language : {}. Continuing to default srx......",
								libsSrxNode.getPath(), sourceFilePath, sourceLanguage);
					}
					// As with custom rules, a null stream on the first match goes to the default
					// rather than searching on.
					break;
				}
			}

		}
		// The default file is expected inside the srx zip extracted to srxExtractedDiskPath/srx.
		return Paths.get(srxExtractedDiskPath, SRX, "default.srx");
	}

	/**
	 * 
	 * Extracts the OpenXliff configuration files to the temp directory
	 * 
	 * @param session
	 * @param ditaPath
	 * @return paths of the extracted catalog, xmlfilter and srx folders
	 * @throws ApplicationException
	 */
	Map<String, Path> extractConfigurationFilesToTempDirectory(Session session, String ditaPath)
			throws ApplicationException {
		// All extracts share fixed folder names under java.io.tmpdir, so conversions are run one at
		// a time to keep them from reading and rewriting the same files at once.
		String tempDir = getTempDirectoryPath();
		Path openXliffExtractedCatalog = Paths.get(tempDir, CATALOG_TEMP_FOLDER);
		Path openXliffExtractedXmlfilter = Paths.get(tempDir, XMLFILTER_TEMP_FOLDER);
		Path openXliffExtractedSrx = Paths.get(tempDir, SRX_TEMP_FOLDER);

		// Unzips each folder only if it is missing; the catalog is rewritten on every call.
		extractConfigurationFilesToTempDirectory(session, ditaPath, openXliffExtractedCatalog,
				openXliffExtractedXmlfilter, openXliffExtractedSrx);

		Map<String, Path> paths = new HashMap<>();
		paths.put(CATALOG_TEMP_FOLDER, openXliffExtractedCatalog);
		paths.put(XMLFILTER_TEMP_FOLDER, openXliffExtractedXmlfilter);
		paths.put(SRX_TEMP_FOLDER, openXliffExtractedSrx);
		return paths;
	}

	/**
	 * 
	 * Deletes the extracted OpenXliff configuration folders from the temp
	 * directory
	 */
	public synchronized void cleanupConfigurationFilesFromTempDirectory() {
		// Must use the same folder names as the extraction, otherwise the next call reuses the
		// stale extracts.
		String tempDir = getTempDirectoryPath();
		File openXliffExtractedCatalogFolder = new File(Paths.get(tempDir, CATALOG_TEMP_FOLDER).toString());
		File openXliffExtractedXmlFilterFolder = new File(Paths.get(tempDir, XMLFILTER_TEMP_FOLDER).toString());
		File openXliffExtractedSrxFolder = new File(Paths.get(tempDir, SRX_TEMP_FOLDER).toString());

		try {
			if (openXliffExtractedCatalogFolder.exists()) {
				org.apache.commons.io.FileUtils.deleteDirectory(openXliffExtractedCatalogFolder);
			}
			if (openXliffExtractedXmlFilterFolder.exists()) {
				org.apache.commons.io.FileUtils.deleteDirectory(openXliffExtractedXmlFilterFolder);
			}
			if (openXliffExtractedSrxFolder.exists()) {
				org.apache.commons.io.FileUtils.deleteDirectory(openXliffExtractedSrxFolder);
			}
		} catch (IOException e) { // NOSONAR
			logger.error("Exception while trying to delete xliff configuration files from temp directory : {}",
					e.getMessage(),
					e); // NOSONAR
		}
	}

	String getTempDirectoryPath() {
		return System.getProperty("java.io.tmpdir");
	}

	void extractConfigurationFilesToTempDirectory(Session session, String sourceDitaPath,
			Path openXliffExtractedCatalog, Path openXliffExtractedXmlfilter, Path openXliffExtractedSrx)
			throws ApplicationException {
		// Extraction is skipped once the folder exists, so a partly extracted folder is never
		// refreshed until cleanup runs.
		if (!Files.exists(openXliffExtractedCatalog)) {
			openXliffExtractedCatalog.toFile().mkdir();
			extractResourceZipToTemp(openXliffExtractedCatalog.toString(), "catalog/catalog.zip");
		}
		// This runs on every conversion because the applicable profile, and so the DITA catalogs,
		// depend on the source path.
		superimposeSelectedDitaCatalog(session,
				Paths.get(openXliffExtractedCatalog.toString(), CATALOG, CATALOG_XML).toString(), sourceDitaPath);

		if (!Files.exists(openXliffExtractedXmlfilter)) {
			openXliffExtractedXmlfilter.toFile().mkdir();
			extractResourceZipToTemp(openXliffExtractedXmlfilter.toString(), "xmlfilter/xmlfilter.zip");
		}
		if (!Files.exists(openXliffExtractedSrx)) {
			openXliffExtractedSrx.toFile().mkdir();
			extractResourceZipToTemp(openXliffExtractedSrx.toString(), "srx/srx.zip");
		}
	}

	/**
	 * 
	 * Converts xliff file to dita file
	 * 
	 * @param session
	 * @param destinationDitaPath
	 *                                could be the path of the dita file
	 * @param xliffInputStream
	 *                                which needs to be converted to dita
	 * @return {@link XliffToDitaDTO}
	 * @throws DxmlInvalidResourceException
	 * @throws IOException
	 * @throws ApplicationException
	 */
	public synchronized XliffToDitaDTO convertXliffToDita(Session session, String destinationDitaPath, InputStream xliffInputStream)
			throws DxmlInvalidResourceException, IOException, ApplicationException {
		xliffInputStream = requireNonEmptyStream(xliffInputStream);

		if (!FileUtils.isDitaAsset(destinationDitaPath)) {
			throw new DxmlInvalidResourceException("Destination path is not a DITA asset");
		}

		// Save input stream at temp file for conversion
		File xliffTempFile = File.createTempFile(StringUtils.rightPad(FilenameUtils.getBaseName(destinationDitaPath), 3, "_"), ".xlf");
		Files.copy(xliffInputStream, xliffTempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Extract Xliff configuration to temp folder
		Map<String, Path> configurationPaths = extractConfigurationFilesToTempDirectory(session, destinationDitaPath);

		// Build openxliff arguments
		String xliffFilePath = xliffTempFile.getAbsolutePath();
		// The output takes the destination's extension, e.g. name123.xlf with destination a.dita
		// gives name123.xlf.dita.
		String outputDitaFilePath = new StringBuilder(xliffTempFile.getAbsolutePath()).append(".")
				.append(FilenameUtils.getExtension(destinationDitaPath)).toString();
		String type = "DITA Map";

		// This map is built but not passed to the merge call below.
		HashMap<String, String> params = new HashMap<>();
		params.put("xliff", xliffFilePath);
		params.put("format", type);
		params.put("catalog", Paths.get(configurationPaths.get(CATALOG_TEMP_FOLDER).toString(), CATALOG, CATALOG_XML).toString());  // NOSONAR

		// Do conversion
		List<String> mergeResponse = Merge.merge(xliffFilePath, outputDitaFilePath,
				Paths.get(configurationPaths.get(CATALOG_TEMP_FOLDER).toString(), CATALOG, CATALOG_XML).toString(), true);
		// The first element of the merge result is a status code, and only "0" means success.
		if (!"0".equals(mergeResponse.get(0))) {
			throw new RuntimeException("Exception while converting xliff back to dita");
		}

		// Capture converted dita stream
		XliffToDitaDTO response = new XliffToDitaDTO();
		response.setConvertedDitaStream(Files.newInputStream(new File(outputDitaFilePath).toPath())); // NOSONAR
		response.setConvertedDitaFileSystemPath(outputDitaFilePath);
		response.setDestinationDitaPath(destinationDitaPath);
		// The .xlf copy is deleted only on success; the output file stays while the returned
		// stream reads it.
		xliffTempFile.delete();
		return response;
	}

	/**
	 * 
	 * Unzips a zip resource from the bundle class path into the given folder
	 * 
	 * @param tempDir
	 * @param resourcePath
	 */
	void extractResourceZipToTemp(String tempDir, String resourcePath) {
		try {
			// Any failure, including a resource missing from the class path, is rethrown as
			// DxmlResourceNotFoundException.
			MiscUtils.unZip(getClass().getClassLoader().getResourceAsStream(resourcePath), tempDir);

		} catch (Exception e) {
			logger.error("Exception while trying to extract {} resource ", resourcePath);
			throw new DxmlResourceNotFoundException(
					"Exception while trying to extract " + resourcePath + " resource" + e.getMessage(), e);
		}
	}

	/**
	 * Overriding method to test content type profiles
	 * 
	 * @param profile
	 * @return
	 */
	@VisibleForTesting
	String getSchemaFolderFromProfile(Profile profile) {
		return profile.schema.getFolder();
	}

	/**
	 * 
	 * Replace current catalog being used with the currently applicable DITA
	 * catalogs
	 * 
	 * @param session
	 *                                    Using to get the content from crx
	 * @param openxliffCatalogFilePath    Catalog being used by OpenXliff
	 * @param sourceDitaPath              Source dita file path for conversion
	 * @throws ApplicationException
	 */
	@SneakyThrows
	void superimposeSelectedDitaCatalog(Session session, String openxliffCatalogFilePath, String sourceDitaPath)
			throws ApplicationException {
		try {
			Document openxliffCatalogDoc = ProfileUtils.parse(new File(openxliffCatalogFilePath).toURI()); // NOSONAR

			// Enumerate current Dita related profile elements being used currently
			Profile applicableProfile = getProfile(session, sourceDitaPath);
			List<Element> profileDitaCatalogElements = new ArrayList<>();

			// Each profile catalog path is resolved against the profile's schema folder, giving
			// one nextCatalog entry per path.
			for (String catalogPath : applicableProfile.schema.catalogs) {

				String catalogAbsolutePath = Paths.get(getSchemaFolderFromProfile(applicableProfile), catalogPath)
						.toString();
				Element newCatalogElement = openxliffCatalogDoc.createElement("nextCatalog");
				newCatalogElement.setAttribute("catalog", catalogAbsolutePath);
				profileDitaCatalogElements.add(newCatalogElement);
			}

			NodeList currentPointedCatalogs = openxliffCatalogDoc.getElementsByTagName("nextCatalog");
			List<org.w3c.dom.Node> catalogsToBeReplaced = new ArrayList<>();

			for (int i = 0; i < currentPointedCatalogs.getLength(); i++) {
				// Any existing nextCatalog whose catalog attribute text contains "dita" is treated
				// as a DITA catalog and dropped; others are kept.
				if (currentPointedCatalogs.item(i).getAttributes().getNamedItem("catalog").toString()
						.contains("dita")) {
					catalogsToBeReplaced.add(currentPointedCatalogs.item(i));
				}
			}

			// Replacements go under the first catalog element; a document without one fails here.
			catalogsToBeReplaced.forEach(x -> x.getParentNode().removeChild(x));
			profileDitaCatalogElements.forEach(catalogElement -> openxliffCatalogDoc.getElementsByTagName("catalog")
					.item(0).appendChild(catalogElement));

			// Save the catalog file
			TransformerFactory factory = TransformerProvider.newInstance();
			Transformer transformer = factory.newTransformer();
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			transformer.transform(new DOMSource(openxliffCatalogDoc), result);
			String finalCatalogString = writer.toString();
			// Overwrites the extracted catalog in place in the platform default charset.
			try (FileOutputStream fos = new FileOutputStream(openxliffCatalogFilePath, false)) {
				fos.write(finalCatalogString.getBytes(Charset.defaultCharset()));
			}

		} catch (RepositoryException | TransformerException | IOException e) {

			throw new ApplicationException(
					"Exception while adding Dita DTD from profiles to xliff catalog temporary files", e); // NOSONAR
		}
	}

	@VisibleForTesting
	Profile getProfile(Session session, String sourceDitaPath) throws RepositoryException {
		return ProfileService.getProfileByPath(session.getNode(sourceDitaPath));
	}

}
