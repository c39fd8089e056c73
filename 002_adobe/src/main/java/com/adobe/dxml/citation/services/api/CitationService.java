package com.adobe.dxml.citation.services.api;

import com.adobe.dxml.citation.services.dto.CitationsOperationDto;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;
import org.json.JSONException;

/**
 * The Interface CitationService.
 */
public interface CitationService {

    /**
     * Gets the all citations.
     *
     * @return the citations
     * @throws RepositoryException the repository exception
     * @throws JSONException       the JSON exception
     * @throws IOException         Signals that an I/O exception has occurred.
     * @throws LoginException      the login exception
     */
    Map<String, Object> getAllCitations() throws RepositoryException, JSONException, IOException, LoginException;

    /**
     * Adds the citation.
     *
     * @param citationXml the citation xml
     * @return the citation operation response DTO
     */
    CitationsOperationDto addCitation(String citationXml);

    /**
     * Adds the citations.
     *
     * @param citationXml the citation xml
     * @return the list
     */
    List<CitationsOperationDto> addCitations(List<String> citationXml);

    /**
     * Replace citation.
     *
     * @param citationXml the citation xml
     * @return the citation operation response DTO
     */
    CitationsOperationDto replaceCitation(String citationXml);

    /**
     * Delete citation.
     *
     * @param citationId the citation id
     * @return the citation operation response DTO
     */
    CitationsOperationDto deleteCitation(String citationId);
}
