/*
 * Sorts each file name proposed for upload into a folder as either conflicting or free, and
 * collects the results in one FileImportDetailsDto. For each name, findConflicts first handles an
 * existing node at the target path that has no UUID while UUID mode is on. It adds the versionable
 * mixin and reruns the import through triggerPostProcessing. It then resolves a Reference for the
 * path. A UuidReference is matched against nodes found by queryNodesWithFmUuidProperty, and only
 * when none match is the path itself checked for a name clash. The caller's resolver supplies the
 * one session used by every step.
 */
package com.adobe.dxml.upload.conflicts;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.dxml.upload.conflicts.dto.ConflictType;
import com.adobe.dxml.upload.conflicts.dto.ConflictedFileDto;
import com.adobe.dxml.upload.conflicts.dto.FileImportDetailsDto;
import com.adobe.dxml.upload.conflicts.dto.NonConflictedFileDto;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.io.InputStream;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FileConflictsService.class)
@Properties({ @Property(name = "service.description", value = "Upload conflicts finder"),
        @Property(name = "service.vendor", value = "Adobe") })
public class FileConflictsService {

    private static final Logger log = LoggerFactory.getLogger(FileConflictsService.class);

    // Each name yields either one or more UUID conflicts, a single name conflict, or a single
    // non-conflicted entry. An empty files array returns an empty result.
    public FileImportDetailsDto findConflicts(String folder, String[] files, ResourceResolver resolver) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);

        FileImportDetailsDto fileImportDetails = new FileImportDetailsDto();

        for (String file : files) {
            // Folder and name are joined with a plain "/", so folder "/content/dam/a" and file
            // "t.dita" give "/content/dam/a/t.dita".
            String uploadPath = folder + "/" + file;

            Node existingNode = null;
            if (session.nodeExists(uploadPath)) {
                existingNode = session.getNode(uploadPath);
            }

            // The handling runs only when a node exists, UUID mode is on and the node lacks a
            // UUID. It happens before the reference lookup below. Failures inside
            // triggerPostProcessing are only logged, so the loop goes on either way.
            if (existingNode != null && Environment.isUUID() &&
                    ImportServletUtils.getInstance().isNodeWithNoUuid(existingNode)) {
                log.debug("node with path {} does not have postprocessing", uploadPath);
                ImportServletUtils.getInstance().addVersionableMixin(existingNode, session);
                triggerPostProcessing(resolver, file, uploadPath, existingNode);
            }

            log.debug("node with path {} is either missing or is already post processed", uploadPath);

            Reference reference = ReferenceFactory.getInstance().getReference(null, uploadPath);
            // Only a UuidReference is checked by UUID. Its resource path is the key passed to the
            // lookup.
            if(reference instanceof UuidReference){
                String filename = reference.getResourcePath();
                List<Node> nodes = queryNodesWithFmUuidProperty(session,filename);
                for(Node node: nodes) {

                    ConflictedFileDto conflictedFile = ConflictedFileDto.builder().
                            name(file).
                            uuid(UuidUtils.getUUIDFromNode(node)).
                            existingFilePath(node.getPath()).
                            existingFileName(node.getName()).
                            containingFolder(node.getParent().getPath()).
                            conflictType(ConflictType.UUID_CONFLICT).
                            isMovable(!node.getParent().getPath().equals(folder)).build();

                    fileImportDetails.addConflictedFile(conflictedFile);
                }

                // Skipping here means a name with UUID matches never also gets a name conflict or
                // a non-conflicted entry.
                if (!nodes.isEmpty()) {
                    continue; // Conflict interpreted
                }
                // No conflicts on FMUuid, ensure this doesn't conflict on names
            }

            // Reached for non-UUID references and for UUID references with no matches. Any node
            // found means the name is already taken.
            Node node = reference.getNode(session);
            if (node != null) {
                ConflictedFileDto conflictedFile = ConflictedFileDto.builder().
                        name(file).
                        uuid(UuidUtils.getUUIDFromNode(node)).
                        existingFilePath(node.getPath()).
                        existingFileName(node.getName()).
                        containingFolder(node.getParent().getPath()).
                        conflictType(ConflictType.NAME_CONFLICT).
                        isMovable(!node.getParent().getPath().equals(folder)).build();
                fileImportDetails.addConflictedFile(conflictedFile);

            } else {
                // The entry keeps the original file name together with the computed upload path.
                NonConflictedFileDto nonConflictedFile =  new NonConflictedFileDto(file, uploadPath);
                fileImportDetails.addNonConflictedFile(nonConflictedFile);
            }
        }


        return fileImportDetails;
    }

    // Package-private helper that gets the workspace query manager and returns
    // UuidUtils.lookupByUUID's list unchanged.
    List<Node> queryNodesWithFmUuidProperty(Session session, String filename) throws RepositoryException {

        QueryManager manager = session.getWorkspace().getQueryManager();
        List<Node> nodes = UuidUtils.lookupByUUID(filename, manager);

        return nodes;
    }


    // Rebuilds the import input from the content already stored in the existing node and hands it
    // to ImportServlet.create.
    private void triggerPostProcessing (ResourceResolver resolver,
                                        String file,
                                        String uploadPath,
                                        Node existingNode) {

        String mimeType = "";
        try {
            // FilenameUtils.getExtension gives the text after the last dot, for example "dita" for
            // "topic.dita". Other extensions keep the empty mime type.
            if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(
                    FilenameUtils.getExtension(file))) {
                mimeType = NodeUtils.getMimeType(resolver.adaptTo(Session.class), uploadPath);
            }
            InputStream is = new JcrInputStreamReader(existingNode).read();

            ImportServletDto importServeletDto = new ImportServletDto().setPath(uploadPath)
                    .setUuid(null)
                    .setInputStream(is)
                    .setMimeType(mimeType)
                    .setResolver(resolver)
                    .setIgnoreIfPresent(false);

            ImportServlet.create(importServeletDto);
        } catch (RepositoryException e) {
            log.warn("Error in post processing the uploaded file", e);
        } catch (Exception e) {
            log.warn("Error in post processing the uploaded file");
        }
    }

}
