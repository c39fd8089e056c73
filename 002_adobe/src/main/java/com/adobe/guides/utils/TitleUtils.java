/*
 * Resolves a display title for a repository node path through a chain of three sources. The first
 * source is TitleService, called either with a root map path or with a key space map, always for a
 * single-element request list. If that throws for any reason, including an unbound service or a
 * missing entry in the response, the title is read from the node through MiscUtils. If that also
 * fails, the file's base name is used. The public getTitle overloads differ only in the version
 * they request and in which TitleService variant they reach.
 */
package com.adobe.guides.utils;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dto.TitleRequestDTO;
import com.adobe.guides.dto.TitleResponseDTO;
import com.adobe.guides.service.TitleService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Component(service = TitleUtils.class)
public class TitleUtils {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private TitleService titleService;

    /**
     * Wraps one path and version into a single request, because TitleService works on lists.
     */
    private List<TitleRequestDTO> getListOfTitleRequestsDtoFromPath(String currentNodePath, String version) {
        TitleRequestDTO titleRequestDTO = new TitleRequestDTO(currentNodePath, version);
        List<TitleRequestDTO> titleRequests = new ArrayList<>();
        titleRequests.add(titleRequestDTO);
        return titleRequests;
    }

    /**
     * Uses the root-map flavor of TitleService with an empty key space and no version; failures
     * are logged only at debug level.
     */
    public String getTitle(String currentNodePath, Session session, String rootMap) {
        List<TitleRequestDTO> titleRequests = getListOfTitleRequestsDtoFromPath(currentNodePath, "");
        String title;
        try {
            title = getTitleUsingTitleService(currentNodePath, titleRequests, session, new HashMap<>(), rootMap, true);
        } catch (Exception e) {
            log.debug("failed to get title for file from title service", e);
            title = getFallbackTitle(currentNodePath, session);
        }
        return title;
    }

    public String getTitle(String nodePath, String version, Session session, Map<String, String> keySpace) {
        List<TitleRequestDTO> titleRequests = getListOfTitleRequestsDtoFromPath(nodePath, version);
        return getTitleUsingKeySpace(nodePath, titleRequests, session, keySpace);
    }

    /**
     * Same as the versioned overload, but sends an empty version string.
     */
    public String getTitle(String currentNodePath, Session session, Map<String, String> keySpace) {
        List<TitleRequestDTO> titleRequests = getListOfTitleRequestsDtoFromPath(currentNodePath, "");
        return getTitleUsingKeySpace(currentNodePath, titleRequests, session, keySpace);
    }

    /**
     * Key-space lookups never use a root map, and their service failures are logged at info level
     * rather than debug.
     */
    private String getTitleUsingKeySpace(String currentNodePath, List<TitleRequestDTO> titleRequests, Session session, Map<String, String> keySpace) {
        String title;
        try {
            title = getTitleUsingTitleService(currentNodePath, titleRequests, session, keySpace, "", false);
        } catch (Exception e) {
            log.info("failed to get title for file from title service", e);
            title = getFallbackTitle(currentNodePath, session);
        }
        return title;
    }

    /**
     * flow selects the TitleService overload: true passes rootMap, false passes keySpaceMap. The
     * title is read from the response entry keyed by the exact requested path, so a response keyed
     * differently throws here and the caller falls back.
     */
    private String getTitleUsingTitleService(String currentNodePath, List<TitleRequestDTO> titleRequests, Session session, Map<String, String> keySpaceMap, String rootMap, boolean flow) throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {
        Map<String, TitleResponseDTO> titleResponseDTOMap = null;
        if (this.titleService != null) {
            if (flow) {
                // execution time of this call is logged by LogExecutionTimeAspect
                titleResponseDTOMap = this.titleService.getTitles(titleRequests, rootMap, session);
            } else {
                titleResponseDTOMap = this.titleService.getTitles(titleRequests, keySpaceMap, session);
            }
            TitleResponseDTO titleResponseDTO = titleResponseDTOMap.get(currentNodePath);
            return titleResponseDTO.getTitle();
        } else {
           // Thrown when the reference is not bound; the public callers catch it and use the
           // fallback title instead.
           throw new GuidesException("Title service not aavailable");
        }
    }

    /**
     * A node whose title cannot be read falls back to its file name without folder or extension,
     * so /a/b/intro.dita yields intro.
     */
    private String getFallbackTitle(String currentNodePath, Session session) {
        String title;
        try {
            title = MiscUtils.getTitle(currentNodePath, session);
        } catch (ApplicationException e) {
            log.info("failed to get title from node", e);
            title = FilenameUtils.getBaseName(currentNodePath);
        }
        return title;
    }
}
