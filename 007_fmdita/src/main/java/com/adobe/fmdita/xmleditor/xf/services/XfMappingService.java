/*
 * Looks up the experience fragment mapping JSON for a request and returns it as a string.
 * getMappingJson branches on the global flag. The global branch opens a service resolver and lets
 * ExperienceFragmentMappingConfig resolve a path for the folder profile, falling back to its
 * default path when that path is blank. It then reads that file's jcr:data binary as UTF-8 and
 * validates the text before returning it. The JCR session comes from the resolver, so it is only
 * usable inside the try-with-resources block.
 */
package com.adobe.fmdita.xmleditor.xf.services;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.xmleditor.config.ExperienceFragmentMappingConfig;
import com.adobe.fmdita.xmleditor.xf.dto.XfMappingRequestDto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = XfMappingService.class)
public class XfMappingService {
    @Reference
    ClosableResourceFactory closableResourceFactory;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Only the global flag decides the branch: a request with globalMapping false always reaches
     * getLocalMappingJson, which throws UnsupportedOperationException.
     */
    public String getMappingJson(XfMappingRequestDto xfMappingRequestDto) throws LoginException, RepositoryException, IOException {
        if (xfMappingRequestDto.isGlobalMapping()) {
            return getGlobalMappingJson(xfMappingRequestDto);
        }
        return getLocalMappingJson();
    }

    private String getLocalMappingJson() {
    	throw new UnsupportedOperationException("Local Mapping is not supported yet");
    }

    private String getGlobalMappingJson(XfMappingRequestDto xfMappingRequestDto) throws RepositoryException, IOException, LoginException, NullPointerException {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            String selectedFolderProfile = xfMappingRequestDto.getSelectedFolderProfile();
            ExperienceFragmentMappingConfig experienceFragmentMappingConfig = new ExperienceFragmentMappingConfig();
            experienceFragmentMappingConfig.setValues(null, selectedFolderProfile, session);

            String path;
            String defaultPath = experienceFragmentMappingConfig.getDefaultPath();
            path = experienceFragmentMappingConfig.getPath();

            // Blank covers null, empty and whitespace, so a configured path of "  " reads from
            // defaultPath instead.
            if (StringUtils.isBlank(path)){
                path = defaultPath;
            }
            String mappingsContent = getConfigFromNodePath(path, session);
            if(mappingsContent == null) {
           	 throw new RepositoryException("Unable to fetch Mapping");
            }
            // Validation runs on the text already read, so a failure here leaves the method after
            // the resolver has been closed.
            experienceFragmentMappingConfig.validate(mappingsContent);
            return mappingsContent;
        }catch(NullPointerException npe) {
        	throw new NullPointerException("Unable to fetch Mapping");
        }
    }

    private String getConfigFromNodePath(String path, Session session) throws RepositoryException, IOException {
        // getNode on an absent path throws PathNotFoundException, which is a RepositoryException,
        // so the servlet answers with a 500.
        Node node = session.getNode(path);
        Node contentNode = FileUtils.getContentNode(node);
        InputStream is = contentNode.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();
        return IOUtils.toString(is, StandardCharsets.UTF_8.name());
    }
}
