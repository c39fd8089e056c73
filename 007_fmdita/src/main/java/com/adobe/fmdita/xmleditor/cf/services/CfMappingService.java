/*
 * Reads the content fragment mapping JSON for a request and returns it as a string. getMappingJson
 * dispatches on the request's global flag. For a global request it opens a resolver for the
 * fmdita-serviceuser service user and lets a ContentFragmentMappingConfig resolve the mapping file
 * path for the selected folder profile. When that path is blank it falls back to the config's
 * default path, then reads the file's binary data as UTF-8. A non-global request always ends in an
 * UnsupportedOperationException.
 */
package com.adobe.fmdita.xmleditor.cf.services;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.xmleditor.cf.dto.CfMappingRequestDto;
import com.adobe.fmdita.xmleditor.config.ContentFragmentMappingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = CfMappingService.class)
public class CfMappingService {

    @Reference
    ClosableResourceFactory closableResourceFactory;

    public String getMappingJson (final CfMappingRequestDto cfMappingRequestDto)
            throws LoginException, RepositoryException, IOException {
        if(cfMappingRequestDto.isGlobalMapping()){
            return this.getGlobalMappingJson(cfMappingRequestDto);
        }else{
            return this.getLocalMappingJson(cfMappingRequestDto);
        }
    }

    private String getLocalMappingJson(final CfMappingRequestDto cfMappingRequestDto){
        //Local mapping is not supported
        throw new UnsupportedOperationException("Local Mapping is not supported yet");
    }

    private String getGlobalMappingJson(final CfMappingRequestDto cfMappingRequestDto)
            throws RepositoryException, IOException, LoginException {
        // The session is adapted from this resolver and lives only until the try-with-resources
        // closes it, so the file content is read into a string before the method returns.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            final String folderProfileId = cfMappingRequestDto.getSelectedFolderProfile();
            ContentFragmentMappingConfig contentFragmentMappingConfig = new ContentFragmentMappingConfig();
            contentFragmentMappingConfig.setValues(null, folderProfileId, session);
            String defaultPath =contentFragmentMappingConfig.getDefaultPath() ;
            String path = contentFragmentMappingConfig.getPath();
            // A blank path from the profile config, such as null or "  ", is replaced by the
            // default mapping file path.
            if(StringUtils.isBlank(path)) {
                path = defaultPath;
            }
            return this.getNodeContent(path, session);
        }
    }

    private String getNodeContent (final String path, final Session session)
            throws RepositoryException, IOException {
        // session.getNode throws PathNotFoundException, a RepositoryException, when no node exists
        // at the path; it propagates to the caller.
        final Node configNode = session.getNode(path);
        final Node contentNode = FileUtils.getContentNode(configNode);
        //Get Bytestream from binary property of resource node
        final InputStream inputStream = contentNode.getProperty("jcr:data").getBinary().getStream();
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
}
