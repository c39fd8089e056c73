/*
 * Imports uploaded files into a repository folder over POST: each multipart file part is written
 * to folder/name, overwriting a node already sitting there or creating a new asset otherwise. In
 * UUID mode, creation runs under a static lock. It first rejects a name whose UUID is already held
 * by a node elsewhere, then creates the asset and runs a chain of post-processing steps. Such UUID
 * conflicts are settled by the "resolution" parameter (OVERWRITE or MOVE); without that parameter
 * they are reported back as a 409 JSON list.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.dam.api.AssetManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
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

/**
 * The class used for bulk import of files into DITA Engine
 *
 */
@SlingServlet(paths = "/bin/fmdita/import", metatype = false)
public class ImportServlet extends SlingAllMethodsServlet {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * The lock is static, so it covers every create call made through this class, not just one
	 * servlet instance.
	 */
	public static final Object mutex = new Object();  

	@Reference
	MimeTypeService mimeTypeService;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServerException, IOException {

		ResourceResolver resolver = request.getResourceResolver();
		Session session = resolver.adaptTo(Session.class);

		String folder = request.getParameter("folder");
		String option = request.getParameter("resolution");

		try {

			List<UUIDExistsException> conflicts = new ArrayList<UUIDExistsException>();

			ResourceFactory factory = ResourceFactory.getInstance(session);
			@SuppressWarnings("unchecked")
			Map<String, RequestParameter[]> params = request.getRequestParameterMap();
			for (Map.Entry<String, RequestParameter[]> pairs : params.entrySet()) {
				RequestParameter[] pArr = pairs.getValue();
				// Only the first value of each parameter is read; further files sent under the
				// same parameter name are ignored.
				RequestParameter param0 = pArr[0];
				boolean formField = param0.isFormField();

				if (!formField) { // if it is not a form field, then assume it is
									// a file
					String name = param0.getName();

					// Example: folder /f with name ../x.dita gives /f/../x.dita, which normalizes
					// to /x.dita and is skipped below.
					String path = folder + "/" + name;
					if (!isInsideFolder(folder, path)) {
						log.warn("Skipping file {} as it does not resolve inside folder {}", name, folder);
						continue;
					}
					InputStream inputStream = param0.getInputStream();
					String mimeType = mimeTypeService.getMimeType(name);
					// DITA extensions get application/xml whatever the mime service maps them to.
					if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(name))) {
						mimeType = "application/xml";
					}
					com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
					try {
						
						Node node = ref.getNode(session);
						// An existing node counts as the target only if it sits directly in
						// folder; otherwise create runs, which may raise UUIDExistsException.
						if(node != null && node.getParent().getPath().equals(folder)) {
							overwrite(node.getPath(), inputStream,factory,session);
						}else {
							create(path, inputStream, mimeType,factory, resolver);
						}
				
					} catch (UUIDExistsException e) {
						if (option != null) {
							// A resolution value other than OVERWRITE or MOVE matches no case, so
							// the conflicting file is neither written nor reported.
							switch (option) {
							case "OVERWRITE":
								// Writes the upload over the node that already holds the UUID, at
								// that node's current location.
								overwrite(e.otherpath, inputStream, factory, session);
								break;
							case "MOVE":
								// Moves the existing node into folder under a name not yet taken
								// there, then writes the upload over it. If that write fails, the
								// node is moved back when it still exists and the error is
								// rethrown.
								String uniquename = FilenameUtils.getName(e.otherpath);
								uniquename = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(folder), uniquename);
								String new_path = folder + "/" + uniquename;
								session.getWorkspace().move(e.otherpath, new_path);
								try {
									overwrite(new_path, inputStream, factory, session);
								} catch (Exception ex) {
									if (session.nodeExists(new_path)) {
										session.getWorkspace().move(new_path, e.otherpath);
									}
									throw new Exception(ex);
								}
								break;
							}
						} else {
							conflicts.add(e);
						}
					} catch(Exception e) {
						log.error("Error in importservlet",e);
						// Rethrowing ends the whole loop; files imported earlier in this request
						// stay in place and the outer handler answers 500.
						throw e;
					}

				}
			}

			// Conflicts are reported only after every other file part has been processed.
			if (conflicts.size() != 0) {
				Gson gson = new Gson();
				response.setStatus(HttpServletResponse.SC_CONFLICT);
				response.setContentType("application/json;charset=utf-8");
				JSONArray arr = new JSONArray();
				for (UUIDExistsException e : conflicts) {
					JSONObject obj = new JSONObject();
					obj.put("name", FilenameUtils.getName(e.path));
					obj.put("otherpath", e.otherpath);
					obj.put("uuid", e.uuid);
					arr.put(obj);
				}
				response.getWriter().println(arr.toString());
				response.getWriter().flush();

			} else {
				response.setStatus(HttpServletResponse.SC_OK);
			}

		} catch (Exception e) {
			// The exception message is written as the response body.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(e.getMessage());
			log.error("Error in importservlet",e);
		}

	}

	/**
	 * DITA files are written through the JcrResource obtained by letting the factory visit their
	 * reference, and nothing is written if none results. Other files are streamed into the node at
	 * path, which must already exist.
	 */
	public static void overwrite(String path, InputStream inputStream, ResourceFactory factory, Session session)
			throws Exception {
		String name = FilenameUtils.getName(path);
		if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(name))) {
			JcrResource resource = ReferenceFactory.getInstance().getReference(null, path).accept(factory);
			if (resource != null) {
				resource.writeStreamToResource(inputStream);
			}
		}else {
			new JcrInputStreamWriter(session.getNode(path)).write( inputStream);
			
		}
	}

	/**
	 * Shorthand for creating with no preset UUID reference and without skipping present nodes.
	 */
	public static void create(String path, InputStream is, String mimeType,ResourceFactory factory, ResourceResolver resolver)
			throws RepositoryException, UUIDExistsException, Exception {
		create(path,null,is,mimeType,factory,resolver,false);
	}
	
	public static void create(String path, com.adobe.fmdita.uuid.Reference uuid, InputStream is, String mimeType,ResourceFactory factory, ResourceResolver resolver,boolean ignoreIfPresent)
			throws RepositoryException, UUIDExistsException, Exception {
		
		// Outside UUID mode the asset is created directly, with no lock, conflict check or
		// post-processing.
		if (!Environment.isUUID()) {
			AssetManager assetMgr = resolver.adaptTo(AssetManager.class);
			assetMgr.createAsset(path, is, mimeType, true);

		} else {
			
			// Only one creation and post-processing chain runs at a time
				synchronized(mutex) {
				
				Session session = resolver.adaptTo(Session.class);
				// Refreshing while keeping pending changes lets this session see what other
				// sessions have saved, so the UUID lookup below reflects them.
				session.refresh(true);
				AssetManager assetMgr = resolver.adaptTo(AssetManager.class);
				
				
				// Throws before anything is written when the name's UUID already belongs to a node
				// at another path.
				isValidForCreation(path, is,session);
				
				// With ignoreIfPresent, a node that exists, has a UUID and is in sync is left
				// untouched, and no chain runs.
				if(ignoreIfPresent) {
					if(session.nodeExists(path)) {
						Node node = session.getNode(path);
						if(UuidUtils.getUUIDFromNode(node) != null && UuidUtils.checkIfPostProcessInSync(node)) {
							return;
						}
					}
				}

				assetMgr.createAsset(path, is, mimeType, true);
				
				COR<CORPostProcessPOJO> start = new CORUuidGeneration();
				
				// DITA files get the full sequence of steps, with CORSave placed after UUID
				// generation, after the asset update and at the end. Other files run only
				// CORUuidGeneration, CORDocstate and two CORSave steps.
				if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
					start
					.setNextCOR(new CORSave())
					.setNextCOR(new CORDocstate())
					.setNextCOR(new CORParsing())
					.setNextCOR(new CORDitaMetadata())
					.setNextCOR(new CORReferenceCache())
					.setNextCOR(new CORSerialization())
					.setNextCOR(new CORDamUpdateAsset())
					.setNextCOR(new CORSave())
					.setNextCOR(new CORAddOutputPresets())
					.setNextCOR(new CORSerializeSearch())	
					.setNextCOR(new CORVersionCreation())
					.setNextCOR(new CORSave());
				}else {
					start	    	
				    	.setNextCOR(new CORSave())
				    	.setNextCOR(new CORDocstate())	
				    	.setNextCOR(new CORSave());
				}
		    	
		    	// The chain runs inside the lock, so a second create waits until this one's
		    	// post-processing has finished.
		    	CORChain chain = new CORChain(
		    			new CORPostProcessPOJO(0,path,uuid,resolver.adaptTo(Session.class),resolver,null),
		    			start);
		    	chain.execute();
			}
		}
	}
	
	public static void isValidForCreation(String path, InputStream stream, Session session) throws UUIDExistsException, RepositoryException {

		
		// The base name drops the extension before matching UuidReference.UUID_PREFIX; a node
		// found at the same path is not a conflict.
		String filename = FilenameUtils.getBaseName(path);
		if (filename.startsWith(UuidReference.UUID_PREFIX)) {
			List<Node> nodes = UuidUtils.lookupByUUID(filename, session.getWorkspace().getQueryManager());
			for (Node n : nodes) {
				if (!n.getPath().equals(path)) {
					throw new UUIDExistsException(path, n.getPath(),filename);
				}
			}
		}
		

	}

	private static boolean isInsideFolder(String folder, String path) {
		String base = FilenameUtils.normalizeNoEndSeparator(folder, true);
		String target = FilenameUtils.normalizeNoEndSeparator(path, true);
		// normalizeNoEndSeparator gives null when ".." climbs above the root, as in /../x, and
		// such paths are rejected.
		if (base == null || target == null) {
			return false;
		}
		String prefix = base.endsWith("/") ? base : base + "/";
		// The length check rejects a path equal to the folder itself: an empty name gives folder/,
		// which normalizes back to folder.
		return target.startsWith(prefix) && target.length() > prefix.length();
	}

	protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
		this.mimeTypeService = mimeTypeService;
	}

	/**
	 * Clears the field only if the departing service is the one currently held.
	 */
	protected void unbindMimeTypeService(MimeTypeService service) {
		if (this.mimeTypeService == service) {
			this.mimeTypeService = null;
		}
	}
}
