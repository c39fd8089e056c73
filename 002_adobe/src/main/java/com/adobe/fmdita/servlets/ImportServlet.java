/*
 * Imports uploaded files into a repository folder, or, when operation is "duplicates", only lists
 * existing binaries with the same content as each non-DITA upload. Each file part is first
 * classified. Outside UUID mode it is queued unless a node already sits under the target folder.
 * In UUID mode a node lacking a UUID is re-created at once, and other files are queued only when
 * their path and UUID raise no collision. Collisions arrive as UUIDExistsException and are settled
 * by the requested move, overwrite or keep-both option, or else gathered for a 409 reply. Queued
 * files are created only when no collision is left, and in UUID mode creation and post-processing
 * run under a shared lock.
 */
package com.adobe.fmdita.servlets;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.detectduplicate.DetectDuplicateService;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORAddUniqueId;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.CORUpdateTitle;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORFilterIgnoredPaths;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORSmartSuggestions;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.CorPeerLinkUpdater;
import com.adobe.fmdita.uuid.concrete.FileImportItem;
import com.adobe.fmdita.uuid.concrete.FileImportItemError;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.CORChainException;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.mime.MimeTypeService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The fuller of the two import servlets on this path answers it.
@Property(name = "service.ranking", intValue = 100)
@SlingServlet(paths = { "/bin/fmdita/import" }, metatype=false)
public class ImportServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(ImportServlet.class);
    // Lock taken by create and createForTemplates in UUID mode, so that one file's validation,
    // asset write and post-processing chain finish before another file's begin.
    public static final Object mutex = new Object();
	// Values of the resolutionuuid and resolutionname parameters; OVERWRITE is accepted by both,
	// MOVE only for UUID collisions and KEEPBOTH only for name collisions.
	public static final String OVERWRITE_OP = "OVERWRITE";
    public static final String MOVE_OP = "MOVE";
    // Values of overwritesubob, consulted only when the name option is OVERWRITE; OVERWRITEVERSION
    // stores a revision of the existing file before it is replaced.
    public static final String OVERWRITE_NOVERSION = "OVERWRITENOVERSION";
    public static final String OVERWRITE_VERSION = "OVERWRITEVERSION";
    public static final String KEEPBOTH_OP = "KEEPBOTH";
    public static final String BUILD_TYPE = "buildtype";
    // Response header name that carries the create-version setting as "true" or "false" on both
    // the 409 and the error reply.
    public static final String CREATEVERSION = "createversion";
    public static final String CANOVERWRITE = "canoverwrite";
    // Reason strings kept for failed files: "401" marks a locked file that may not be overwritten,
    // and "417" stands for every other failure.
    public static final String FILE_CHECKEDOUT_CODE = Integer.toString(HttpServletResponse.SC_UNAUTHORIZED);
	public static final String GENERIC_ERROR_CODE = Integer.toString(HttpServletResponse.SC_EXPECTATION_FAILED);
    // Collisions left unresolved in the current request; a non-empty list turns the reply into 409
    // and skips creating queued files.
    private static List<UUIDExistsException> conflicts = new ArrayList<UUIDExistsException>();
	// Files waiting to be created once every part has been examined; the handlers return a
	// replacement list, so this field is reassigned rather than appended to.
	private static List<FileImportItem> createFiles = new ArrayList<FileImportItem>();
	// Target path to the title chosen for that upload; each part puts its path here before
	// addFileTitleToFileName reads it for the queued items.
	private static Map<String, String> nameMap = new HashMap<String, String>();
	// Per-file failures for the 200 reply, filled through addToErrorneousList from the loop, from
	// createALlFiles and from the overwrite methods.
	private static List<FileImportItemError> erroroneousFiles = new ArrayList<FileImportItemError>();

    // Gives the MIME type from the file name; files with a DITA extension take theirs from
    // NodeUtils instead.
    @Reference
	MimeTypeService mimeTypeService;

	@Reference
	ConfigManagerUtil configManager;

	@Reference
	private SanitizeNodeName sanitizeNodeName;

	// Returns existing asset paths for a SHA-1 digest; used only by the duplicates operation.
	@Reference
	transient DetectDuplicateService detectDuplicateService;

    
    // Accepted values per conflict kind, tested with contains, so a null or unknown value never
    // matches.
    public final static List<String> UUID_CONFLICT_OPS = Arrays.asList(MOVE_OP, OVERWRITE_OP);
    public final static List<String> NAME_CONFLICT_OPS = Arrays.asList(KEEPBOTH_OP, OVERWRITE_OP);
    public final static List<String> OVERWRITE_CONFLICT_SUBOPS = Arrays.asList(OVERWRITE_NOVERSION, OVERWRITE_VERSION);
    
	// Reads the uuid.regex setting as a string array, empty when absent, and passes it to
	// ReferenceFactory, whose references later decide between the UUID and the path handling.
	@Activate
	@SuppressWarnings("unchecked")
	protected void activate(final Map<String, Object> properties) {

		String[] arr = PropertiesUtil.toStringArray(configManager.getConfig("uuid.regex"), new String[] {});
		ReferenceFactory.setUuidRegex(arr);
	}
    
    // Returns the static list itself, not a copy, so the caller sees entries added afterwards and
    // the clearing done at the start of each POST.
    public static List<FileImportItemError> getListOfErrorList() {
		return erroroneousFiles;
    }
    
    // Serves both the duplicate check and the import; any exception that escapes the per-file
    // handling ends the request with 400 and a technical error body.
    @Override
    public void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        // Class-wide lock serialises every POST, because the conflict, error and creation lists
        // are static and cleared here; two uploads at once would otherwise mix their results.
        synchronized (ImportServlet.class) {
        try {
			conflicts.clear();
			erroroneousFiles.clear();
			createFiles.clear();
			ResourceResolver resolver = request.getResourceResolver();
			
			Session session = resolver.adaptTo(Session.class);
			
			String operation = request.getParameter("operation");

			String folder = request.getParameter("folder");
			// check for duplicate binary asset
			if (!StringUtils.isBlank(operation) && (operation.equals("duplicates"))) {
				// Duplicate check only writes nothing: the reply is a JSON array of [name,
				// [paths]] pairs, holding only uploads that have at least one identical binary
				// elsewhere.
				JSONArray result = new JSONArray();

				Map<String, RequestParameter[]> params = request.getRequestParameterMap();

				for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
					RequestParameter[] pArr = pairs.getValue();
					RequestParameter param = null;
					// A parameter with more than one value is taken as a file part plus a title
					// field, and selectIndexFormFieldFromTitle tells which index is the file.
					if (isValidFormfieldWithTitle(pArr)) {
						if (selectIndexFormFieldFromTitle(pArr)) {
							param = pArr[0];
						} else {
							param = pArr[1];
						}
					} else {
						param = pArr[0];
					}
					// Plain form fields, such as a lone title, are skipped; only file parts are
					// checked.
					boolean formField = param.isFormField();
					if (!formField) {

						// The part name, not the client file name, forms the target path, e.g.
						// folder /f and part name a.png give /f/a.png.
						String name = param.getName();
						String path = folder + "/" + name;
						// DITA files are not checked for duplicates
						if (FileUtils.isDitaAsset(path)) {
							continue;
						}

						InputStream inputStream = param.getInputStream();
						// detectDuplicateAssets reads the stream to its end to hash it.
						List<String> duplicates = detectDuplicateAssets(path, inputStream, session);
						if (!duplicates.isEmpty()) {
							JSONArray jsonDup = new JSONArray();
							jsonDup.put(name);
							jsonDup.put(new JSONArray(duplicates));
							result.put(jsonDup);
						}
					}
				}
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().write(result.toString());
				response.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
 			// Resolution options for collisions; when they are absent or not accepted, collisions
 			// are gathered for the 409 reply instead.
 			String optionUUID = request.getParameter("resolutionuuid");
            String optionName = request.getParameter("resolutionname");
            String optionOverwrite = request.getParameter("overwritesubob");
            // Only the exact string "true" turns these flags on; an absent or other value leaves
            // them false.
            Boolean createRevUUID = request.getParameter("createRevisionuuid") != null ? request.getParameter("createRevisionuuid").equals("true") : false;
			Boolean createVersionOfUploadedFile = request.getParameter("createRevisionOfUploadedFile") != null ? request.getParameter("createRevisionOfUploadedFile").equals("true") : false;
			ResourceFactory factory = ResourceFactory.getInstance(session);
			Map<String, RequestParameter[]> params = request.getRequestParameterMap();

			for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
				RequestParameter[] pArr = pairs.getValue();
				RequestParameter param = null;
				RequestParameter fileTitle = null;
				// Same file and title selection as the duplicate check, except that the title part
				// is kept as well.
				if (isValidFormfieldWithTitle(pArr)) {
					if (selectIndexFormFieldFromTitle(pArr)) {
						param = pArr[0];
						fileTitle = pArr[1];
					} else {
						param = pArr[1];
						fileTitle = pArr[0];
					}
				} else {
					param = pArr[0];
                    fileTitle = null;
				}

                boolean formField = param.isFormField();
				if (!formField) {
					// The title falls back from the title part to the part name, e.g. a blank
					// title for intro.vm gives intro.vm; the base-name fallback applies only when
					// the name is blank too.
					String fileTitleToUse = "";

					String name = param.getName();
					if (fileTitle == null) {
						fileTitleToUse = name;
					} else {
						fileTitleToUse = fileTitle.getString();
					}
					if (StringUtils.isBlank(fileTitleToUse)) {
						fileTitleToUse = name;
					}
					InputStream inputStream = param.getInputStream();
					String path = folder + "/" + name;
					String fileName = FilenameUtils.getBaseName(name);
					if (StringUtils.isBlank(fileTitleToUse)) {
						fileTitleToUse = fileName;
					}
					nameMap.put(path, fileTitleToUse);
					// A MIME type is found for every part, but parts with a DITA extension replace
					// it with the type NodeUtils reports for the target path.
					String mimeType = mimeTypeService.getMimeType(name);
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(name))) {
                        mimeType = NodeUtils.getMimeType(session, path);
                    }
					// Reference built from the target path; whether it is a PathReference or a
					// UuidReference decides the conflict details raised below.
					com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
					try {
						Node nodeInit = null;
						if(session.nodeExists(path)){
							nodeInit = session.getNode(path);
						} else {
							log.debug("node with path {} does not exist", path);
						}
						
						// Three routes: outside UUID mode, an existing node with no UUID in UUID
						// mode, and every other case in UUID mode, including a target path that
						// does not exist yet.
						if (!Environment.isUUID()) {
							createFiles = handleNonGuidFiles(ref, session, path, folder, inputStream, mimeType, createFiles);
						}
						
						else if (nodeInit != null && Environment.isUUID() && ImportServletUtils.getInstance().isNodeWithNoUuid(nodeInit)) {
							createFiles = handleFileInGuidWithNoUUID(ref, session, path, folder, inputStream, mimeType, createFiles, nodeInit, resolver);
						}
						else { 
							createFiles = handleGuidFiles(ref, session, path, folder, inputStream, mimeType, createFiles);
						}
						
                    } catch (UUIDExistsException e) { 
                        if (isGuidConflictResolution(optionUUID, e)) {
                            log.debug("resolve guid conflict for {}", e.path);
							resolveGuidConflict(optionUUID, e, inputStream, factory, session, createRevUUID, resolver, folder, createVersionOfUploadedFile);
                        } else if (isNameConflictResolution(optionName, optionOverwrite, e)) {
                            log.debug("resolve name conflict for {}", e.path);
							createFiles = resolveNameConflict(optionName, optionOverwrite, e, inputStream, factory, session, resolver, folder, mimeType, createFiles, createVersionOfUploadedFile);
                        } else {
                            conflicts.add(e);
                        }
					} catch (Exception e) {
						String erroneousPath = folder + "/" + name;
						addToErrorneousList(erroneousPath, e.getMessage());
 						log.warn("Error: in importservlet", e);
					}
				}
			}

			// Any unresolved collision stops the whole batch before queued files are created; each
			// entry gives the file name, the other path, the uuid and the isMovable and isRefAGuid
			// flags.
			if(conflicts.size() != 0){
				new Gson();
				
				response.setStatus(HttpServletResponse.SC_CONFLICT);
				response.setContentType("application/json;charset=utf-8");
				response.setHeader(CREATEVERSION, getValueOfCreateVersion());
				JSONArray arr = new JSONArray();
				for(UUIDExistsException e : conflicts){
					JSONObject obj = new JSONObject();
					obj.put("name",FilenameUtils.getName(e.path));
					obj.put("otherpath",e.otherpath);
					obj.put("uuid",e.uuid);
					obj.put("isMovable",e.isMovable);
					obj.put("isRefAGuid",e.isRefAGuid);
					arr.put(obj);
				}
				response.getWriter().println(arr.toString());
				response.getWriter().flush();
				return;
			}
			
			// Titles are attached only now, so every queued item, whichever handler queued it,
			// picks up the title chosen for its path.
			if (createFiles.size() > 0) {
				createFiles = addFileTitleToFileName(createFiles, nameMap);
				erroroneousFiles = createALlFiles(createFiles, resolver, erroroneousFiles);
			}
			else {
				log.debug("There are no new files to create");
			}
						
			// Failures go out with a 200 status, each with path, name, reason code and the lock
			// owner of that path, so the client must read the body to tell partial success.
			if (erroroneousFiles.size() > 0) {
				response.setContentType("application/json;charset=utf-8");
				response.setHeader(CREATEVERSION, getValueOfCreateVersion());
				JSONArray arr = new JSONArray();
				for(FileImportItemError e : erroroneousFiles){
					JSONObject obj = new JSONObject();
					obj.put("path",e.path);
					obj.put("name",FilenameUtils.getName(e.path));
					obj.put("reason", e.reason);
					obj.put("owner", ImportServletUtils.getInstance().getLockOwnerName(e.path, session, resolver));
					arr.put(obj);
				}
				response.getWriter().println(arr.toString());
				response.getWriter().flush();
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return;
        } catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in importing files");
			 log.warn("Error: in importservelet {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
        }

	}

	// Copies each queued item's title from the map, keyed by path, onto the item itself; items
	// with no entry keep their current title, and the same list is returned.
	public static List<FileImportItem> addFileTitleToFileName(List<FileImportItem> createFiles, Map<String, String> fileTitle) {
        for (FileImportItem e : createFiles) {
            if (fileTitle.containsKey(e.path)) {
                e.fileTitle = fileTitle.get(e.path);
            }
        }
        return  createFiles;
    }

    // Header value mirroring the create-version setting read through ImportServletUtils.
    public static String getValueOfCreateVersion() {
        return ImportServletUtils.getInstance().getValueOfCreateVersionConfig() ? "true" : "false";
    }

    public static  String getValueOfCanOverwrite() {
        return ImportServletUtils.getInstance().canCheckedFileBeOverwritten() ? "true" : "false";
    }

    // Creates the queued items in list order; a failing item is recorded by path and the remaining
    // items still run. The list passed in is returned, while failures are added through
    // addToErrorneousList to the static list.
    public static List<FileImportItemError> createALlFiles(List<FileImportItem> createFiles, ResourceResolver resolver, List<FileImportItemError> erroroneousFiles) {
        
		log.debug("creating files which being imported for the first time");
		
		for (FileImportItem e : createFiles) {
			try {
				createFile(e, resolver);
			} catch (CORChainException ex) {
				addToErrorneousList(e.path, ex.getMessage());
				log.warn("Error: in importservlet during postprocess", ex);
			}
			 catch (Exception ex) {
                addToErrorneousList(e.path, ex.getMessage());
                log.warn("Error: in importservlet", ex);
			}
		}
		return erroroneousFiles;
	}

    // True when a parameter name carries more than one value; callers then read only the first two
    // values as file and title.
    public static boolean isValidFormfieldWithTitle(RequestParameter[] pArr) {
        if (pArr.length > 1) {
            return true;
        } 
        return false;
    }

    // True when index 0 is the file: a non-form part whose file name equals its part name, e.g.
    // both a.dita. Otherwise callers take index 1 as the file and index 0 as the title.
    public static boolean selectIndexFormFieldFromTitle(RequestParameter[] pArr) {
        if (!pArr[0].isFormField() && pArr[0].getFileName() != null
        && pArr[0].getName() != null
        && pArr[0].getFileName().equals(pArr[0].getName()))
        {
            return true;
        }
        return false;
    }

   // For a node that exists with no UUID in UUID mode: adds the versionable mixin, creates the
   // asset at once through create with no UUID given, and also queues an item with the same stream
   // for the later creation pass.
   public static List<FileImportItem> handleFileInGuidWithNoUUID(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder,  InputStream inputStream, String mimeType,
			List<FileImportItem> createFiles, Node nodeInit, ResourceResolver resolver) throws RepositoryException, UUIDExistsException, CORChainException, ApplicationException {
		try { 
			log.debug("node with path {} does not have postprocessing", path);
			new ImportServletUtils().addVersionableMixin(nodeInit, session);
			
			ImportServletDto importServeletDto = new ImportServletDto().setPath(path).setUuid(null).setInputStream(inputStream).setMimeType(mimeType).setResolver(resolver).setIgnoreIfPresent(false);

			create(importServeletDto);
			FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, true);
			createFiles = addToListOfCreateFiiles(createFiles, currentFileImport);
			return createFiles;
		} catch (CORChainException e) {
			throw e;
        } catch ( RepositoryException e ) {
            throw e;
        } catch ( UUIDExistsException e ) {
			throw e;
		} catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        } 
		
	}
	
	// Outside UUID mode, a node already under the target folder counts as a name collision only
	// for a PathReference, with no uuid and both flags false. Such a node under another kind of
	// reference is neither queued nor reported; in all other cases the file is queued.
	public static List<FileImportItem> handleNonGuidFiles(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder, InputStream inputStream, String mimeType,
			List<FileImportItem> createFiles) throws ApplicationException, RepositoryException, UUIDExistsException {
		try {
		log.debug("node with path {} is being processed via the normal route of paths", path);
        Node node = ref.getNode(session);                          
        if (node != null && node.getParent().getPath().equals(folder)) {
          if (ref instanceof PathReference) {
				throw new UUIDExistsException(node.getPath(), node.getPath(), null, false, false );
			} 
        } else {
							
            FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, true);
            createFiles = ImportServletUtils.getInstance().addToListOfCreateFiiles(createFiles, currentFileImport);
        }
		return createFiles;
	} catch ( UUIDExistsException e ) {
		throw e;
	} catch ( RepositoryException e ) {
		throw e;
	} catch ( Exception e ) {
		throw new ApplicationException("failed to handle non guid files", e);
	}
	}

	// A node already under the target folder always counts as a collision carrying its UUID;
	// isRefAGuid is true only for a UuidReference, which lets MOVE or OVERWRITE on resolutionuuid
	// handle it. Otherwise the path must pass the UUID collision check before it is queued.
	public static List<FileImportItem> handleGuidFiles(com.adobe.fmdita.uuid.Reference ref, Session session, String path, String folder, InputStream inputStream, String mimeType,
													   List<FileImportItem> createFiles) throws 
															UUIDExistsException, RepositoryException, ApplicationException {
		try {
		log.debug("node with path {} is being processed via the normal route", path);				
        Node node = ref.getNode(session);
        if (node != null && node.getParent().getPath().equals(folder)) {
                if (ref instanceof UuidReference) {
                    throw new UUIDExistsException(node.getPath(), node.getPath(), UuidUtils.getUUIDFromNode(node), false, true);
                } else{
                    throw new UUIDExistsException(node.getPath(), node.getPath(), UuidUtils.getUUIDFromNode(node), false, false);
                }
	      }
        
        if(Environment.isUUID()) {
            isValidForCreation(path,session);
        }
        
        FileImportItem currentFileImport = new FileImportItem(path, inputStream, mimeType, false);
        createFiles = addToListOfCreateFiiles(createFiles, currentFileImport);
		return createFiles;
	} catch ( UUIDExistsException e ) {
		throw e;
	} catch ( RepositoryException e ) {
		throw e;
	} catch ( Exception e ) {
		throw new ApplicationException("failed to handle guid files", e);
	}
	}

	// Returns a new list with the item added and leaves the input list untouched, so callers must
	// keep the returned list.
	public static List<FileImportItem> addToListOfCreateFiiles(List<FileImportItem> list, FileImportItem val) {
        List<FileImportItem> updatedList = new ArrayList<FileImportItem>(list);
        updatedList.add(val);
        return updatedList;
    }

    // Velocity templates also carry their chosen title without its extension, e.g. intro.vm gives
    // intro, which steers create to the chain that updates the title.
    public static void createFile(FileImportItem item, ResourceResolver resolver) throws UUIDExistsException, RepositoryException, CORChainException, ApplicationException {
		try {
            ImportServletDto importServeletDto = null;

            if (FileUtils.isVelocityFile(item.path)) 
			importServeletDto = new ImportServletDto().setPath(item.path).setUuid(null)
					.setInputStream(item.inputStream).setMimeType(item.mimeType).setResolver(resolver)
					.setIgnoreIfPresent(false).setAddTitle(true).setTitle(FilenameUtils.removeExtension(item.fileTitle));
			else 
			importServeletDto = new ImportServletDto().setPath(item.path).setUuid(null)
					.setInputStream(item.inputStream).setMimeType(item.mimeType).setResolver(resolver)
					.setIgnoreIfPresent(false);
			
			create(importServeletDto);

		} catch (UUIDExistsException | RepositoryException | CORChainException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationException(e.getMessage(), e);
		}
    }

    // Only collisions marked as GUID references can be settled by MOVE or OVERWRITE; a null option
    // never matches.
    public boolean isGuidConflictResolution(String option, UUIDExistsException e) {
        if (e.isRefAGuid && ((option != null) && UUID_CONFLICT_OPS.contains(option)))
            return true;
        return false;
    }

    // KEEPBOTH is enough on its own, but OVERWRITE also needs OVERWRITENOVERSION or
    // OVERWRITEVERSION, e.g. OVERWRITE with no sub-option leaves the collision for the 409 reply.
    public Boolean isNameConflictResolution(String option, String subop, UUIDExistsException e) {
        if (option != null && NAME_CONFLICT_OPS.contains(option)) {
            if (option.equals(OVERWRITE_OP)) {
                if (OVERWRITE_CONFLICT_SUBOPS.contains(subop))
                    return true;
                return false;
            }
            return true;
        }
        return false;
    }

    // MOVE relocates the existing file that holds the UUID into the target folder under a free
    // name and then writes the upload there; a collision marked not movable falls back to
    // overwriting the existing file where it is. OVERWRITE writes over the existing file at its
    // own path.
    public void resolveGuidConflict(String option, UUIDExistsException e, InputStream inputStream, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, String folder, Boolean createVersionOfUploadedFile) throws ApplicationException, RepositoryException, InterruptedException  {
		try {
        switch (option)
        {
            case MOVE_OP:
                if (!e.isMovable) {
                    log.info("Error: The file {} cannot be moved to the same folder as the current folder {} ", e.otherpath, folder);
                	overwrite(e.otherpath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
                    return;
                }
                log.debug("performing move for {}", e.otherpath);
                // The mixin goes onto the node before it is moved, so later revision steps can
                // version it.
                new ImportServletUtils().addVersionableMixin(session.getNode(e.otherpath), session);
                String uniquename = FilenameUtils.getName(e.otherpath);
                // The new name starts from the existing file's name and is adjusted against the
                // target folder's children by getUniqueNodeNameWithExtension.
                uniquename = com.adobe.fmdita.common.NodeUtils.getUniqueNodeNameWithExtension(session.getNode(folder), uniquename);
                String new_path = folder + "/" + uniquename;
                move(new_path, e.otherpath, factory, session, createRev, resolver, inputStream, createVersionOfUploadedFile);
                return;
            case OVERWRITE_OP:
                log.debug("performing overwrite for {}", e.otherpath);
                overwrite(e.otherpath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
                return;
            default:
                log.warn("option received as input {} as not supported for conflict guid", option);
                return;
        }
		} 
         catch (RepositoryException e1) {
			throw e1;
		} catch(InterruptedException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    // OVERWRITE replaces the clashing file, making a revision first for OVERWRITEVERSION; KEEPBOTH
    // hands off to keepBothForNameConflict, whose returned queue replaces the caller's list.
    public List<FileImportItem> resolveNameConflict(String option, String overwriteSuboption, UUIDExistsException e, InputStream inputStream, ResourceFactory factory, Session session, ResourceResolver resolver, String folder, String mimeType, List<FileImportItem> createFiles, Boolean createVersionOfUploadedFile) throws RepositoryException, ApplicationException {
		try {
        switch (option)
        {
            
            case OVERWRITE_OP:
                log.debug("performing overwrite for {}", e.otherpath);
                overwrite(e.otherpath, inputStream, factory, session, resolver, overwriteSuboption, createVersionOfUploadedFile);

                return createFiles;
                
            case KEEPBOTH_OP:
                log.debug("performing keep both for {}", e.otherpath);
				createFiles = ImportServletUtils.getInstance().keepBothForNameConflict(e.otherpath, session, folder,resolver, inputStream, mimeType, createFiles);
                return createFiles;
            default:
                log.warn("option received as input {} as not supported for conflict name", option);
                return createFiles;
        }
		} catch(RepositoryException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ApplicationException(ex.getMessage(), ex);
		}
		
    }

    // When the destination exists, the upload overwrites it without a revision, and on failure the
    // existing file is moved to that path before an error is thrown. Otherwise the file is moved
    // first, and after a 100 ms pause the upload is written over it, with a revision if asked.
    public static void move(String destPath, String path, ResourceFactory factory, Session session , boolean createRev, ResourceResolver resolver, InputStream inputStream, Boolean createVersionOfUploadedFile) throws ApplicationException, RepositoryException, InterruptedException {
		try{
        if (session.nodeExists(destPath)) {
            //check if overwrite is possible 

            try {
                overwrite(destPath, inputStream, factory, session, false, resolver, createVersionOfUploadedFile);
            } catch (Exception ex) {
				if (session.nodeExists(destPath)) { 
                move(destPath, path, session);
				}
                throw new ApplicationException("Failed to overwrite hence moving", ex);
            }
        } else {
            move(destPath, path, session);
            Thread.sleep(100);
            overwrite(destPath, inputStream, factory, session, createRev, resolver, createVersionOfUploadedFile);
		}
	} catch ( RepositoryException ex ) {
		throw ex;
	} 
	catch (InterruptedException ex) {
		throw ex;
	}
		catch ( Exception ex ) {
			throw new ApplicationException( ex.getMessage(), ex );
		}
		
	}

    // Workspace move, which under JCR takes effect in the workspace directly, with no session save
    // needed.
    public static  void move(String destPath, String path, Session session) throws RepositoryException, ApplicationException {
		try {
        session.getWorkspace().move(path, destPath);
		} catch (RepositoryException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ApplicationException(ex.getMessage(), ex);
		}
	}
	
	// Only the exact "401" text survives as the reason; any other message, including null, is
	// stored as "417", e.g. a repository error text becomes "417".
	public static void addToErrorneousList(String path, String message) {
		if (FILE_CHECKEDOUT_CODE.equalsIgnoreCase(message)){
				erroroneousFiles.add(new FileImportItemError(path, message));
			} else {
				erroroneousFiles.add(new FileImportItemError(path, GENERIC_ERROR_CODE));
				}
	}

    // A file that reports as locked while the setting forbids overwriting checked-out files is
    // recorded as 401 and left as it is. overwriteSuboption must not be null; callers reach here
    // only after isNameConflictResolution accepted it.
    public static  void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session, ResourceResolver resolver, String overwriteSuboption, Boolean createVersionOfUploadedFile) throws ApplicationException, RepositoryException {
		try {
            if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true)
			&& !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()){
				log.info("File is checked out and cannot be overwritten");
				addToErrorneousList(path,FILE_CHECKEDOUT_CODE);
				return;
			}
			
			boolean isCheckedIn = ImportServletUtils.getInstance().isCurrentFileLocked(path, session, false);

            // The revision captures the content before the upload replaces it; after the write,
            // createVersionOfUploadedFile asks addOverwriteCmd to handle the new content.
            if (overwriteSuboption.equals(OVERWRITE_VERSION)) {
				log.debug("create version of orifinal file {}", path);
                ImportServletUtils.getInstance().createRevision(path, null, null, resolver, factory, session);
            }
            
            log.debug("overwrite file {}", path)	;
            overwrite(path, inputStream, factory, session);

            if (createVersionOfUploadedFile) {
                log.debug("create version of overwrtiten file {}", path);
                ImportServletUtils.getInstance().addOverwriteCmd(path, session);
            }
		} catch (RepositoryException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ApplicationException(ex.getMessage(), ex);

	}
    }

    // Same locking rule as the sub-option variant, but the caller's boolean decides whether a
    // revision of the current content is made before writing.
    public static  void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, Boolean createVersionOfUploadedFile) throws ApplicationException, RepositoryException {
		try {
            if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true)
            && !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()){
				log.info("File is checked out and cannot be overwritten");
				addToErrorneousList(path,FILE_CHECKEDOUT_CODE);
				return;
			}
			
			boolean isCheckedIn = ImportServletUtils.getInstance().isCurrentFileLocked(path, session, false);

            if (createRev) {
				ImportServletUtils.getInstance().createRevision(path, null, null, resolver, factory, session);
			}
			
			overwrite(path, inputStream, factory, session);
			
			if (createVersionOfUploadedFile) {
				log.debug("create version of overwrtiten file {}", path);
				ImportServletUtils.getInstance().addOverwriteCmd(path, session);
			}
	} catch ( RepositoryException ex ) {
		throw ex;
	}
	catch (Exception ex) {
			throw new ApplicationException( ex.getMessage(), ex);
		}
    }

    // DITA files are written through the JcrResource reached from a reference to the path, and are
    // skipped when none resolves; other files have their binary replaced through
    // JcrInputStreamWriter, then the session is saved.
    public static void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session) throws ApplicationException {
		try {
			String name = FilenameUtils.getName(path);
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(name))) {
				JcrResource resource = ReferenceFactory.getInstance().getReference(null, path).accept(factory);
				if (resource != null)
					resource.writeStreamToResource(inputStream);
			} else {
				InputStreamWriter writer = new JcrInputStreamWriter(session.getNode(path));
				writer.write(inputStream);
				writer.commit();
				session.save();
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to overwrite file", e);
	}
    }

    // Outside UUID mode the asset is only written. In UUID mode, under the shared lock, the
    // session is refreshed, the path checked for a UUID collision, the asset written and a
    // two-step chain of UUID generation then save run.
    public static void createForTemplates(String path, InputStream is, String mimeType, ResourceResolver resolver, AssetManagerFacade assetMgr) throws UUIDExistsException, RepositoryException, CORChainException, ApplicationException {
		try {
			if (!Environment.isUUID()) {
				assetMgr.createAsset(path, is, mimeType, true);
				return;
			}
			
			synchronized (mutex) {
				Session session = resolver.adaptTo(Session.class);
				// refresh(true) brings in changes saved by other sessions while keeping this
				// session's pending ones, so the collision lookup sees current data.
				session.refresh(true);
				isValidForCreation(path, session);
				
				assetMgr.createAsset(path, is, mimeType, true);
				
				try {

					COR<CORPostProcessPOJO> start = new CORUuidGeneration();

					start.setNextCOR(new CORSave());

					CORChain chain = new CORChain(new CORPostProcessPOJO(0, path, null, resolver.adaptTo(Session.class), resolver, null), start);

					chain.execute();

				} catch (Exception e) {
					log.warn("Error in import while post process");
					throw new CORChainException("Error in import while post process", e);
				}

			}
		} catch (  RepositoryException | UUIDExistsException | CORChainException ex ) {
			throw ex;
		} catch (Exception ex) {
			throw new ApplicationException( ex.getMessage(), ex);
		}
		
    }

    // Writes the asset, and in UUID mode first validates it and afterwards runs the
    // post-processing chain that fits the file type. Failures of the asset write outside UUID
    // mode, and of the chain, are wrapped as CORChainException.
    public static void create(ImportServletDto importServeletDto) throws UUIDExistsException, RepositoryException, CORChainException, ApplicationException {
		try {
			AssetManagerFacade assetManagerFacade = new AssetManagerFacade(importServeletDto.getResolver());
			if (!Environment.isUUID()) {
				try {
					assetManagerFacade.createAsset(importServeletDto.getPath(), importServeletDto.getInputStream(), importServeletDto.getMimeType(), true );
				} catch (Exception ex) {
					log.warn("Error: in import while post process");
					throw new CORChainException("Error in import while post process", ex);
				}
				return; 
			}

			// The refresh, collision checks, asset write and chain run as one unit per file under
			// the shared lock.
			synchronized(mutex) {
				Session session = importServeletDto.getResolver().adaptTo(Session.class);
				session.refresh(true);
				
				isValidForCreation(importServeletDto.getPath(),session);
				
				// A supplied UUID is checked as well, by building a reference from the UUID's
				// string instead of the path.
				if (importServeletDto.getUuid() != null) {
					isValidForCreation(importServeletDto.getUuid().getString(),session);
				}

				// With ignoreIfPresent, an existing node that already has a UUID and whose
				// post-processing reports as in sync is left untouched and no chain runs.
				if(importServeletDto.isIgnoreIfPresent() && 	session.nodeExists(importServeletDto.getPath())) {
					Node node = session.getNode(importServeletDto.getPath());
					if(UuidUtils.getUUIDFromNode(node) != null && UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
						return;
					}
				}
					
					
				assetManagerFacade.createAsset(importServeletDto.getPath(), importServeletDto.getInputStream(), importServeletDto.getMimeType(), true );
				
				try { 
					// Every chain starts with CORFilterIgnoredPaths, and each branch appends its
					// steps to it in the order they run.
					COR<CORPostProcessPOJO> start = new CORFilterIgnoredPaths();

					// DITA files get the full chain: UUID, save, doc state, parsing, doc id, peer
					// links, metadata, reference cache, serialisation, output presets, search
					// serialisation and smart suggestions, with saves between stages.
					if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(importServeletDto.getPath()))) {
						
						if(importServeletDto.isUpdateDocId()) {
							com.adobe.fmdita.common.NodeUtils.enableDocIdUpdate(importServeletDto.getPath(), session, true);
						}
						start.setNextCOR(new CORUuidGeneration()).setNextCOR(new CORSave()).setNextCOR(new CORDocstate())
								.setNextCOR(new CORParsing()).setNextCOR(new CORDocIdModifier()).setNextCOR(new CorPeerLinkUpdater()).setNextCOR(new CORDitaMetadata())
								.setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerialization()).setNextCOR(new CORSave()).setNextCOR(new CORAddOutputPresets())
								.setNextCOR(new CORSerializeSearch()).setNextCOR(new CORSave()).setNextCOR(new CORSmartSuggestions());
					} else if (importServeletDto.isAddTitle() && FileUtils.isVelocityFile(importServeletDto.getPath())) {
						// Velocity templates that carry a title add title update and unique id
						// steps; all other files get only UUID generation, doc state and saves.
						start.setNextCOR(new CORUuidGeneration()).setNextCOR(new CORSave()).setNextCOR(new CORDocstate())
								.setNextCOR(new CORUpdateTitle()).setNextCOR(new CORAddUniqueId()).setNextCOR(new CORSave());
					} else {
						start.setNextCOR(new CORUuidGeneration()).setNextCOR(new CORSave()).setNextCOR(new CORDocstate())
							.setNextCOR(new CORSave());
					}
					// Processing context for the chain: the path, the optional UUID, the session
					// and the resolver, plus the title for template files.
					CORPostProcessPOJO corPostProcessPOJO = new CORPostProcessPOJO(0, importServeletDto.getPath(), importServeletDto.getUuid(), importServeletDto.getResolver().adaptTo(Session.class), importServeletDto.getResolver(), null);
					
					if (importServeletDto.isAddTitle()) {
						corPostProcessPOJO.setTitle(importServeletDto.getTitle());
					}
					
					CORChain chain = new CORChain(corPostProcessPOJO, start);

					chain.execute();		

				} catch(Exception e) {
					log.warn("Error: in import while post process");
					throw new CORChainException("Error in import while post process", e);
				}
				
			}
		} catch(  RepositoryException | UUIDExistsException | CORChainException ex ) {
			throw ex;
		}
		catch (Exception ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
		
	}

	// Checks only when the path resolves to a UuidReference: looks up every node carrying that
	// UUID and throws for the first node at a different path that has a UUID, marked movable and a
	// GUID reference. A match at the same path, or nodes without a UUID, pass.
	public static void isValidForCreation(String path, Session session) throws UUIDExistsException, RepositoryException, ApplicationException{
		try {
			com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
			if(ref instanceof UuidReference) {
				String uuid = ref.getResourcePath();
				List<Node> nodes = UuidUtils.lookupByUUID(uuid, session.getWorkspace().getQueryManager());
				for(Node n : nodes) {
					// a match at another path that carries a UUID is a collision
					if(!n.getPath().equals(path) && !ImportServletUtils.getInstance().isNodeWithNoUuid(n)) {
						log.debug("Received a UUID collision for path {} with path {} and filename {}", path, n.getPath(), uuid);
						throw new UUIDExistsException(path, n.getPath(), uuid, true, true );
					}
				}
			}
		} catch (RepositoryException ex) {
			throw ex;
		}
		catch (UUIDExistsException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ApplicationException(ex.getMessage(), ex);
		}
		
	}

	// Same check, but the reference is built from the uuid argument and the lookup uses that value
	// directly; a uuid that does not form a UuidReference is never checked.
	public static void isValidForCreation(String path, String uuid, Session session) throws UUIDExistsException, RepositoryException {
		com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, uuid);
		if(ref instanceof UuidReference) {
			List<Node> nodes = UuidUtils.lookupByUUID(uuid, session.getWorkspace().getQueryManager());
			for(Node n : nodes) {
				// a match at another path that carries a UUID is a collision
				if(!n.getPath().equals(path) && !ImportServletUtils.getInstance().isNodeWithNoUuid(n)) {
					log.debug("Received a UUID collision for path {} with path {} and filename {}", path, n.getPath(), uuid);
					throw new UUIDExistsException(path, n.getPath(), uuid, true, true );
				}
			}
		}
	} 

	/*
	 * Determine the paths of existing binaries identical to the given one, other than the path itself
	 */
	public List<String> detectDuplicateAssets(String path, InputStream is, Session session) throws IOException {
		// The stream is read to its end to compute the SHA-1 hex, so it cannot be read again
		// afterwards.
		String sha1 = null;
		sha1 = DigestUtils.shaHex(is);
		List<String> duplicateAssets = detectDuplicateService.duplicateDetect(session, sha1);
		// Removes only the first entry equal to the upload's own path, e.g. [/f/a.png, /g/a.png]
		// for /f/a.png leaves [/g/a.png].
		for (int i = 0; i < duplicateAssets.size(); i++) {
			if (duplicateAssets.get(i).equals(path)) {
				duplicateAssets.remove(i);
				break;
			}
		}
		
		// The remaining paths are copied into a new list, which is empty when there are none.
		List<String> allDuplicateAssets = new ArrayList<>();
		if (duplicateAssets == null || duplicateAssets.isEmpty()) { 
			return allDuplicateAssets;
		}
		
		for (String duplicateAsset : duplicateAssets) {
			allDuplicateAssets.add(duplicateAsset);
		}
		return allDuplicateAssets;
	}

	// Bind and unbind pairs for the referenced services; an unbind clears a field only while it
	// still holds the departing service, so a newer binding stays in place.
	protected void bindMimeTypeService(MimeTypeService mimeTypeService) { 
		this.mimeTypeService = mimeTypeService; 
	} 
	
	protected void unbindMimeTypeService(MimeTypeService service) { 
		if (mimeTypeService == service)  mimeTypeService = null; 
	}
	
	protected void bindConfigManager(ConfigManagerUtil configManager) { 
		this.configManager = configManager; 
	} 
	
	protected void unbindConfigManager(ConfigManagerUtil util) { 
		if (configManager == util)  configManager = null; 
	} 

	protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
		this.sanitizeNodeName = sanitizeNodeName;
	}

	protected void unbindSanitizeNodeName(SanitizeNodeName name) {
		if (sanitizeNodeName == name )
			sanitizeNodeName = null;
	} 
	protected void bindDetectDuplicateService(DetectDuplicateService detectDuplicateService) {
		this.detectDuplicateService = detectDuplicateService;
	} 

	protected void unbindDetectDuplicateService(DetectDuplicateService service) {
		if (detectDuplicateService == service) detectDuplicateService = null;
	}
}
