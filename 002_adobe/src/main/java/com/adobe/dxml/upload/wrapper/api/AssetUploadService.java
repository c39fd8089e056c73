/*
 * Stores an uploaded file at its folder-plus-name path by overwriting, moving or creating.
 * uploadFile picks the MIME type and checks the base name before it branches. An existing node is
 * overwritten unless it is locked; otherwise isGuidConflict asks ImportServlet whether the same
 * file exists under another path. A conflicting file is either moved to the requested path with
 * the new content or overwritten where it is, and with no conflict a new node is created.
 * getDataStream supplies the content in each branch, and the repository helpers rethrow any
 * failure as RepositoryException.
 */
package com.adobe.dxml.upload.wrapper.api;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.dxml.upload.wrapper.api.dto.AssetMoveDto;
import com.adobe.dxml.upload.wrapper.api.dto.AssetUploadDto;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.UUIDExistsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.mime.MimeTypeService;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(value = AssetUploadService.class)
@Properties({ @Property(name = Constants.SERVICE_DESCRIPTION, value = "Uploads an asset to AEM. If an asset is already present then reuploads it"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class AssetUploadService {
	// This overwrite mode is passed to ImportServlet.overwrite by overwriteExistingFile for every
	// overwrite this service does.
	public  static final String OVERWRITE_DEFAULT_OPTION = "OVERWRITENOVERSION";
	public static final boolean MOVE_DEFAULT_VERSION = false;
	private static final Logger LOG = LoggerFactory.getLogger(AssetUploadService.class);

	// Looks up a MIME type from the uploaded file name; for DITA extensions uploadFile replaces
	// that result.
	@Reference
	MimeTypeService mimeTypeService;

	// Supplies the uuid.duplicate.move.old setting that moveFileToNewLocation reads.
	@Reference
	ConfigManagerUtil configManager;
	
	@Reference
	private SanitizeNodeName sanitizeNodeName;

	public String uploadFile(AssetUploadDto assetUploadDto, ResourceResolver resolver)
			throws IllegalAccessException, IOException, RepositoryException, DxmlInvalidResourceException {
		LOG.debug("starting to upload file {}", assetUploadDto.getPath());

		// declaring required objects
		Session session = resolver.adaptTo(Session.class);
		ResourceFactory factory = ResourceFactory.getInstance(session);
		// finding the mime type
		String mimeType = mimeTypeService.getMimeType(assetUploadDto.getFileName());
		String fileName = FilenameUtils.getBaseName(assetUploadDto.getFileName());
		if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetUploadDto.getFileName()))) {

			// For DITA files the MIME type comes from NodeUtils for the target path instead of
			// from the name-based lookup.
			mimeType = NodeUtils.getMimeType(session, assetUploadDto.getPath());
		}
		
		// The check runs on the base name only, so for topic.dita it checks topic.
		if(!ImportServletUtils.getInstance().isValidNodeNameForImport(fileName)) {
			throw new DxmlInvalidResourceException(assetUploadDto.getFileName() +" contains illegal characters");
		}
		LOG.debug("using mime type of the file {}", mimeType);
		// checking whether the path exists or not
		if (session.nodeExists(assetUploadDto.getPath())) {
			// if the path exists we need to overwrite it
			LOG.info("File {} exists moving to overwrite path", assetUploadDto.getPath());
			LOG.debug("fetching resource for the path {} ", assetUploadDto.getPath());
			// Both the name check and this lock check run before getDataStream, so a rejected
			// upload never opens the content stream.
			if (isCurrentFileLocked(assetUploadDto.getPath(), session)) {
				throw new IllegalAccessException(" Current file is lockedand cannot be overwritten");
			}
			LOG.debug("overwriting the file with path {} ", assetUploadDto.getPath());
			overwriteExistingFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), factory, session, resolver);
			return assetUploadDto.getPath();

		} else {
			LOG.info("File {} does not exist moving to check if it is guid conflict ", assetUploadDto.getPath());
			// This branch runs only when nothing exists at the requested path; a conflict means
			// the same file was found at another path.
			AssetMoveDto assetMoveDto = isGuidConflict(assetUploadDto.getPath(), session);
			if (assetMoveDto.isConflict()) {
				if (assetMoveDto.isShouldMove()) {
					LOG.info("File {} should be moved to {} ", assetMoveDto.getNewPath(),
							assetMoveDto.getOriginalPath());
					// As the log line above shows, getOriginalPath goes into the destPath
					// parameter and getNewPath into path, so the other file is moved to the
					// requested location with the uploaded content. createRev is fixed at false,
					// while versioning follows the import config.
					moveFile(assetMoveDto.getOriginalPath(), assetMoveDto.getNewPath(), factory, session, false,
							resolver, getDataStream(assetUploadDto),ImportServletUtils.getInstance().getValueOfCreateVersionConfig());
					return assetMoveDto.getOriginalPath();
				} else {
					LOG.info("File {} should be overwritten  at {} ", assetMoveDto.getOriginalPath(),
							assetMoveDto.getNewPath());
					// The DTO path is replaced, so the other location is the one that is
					// overwritten and the one returned to the caller.
					assetUploadDto.setPath(assetMoveDto.getNewPath());
					overwriteExistingFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), factory, session, resolver);
					return assetUploadDto.getPath();
				}
			} else {
				LOG.info("File {} should be created fresh", assetUploadDto.getPath());
				// mimeType is passed to the repository only on this branch.
				createNewFile(assetUploadDto.getPath(), getDataStream(assetUploadDto), mimeType, resolver);
				return assetUploadDto.getPath();
			}
		}

	}

	// Prefers the inline fileData parameter over the file part when both are present. The inline
	// value is read as a UTF-8 string and turned back into a UTF-8 byte stream; the servlet
	// rejects requests that carry neither.
	public InputStream getDataStream(AssetUploadDto assetUploadDto) throws IOException {
		if (assetUploadDto.getDataParam() != null) {
			LOG.debug("using data field from the request");
			String data = assetUploadDto.getDataParam().getString(StandardCharsets.UTF_8.toString());
			return IOUtils.toInputStream(data, StandardCharsets.UTF_8.toString());
		} else {
			LOG.debug("using file from the input");
			return assetUploadDto.getFile().getInputStream();
		}
	}

	public boolean isCurrentFileLocked(String path, Session session) {
		// locked only when the file is locked and checked-out files may not be
		// overwritten
		if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true) && !ImportServletUtils.getInstance().canCheckedFileBeOverwritten()) {
			return true;
		}
		return false;

	}

	public boolean moveFileToNewLocation() {
		// Reads uuid.duplicate.move.old and falls back to true when the config gives no value, so
		// movable conflicts are moved unless the setting turns that off.
		return PropertiesUtil.toBoolean(configManager.getConfig("uuid.duplicate.move.old"), true);
	}

	public void overwriteExistingFile(String path, InputStream inputStream, ResourceFactory factory, Session session,
			ResourceResolver resolver) throws RepositoryException {
		// Any failure, checked or unchecked, is rethrown as RepositoryException with the cause
		// attached, and the servlet reports it as 400.
		try {
			ImportServlet.overwrite(path, inputStream, factory, session, resolver,
					OVERWRITE_DEFAULT_OPTION,ImportServletUtils.getInstance().getValueOfCreateVersionConfig() );
		} catch (Exception e) {
			LOG.warn("unable to overwrite existing file");
			throw new RepositoryException(e);
		}

	}

	public void createNewFile(String path, InputStream inputStream, String mimeType, ResourceResolver resolver) throws RepositoryException {
		try {
			ImportServletDto importServeletDto = new ImportServletDto().setPath(path).setUuid(null)
					.setInputStream(inputStream).setMimeType(mimeType).setResolver(resolver).setIgnoreIfPresent(false);
			ImportServlet.create(importServeletDto );
		} catch (Exception e) {
			LOG.warn(" unable to create existing file ");
			throw new RepositoryException(e);
		}
	}

	public void moveFile(String destPath, String path, ResourceFactory factory, Session session, boolean createRev, ResourceResolver resolver, InputStream inputStream, Boolean createVersionOfUploadedFile)
			throws RepositoryException {
		try {
			// Failures are wrapped the same way as in overwriteExistingFile.
			ImportServlet.move(destPath, path, factory, session, createRev, resolver, inputStream, createVersionOfUploadedFile);
		} catch (Exception e) {
			LOG.warn(" unable to create existing file ");
			throw new RepositoryException(e);
		}
	}

	public AssetMoveDto isGuidConflict(String path, Session session) {
		
		// With UUID mode off, the conflict check is skipped and the upload always takes the create
		// branch.
		if (Environment.isUUID()) {
		LOG.debug("Checking if a similar file exists {} ", path);
			try {
				// A conflict is signalled by UUIDExistsException rather than by a return value;
				// the exception carries the other path and whether that file may be moved.
				ImportServlet.isValidForCreation(path, session);
			} catch (UUIDExistsException e) {
				// The move flag is true only when the exception marks the file as movable and
				// moveFileToNewLocation allows it; the last argument marks that a conflict was
				// found.
				return new AssetMoveDto(path, e.otherpath, e.isMovable && moveFileToNewLocation(), true);
			} catch (Exception e) {
				// Any other error is logged and treated as no conflict, so the upload falls
				// through to creating a new file.
				LOG.warn("Error in checking conflicts {}", e.getMessage());
				LOG.debug("Error in checking conflicts ", e);
			}

			return new AssetMoveDto(path, "", false, false);
		}
		return new AssetMoveDto(path, "", false, false);
	}


	// Each reference has a bind and unbind pair, and each unbind clears its field only if the
	// field still holds the instance being removed.
	protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
		this.mimeTypeService = mimeTypeService;
	}

	protected void unbindMimeTypeService(MimeTypeService service) {
		if (this.mimeTypeService == service) {
			this.mimeTypeService = null;
		}
	}
	
	protected void bindConfigManager(ConfigManagerUtil configManager) {
        this.configManager = configManager;
    }

    protected void unbindConfigManager(ConfigManagerUtil util) {
        if (this.configManager == util) {
            this.configManager = null;
        }
    }
    
    protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(SanitizeNodeName name) {
        if (this.sanitizeNodeName == name) {
            this.sanitizeNodeName = null;
        }
    }
}
