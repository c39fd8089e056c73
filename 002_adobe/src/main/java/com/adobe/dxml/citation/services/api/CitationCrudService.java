package com.adobe.dxml.citation.services.api;

import com.adobe.guides.utils.core.exception.CitationCrudException;

import java.util.Map;

/**
 * The Interface CitationCrudService.
 */
public interface CitationCrudService {
    /**
     * Delete citation.
     *
     * @param path     the path
     * @param citation the citation
     * @return the string
     * @throws CitationCrudException the citation crud exception
     */
    String deleteEntry(String path, String citation) throws CitationCrudException;

    /**
     * Adds the citation.
     *
     * @param path        the path
     * @param citationXml the citation xml
     * @return the string
     * @throws CitationCrudException the citation crud exception
     */
    String addEntry(String path, String citationXml) throws CitationCrudException;

    /**
     * Replace citation.
     *
     * @param path        the path
     * @param citationXml the citation xml
     * @return the string
     * @throws CitationCrudException the citation crud exception
     */
    String replaceEntry(String path, String citationXml) throws CitationCrudException;

    /**
     * Gets the citation.
     *
     * @param path the path
     * @param id   the id
     * @return the citation
     * @throws CitationCrudException the citation crud exception
     */
    Map<String, Object> getEntry(String path, String id) throws CitationCrudException;
}
