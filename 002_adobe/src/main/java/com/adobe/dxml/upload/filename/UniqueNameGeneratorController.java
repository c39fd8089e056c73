/*
 * Servlet at /bin/dxml/file/namegenerator that takes a POSTed folder path and file names and
 * returns JSON pairing each name with one that is unique in that folder. doPost validates the
 * parameters first. On failure it writes a 400 error body without touching the repository.
 * Otherwise it loads the folder node and asks NodeUtils.getUniqueNodeNameWithExtension for each
 * name.
 */
package com.adobe.dxml.upload.filename;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.filename.dto.FileNameDto;
import com.adobe.dxml.upload.filename.dto.FileNamesDto;
import com.adobe.fmdita.common.NodeUtils;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/dxml/file/namegenerator" })
public class UniqueNameGeneratorController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(UniqueNameGeneratorController.class);


    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        ResourceResolver resolver = request.getResourceResolver();
        String folder = request.getParameter("folder");
        String[] files = request.getParameterValues("file");

        // Set before any branch, so error bodies and successful results share the same content
        // type.
        response.setContentType("application/json;charset=utf-8");
        FileNamesDto fileNamesDto = new FileNamesDto();
        DxmlApiError dxmlApiError = null;

        // Checks run in a fixed order: a missing or empty folder, then a relative folder, then no
        // file values. Only the first failure is reported, so folder "content/dam" gets the
        // absolute-path error even when files are present.
        if (folder != null && !folder.isEmpty()) {
            if(!folder.startsWith("/")){
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder value should be an absolute path");
            }
            else if (files == null || files.length == 0) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "File details missing");
            }
        } else {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder details missing");
        }

        if(dxmlApiError!=null) {
            log.info("Invalid request parameters {}", dxmlApiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            return;
        }


        try {
            Session session = resolver.adaptTo(Session.class);
            Node folderNode = session.getNode(folder);

            // Names are generated in request order, and each FileNameDto keeps the original name
            // next to the generated one.
            for (String file : files) {
                String newName = NodeUtils.getUniqueNodeNameWithExtension(folderNode, file);
                fileNamesDto.add(new FileNameDto(file, newName));
            }

            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(new Gson().toJson(fileNamesDto));
        } catch (PathNotFoundException e){
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder missing");
            log.info("Invalid request {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in generating new names");
            log.error("Error in file name generation {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }

    }
}
